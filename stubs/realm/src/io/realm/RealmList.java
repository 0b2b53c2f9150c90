// Stand-in for Realm's io.realm.RealmList: a list field of a model, kept as it is.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
