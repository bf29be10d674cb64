// Stand-in for Realm Java's RealmObject (io.realm:realm-android-library): the base of the stored
// classes; an object returned by copyToRealm or a query belongs to its Realm until deleted.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object; transient, so Gson and copies leave it out. */
    transient Realm.Store realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. "
                    + "Only objects stored in a Realm can be deleted.");
        }
        realmStore.delete(this);
    }
}
