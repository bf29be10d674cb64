/*
 * Deletes the stored RealmCustomFields records that match an insert id and counts each finished
 * call toward the sync. hitsCount and size are one-element arrays, so the count and target are
 * shared with whoever holds the same arrays. Each call increments hitsCount inside an async
 * transaction. Whether that transaction succeeds or fails, progress is set from nonImagesHitCount
 * plus hitsCount against RealmOperations.totalHitCounts. Once hitsCount reaches size[0],
 * refreshTasksFragment runs.
 */
package com.obvalin.database

import android.app.Activity
import com.obvalin.model.offlinedatabase.RealmCustomFields
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import io.realm.Realm
import io.realm.Realm.Transaction

class RealmOperationsSendCustomFieldUpdateRealm(
    private val activity: Activity,
    private val hitsCount: IntArray,
    private val nonImagesHitCount: Int,
    private val size: IntArray,
    private val isPositive: Boolean,
    private val reason: String?
) {
    fun updateRealmCustomField(insertId: String?) {
        try {
            // Without a Realm instance the call returns here, with nothing counted or deleted.
            val realm = RealmOperations.getRealmInstance(activity) ?: return
            // The counter rises before the id check, so a null or empty insertId still counts as
            // one hit.
            realm.executeTransactionAsync(
                Transaction { realm1: Realm ->
                    hitsCount[0]++
                    if (Utils.hasData(insertId)) {
                        // A single query matches either insertId or serverInsertId, and every
                        // match is deleted.
                        var realmResults = realm1.where(RealmCustomFields::class.java)
                            .equalTo("insertId", insertId).or()
                            .equalTo("serverInsertId", insertId).findAll()
                        if (realmResults != null && realmResults.size > 0) {
                            for (task in realmResults) {
                                task.deleteFromRealm()
                            }
                            Log.e(RealmOperations.TAG, "Delete 1 Realm :: Exit :: $insertId")
                        } else {
                            Log.e(RealmOperations.TAG, "Not Found 1 Realm :: Exit :: $insertId")
                            // Retry the lookup with the trailing ".0" removed
                            if (insertId!!.endsWith(".0")) {
                                // Example: "42.0" finds nothing, so it is retried as "42" against
                                // both fields.
                                val key = insertId.substring(0, insertId.length - 2)
                                realmResults =
                                    realm1.where(RealmCustomFields::class.java)
                                        .equalTo("insertId", key)
                                        .or().equalTo("serverInsertId", key).findAll()
                                if (realmResults != null && realmResults.size > 0) {
                                    for (task in realmResults) {
                                        task.deleteFromRealm()
                                    }
                                    Log.e(RealmOperations.TAG, "Delete 2 Realm :: Exit :: $key")
                                } else {
                                    Log.e(RealmOperations.TAG, "Not Found 2 Realm :: Exit :: $key")
                                }
                            }
                        }
                    }
                },
                Transaction.OnSuccess {
                    Log.e(RealmOperations.TAG, "Realm Success")
                    val sync = nonImagesHitCount + hitsCount[0]
                    // Example: nonImagesHitCount 3 plus hitsCount 2 over totalHitCounts 10 gives
                    // 50 percent. The !! assumes the sync dialog already exists.
                    RealmOperations.dataSyncingDialog!!.setProgress((sync.toDouble() / RealmOperations.totalHitCounts * 100).toInt())
                    // Using >= means the refresh runs on the call that reaches size[0] and again
                    // on any later call.
                    if (hitsCount[0] >= size[0]) {
                        RealmOperations.refreshTasksFragment(activity, isPositive, reason)
                    }
                }
            ) { error: Throwable ->
                Log.e(RealmOperations.TAG, "Realm Error :: " + error.message)
                // The error path repeats the progress and refresh steps, so a failed transaction
                // still moves the sync toward completion.
                val sync = nonImagesHitCount + hitsCount[0]
                RealmOperations.dataSyncingDialog!!.setProgress((sync.toDouble() / RealmOperations.totalHitCounts * 100).toInt())
                if (hitsCount[0] >= size[0]) {
                    RealmOperations.refreshTasksFragment(activity, isPositive, reason)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
