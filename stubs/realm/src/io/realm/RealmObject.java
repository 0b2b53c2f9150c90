// Stand-in for Realm's io.realm.RealmObject: base of the stored model classes.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /** Removes this object from the store that holds it; only inside a write transaction. */
    public final void deleteFromRealm() {
        Realm.deleteObject(this);
    }
}
