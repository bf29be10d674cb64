// Stand-in for Realm Java (io.realm:realm-android-library): its native core can't load on the JVM.
// An in-memory object store with the calls this app makes: per-thread instances with reference
// counts, write transactions (one writer at a time, rolled back when an async one fails), copies
// of the objects given to copyToRealm, queries by field name and deletes.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

public class Realm implements Closeable {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final ThreadLocal<Realm> THREAD_INSTANCE = new ThreadLocal<>();
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    private final Store store;
    private int references;
    private Map<Class<?>, List<RealmObject>> rollback;

    private Realm(Store store) {
        this.store = store;
    }

    /** The first call in an app process (a new Application) starts with no stored objects. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app != applicationContext) {
            applicationContext = app;
            // Objects are kept only in memory, so each new app process starts with none, unlike
            // Realm, whose objects stay in its file across restarts.
            STORES.clear();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    static synchronized boolean isInitialized() {
        return applicationContext != null;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Store store;
        synchronized (Realm.class) {
            if (defaultConfiguration == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            store = STORES.computeIfAbsent(defaultConfiguration.getRealmFileName(), name -> new Store());
        }
        Realm realm = THREAD_INSTANCE.get();
        if (realm == null || realm.store != store) {
            realm = new Realm(store);
            THREAD_INSTANCE.set(realm);
        }
        realm.references++;
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (store.lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        store.lock.lock();
        rollback = store.snapshot();
    }

    public void commitTransaction() {
        checkOpen();
        store.checkInTransaction();
        rollback = null;
        store.lock.unlock();
    }

    public boolean isInTransaction() {
        return store.lock.isHeldByCurrentThread();
    }

    public void cancelTransaction() {
        // Only the set of objects each table holds is put back: field values changed on objects
        // that were already stored stay changed, unlike Realm, which discards every change made in
        // the transaction.
        store.restore(rollback);
        rollback = null;
        store.lock.unlock();
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkOpen();
        store.checkInTransaction();
        return store.copy(object);
    }

    /** Runs the transaction on a background thread; the callbacks run on the calling thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        checkOpen();
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Async transactions need a thread with a Looper.");
        }
        Handler caller = new Handler(Looper.myLooper());
        ASYNC.execute(() -> {
            Realm realm = new Realm(store);
            realm.references = 1;
            try {
                realm.beginTransaction();
                transaction.execute(realm);
                realm.commitTransaction();
                caller.post(onSuccess::onSuccess);
            } catch (Throwable error) {
                if (realm.rollback != null) {
                    realm.cancelTransaction();
                }
                caller.post(() -> onError.onError(error));
            } finally {
                realm.close();
            }
        });
    }

    /** Instances are counted per thread; the last close ends the instance and any open transaction. */
    @Override
    public void close() {
        if (references == 0) {
            return;
        }
        if (--references == 0) {
            if (store.lock.isHeldByCurrentThread() && rollback != null) {
                cancelTransaction();
            }
            if (THREAD_INSTANCE.get() == this) {
                THREAD_INSTANCE.remove();
            }
        }
    }

    private void checkOpen() {
        if (references <= 0) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    /** The objects of one Realm file, one table per class. */
    static final class Store {
        final ReentrantLock lock = new ReentrantLock();
        private final Map<Class<?>, List<RealmObject>> tables = new ConcurrentHashMap<>();

        void checkInTransaction() {
            if (!lock.isHeldByCurrentThread()) {
                throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
            }
        }

        @SuppressWarnings("unchecked")
        <E extends RealmObject> List<E> find(Class<E> clazz, Predicate<Object> condition) {
            List<E> rows = new ArrayList<>();
            for (RealmObject row : tables.getOrDefault(clazz, new ArrayList<>())) {
                if (condition.test(row)) {
                    rows.add((E) row);
                }
            }
            return rows;
        }

        /** Stores a copy of the object and of the unmanaged objects it links to, as Realm does. */
        @SuppressWarnings("unchecked")
        <E extends RealmObject> E copy(E object) {
            if (object.realmStore == this) {
                return object;
            }
            // No @PrimaryKey check is made here, so an object whose key is already stored is added
            // as a further row, where Realm's copyToRealm throws.
            try {
                Constructor<?> constructor = object.getClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                E copy = (E) constructor.newInstance();
                for (Class<?> c = object.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                    for (Field field : c.getDeclaredFields()) {
                        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                            continue;
                        }
                        field.setAccessible(true);
                        Object value = field.get(object);
                        field.set(copy, value instanceof RealmObject ? copy((RealmObject) value) : value);
                    }
                }
                copy.realmStore = this;
                tables.computeIfAbsent(copy.getClass(), k -> new CopyOnWriteArrayList<>()).add(copy);
                return copy;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(object.getClass().getName()
                        + " needs a constructor without arguments", e);
            }
        }

        void delete(RealmObject object) {
            checkInTransaction();
            List<RealmObject> table = tables.get(object.getClass());
            if (table != null) {
                table.removeIf(row -> row == object);
            }
            // The removed object keeps its field values and can still be read, unlike Realm, where
            // a deleted object is no longer valid and reading its fields throws.
            object.realmStore = null;
        }

        Map<Class<?>, List<RealmObject>> snapshot() {
            Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
            tables.forEach((clazz, rows) -> copy.put(clazz, new ArrayList<>(rows)));
            return copy;
        }

        void restore(Map<Class<?>, List<RealmObject>> snapshot) {
            tables.clear();
            snapshot.forEach((clazz, rows) -> {
                rows.forEach(row -> row.realmStore = this);
                tables.put(clazz, new CopyOnWriteArrayList<>(rows));
            });
        }

        /** A persisted field of a Realm class, found by name as Realm queries name them. */
        static Field field(Class<?> clazz, String name) {
            for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                        field.setAccessible(true);
                        return field;
                    }
                } catch (NoSuchFieldException ignored) {
                    // look in the superclass
                }
            }
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
    }
}
