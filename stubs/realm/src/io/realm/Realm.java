// Stand-in for Realm's io.realm.Realm: an in-memory object store (the real library needs a native core built only for Android).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

/**
 * A Realm keeps the model objects themselves, one table per model class, for as long as the
 * process lives. Stores are keyed by the file the real database would have (files dir + name).
 * Writes are allowed only inside a transaction; a failed transaction restores which objects each
 * table held. Every caller on one thread gets the same instance of a configuration; it closes when
 * each getDefaultInstance has been matched by a close.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    /** This thread's open instances, by store path. */
    private static final ThreadLocal<Map<String, Realm>> OPEN = ThreadLocal.withInitial(HashMap::new);
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    final Store store;
    private volatile boolean closed;
    /** The getDefaultInstance calls not yet matched by a close. */
    private int references = 1;

    private Realm(RealmConfiguration configuration, Store store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** Starts Realm for the app: stores live in its files dir, and the default configuration is reset. */
    public static synchronized void init(Context context) {
        filesDir = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm cached = OPEN.get().get(configuration.path);
        if (cached != null) {
            cached.references++;
            return cached;
        }
        Realm realm = new Realm(configuration, open(configuration));
        OPEN.get().put(configuration.path, realm);
        return realm;
    }

    /** Opens the store of the configuration, migrating it when the configuration's schema version is newer. */
    private static synchronized Store open(RealmConfiguration configuration) {
        Store store = STORES.get(configuration.path);
        if (store == null) {
            store = new Store(configuration.schemaVersion);
            STORES.put(configuration.path, store);
        } else if (configuration.schemaVersion > store.schemaVersion && configuration.migration != null) {
            store.lock.lock();
            try {
                configuration.migration.migrate(new DynamicRealm(store), store.schemaVersion, configuration.schemaVersion);
                store.schemaVersion = configuration.schemaVersion;
            } finally {
                store.lock.unlock();
            }
        }
        return store;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        checkOpen();
        store.lock.lock();
        Map<Class<?>, List<Object>> before = store.snapshot();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            store.restore(before);
            throw e;
        } finally {
            store.lock.unlock();
        }
    }

    /**
     * Runs the transaction on a background thread with its own Realm; the callbacks come back on
     * the calling thread's looper (or on the background thread when the caller has none).
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        ASYNC.execute(() -> {
            Throwable failure = null;
            try (Realm background = new Realm(configuration, store)) {
                background.executeTransaction(transaction);
            } catch (Throwable e) {
                failure = e;
            }
            final Throwable error = failure;
            Runnable callback = () -> {
                if (error == null) {
                    if (onSuccess != null) onSuccess.onSuccess();
                } else if (onError != null) {
                    onError.onError(error);
                }
            };
            if (handler == null) callback.run(); else handler.post(callback);
        });
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        insertOrUpdate(object);
        return object;
    }

    /** An unmanaged copy: a new instance holding the stored object's field values. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E copyFromRealm(E object) {
        checkOpen();
        try {
            java.lang.reflect.Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field field : modelFields(object.getClass())) {
                field.set(copy, read(field, object));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    /** Stores the object, replacing the one with the same @PrimaryKey value. */
    public void insertOrUpdate(RealmModel object) {
        checkOpen();
        store.checkWrite();
        Object key = null;
        Field keyField = null;
        for (Field field : modelFields(object.getClass())) {
            Object value = read(field, object);
            if (value == null && field.isAnnotationPresent(Required.class)) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' is required but null");
            }
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                keyField = field;
                key = value;
            }
        }
        List<Object> table = store.table(object.getClass());
        if (keyField != null) {
            for (int i = 0; i < table.size(); i++) {
                if (Objects.equals(read(keyField, table.get(i)), key)) {
                    table.set(i, object);
                    return;
                }
            }
        }
        table.add(object);
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkOpen();
        store.checkWrite();
        store.table(clazz).clear();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed || --references > 0) return;
        closed = true;
        OPEN.get().remove(configuration.path, this);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    /** Removes a stored object from whichever store holds it. */
    static void deleteObject(Object object) {
        List<Store> stores;
        synchronized (Realm.class) {
            stores = new ArrayList<>(STORES.values());
        }
        for (Store store : stores) {
            if (store.remove(object)) {
                return;
            }
        }
        throw new IllegalStateException("Object is not stored in a Realm");
    }

    static List<Field> modelFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of a model's field, by name. */
    static Object fieldValue(Object object, String fieldName) {
        for (Field field : modelFields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return read(field, object);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    /** The tables of one database. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        final Map<Class<?>, List<Object>> tables = new ConcurrentHashMap<>();
        long schemaVersion;

        Store(long schemaVersion) {
            this.schemaVersion = schemaVersion;
        }

        List<Object> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new CopyOnWriteArrayList<>());
        }

        void checkWrite() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        boolean remove(Object object) {
            List<Object> table = tables.get(object.getClass());
            if (table == null || table.stream().noneMatch(o -> o == object)) {
                return false;
            }
            checkWrite();
            return table.removeIf(o -> o == object);
        }

        Map<Class<?>, List<Object>> snapshot() {
            Map<Class<?>, List<Object>> copy = new HashMap<>();
            tables.forEach((clazz, table) -> copy.put(clazz, new ArrayList<>(table)));
            return copy;
        }

        void restore(Map<Class<?>, List<Object>> snapshot) {
            tables.forEach((clazz, table) -> {
                table.clear();
                List<Object> saved = snapshot.get(clazz);
                if (saved != null) table.addAll(saved);
            });
        }
    }
}
