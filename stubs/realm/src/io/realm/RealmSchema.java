// Stand-in for Realm's io.realm.RealmSchema: the classes of a store, by name.
package io.realm;

import java.util.HashMap;
import java.util.Map;

public class RealmSchema {
    private final Realm.Store store;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();

    RealmSchema(Realm.Store store) {
        this.store = store;
    }

    /** The schema of a class that the store holds or that was created, else null. */
    public RealmObjectSchema get(String className) {
        RealmObjectSchema schema = classes.get(className);
        if (schema == null && store.tables.keySet().stream().anyMatch(c -> c.getSimpleName().equals(className))) {
            schema = create(className);
        }
        return schema;
    }

    public RealmObjectSchema create(String className) {
        RealmObjectSchema schema = new RealmObjectSchema(className);
        classes.put(className, schema);
        return schema;
    }
}
