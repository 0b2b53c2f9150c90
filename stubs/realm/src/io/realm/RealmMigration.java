// Stand-in for Realm's io.realm.RealmMigration: run when a configuration raises the schema version of an open store.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
