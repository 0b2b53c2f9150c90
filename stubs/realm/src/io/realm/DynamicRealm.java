// Stand-in for Realm's io.realm.DynamicRealm: a store seen by class name, as a migration sees it.
package io.realm;

import java.util.List;
import java.util.Map;

public class DynamicRealm {
    private final Realm.Store store;
    private final RealmSchema schema;

    DynamicRealm(Realm.Store store) {
        this.store = store;
        this.schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    /** Deletes every object of the named class. */
    public void delete(String className) {
        store.checkWrite();
        for (Map.Entry<Class<?>, List<Object>> table : store.tables.entrySet()) {
            if (table.getKey().getSimpleName().equals(className)) {
                table.getValue().clear();
            }
        }
    }
}
