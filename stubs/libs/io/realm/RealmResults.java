// Stand-in for Realm Java's RealmResults (io.realm:realm-android-library): the objects a query
// found, as a snapshot list (Realm iterates results as snapshots, so deleting while iterating works).
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm.Store store;
    private final List<E> rows;

    RealmResults(Realm.Store store, List<E> rows) {
        this.store = store;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /** Deletes every object found; false when there was none. */
    public boolean deleteAllFromRealm() {
        store.checkInTransaction();
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : rows) {
            if (row.realmStore == store) {
                store.delete(row);
            }
        }
        rows.clear();
        return true;
    }
}
