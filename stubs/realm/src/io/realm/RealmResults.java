// Stand-in for Realm's io.realm.RealmResults: a read-only list of query results that can delete them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** The results ordered by a field, nulls first when ascending. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<Object> natural = (a, b) -> ((Comparable<Object>) a).compareTo(b);
        Comparator<E> order = Comparator.comparing(item -> Realm.fieldValue(item, fieldName), Comparator.nullsFirst(natural));
        List<E> sorted = new ArrayList<>(items);
        sorted.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        return new RealmResults<>(realm, sorted);
    }

    public boolean deleteAllFromRealm() {
        realm.checkOpen();
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            Realm.deleteObject(item);
        }
        items.clear();
        return true;
    }

    public boolean deleteFirstFromRealm() {
        realm.checkOpen();
        if (items.isEmpty()) {
            return false;
        }
        Realm.deleteObject(items.get(0));
        items.remove(0);
        return true;
    }
}
