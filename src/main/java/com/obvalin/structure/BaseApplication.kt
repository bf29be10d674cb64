/*
 * Sets up process-wide libraries and state when the application starts, and tracks whether the
 * whole app is in the foreground. onCreate runs a one-time cleanup, then sets up Paper,
 * Crashlytics, Picasso, the lifecycle observer, the data directory and Realm, and stores the
 * instance in baseContext last. ProcessLifecycleOwner calls onMoveToForeground and
 * onMoveToBackground, which update the static isForeground flag.
 */
package com.obvalin.structure

import android.content.Context
import android.os.Build
import android.os.Environment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.hippo.activity.HippoActivityLifecycleCallback
import com.squareup.picasso.Picasso
import com.obvalin.appdata.AppManager
import com.obvalin.utility.Toaster
import io.paperdb.Paper
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File

class BaseApplication : MultiDexApplication(), LifecycleObserver {

    override fun onCreate() {
        // The activity lifecycle callback is registered before super.onCreate.
        HippoActivityLifecycleCallback.register(this)
        super.onCreate()

        try {
            // Deletes ZoomTables.data from filesDir once. A "fixed" flag in a private preferences
            // file stops it running again, and any failure is ignored.
            val broken = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE)
            if (!broken.contains("fixed")) {
                val zoomFile = File(filesDir, "ZoomTables.data")
                zoomFile.delete()
                broken.edit().putBoolean("fixed", true).apply()
            }
        } catch (ignored: Exception) { /*no-op*/
        }
        Paper.init(this)
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } catch (ignored: Exception) { /*no-op*/
        }
        Picasso.setSingletonInstance(Picasso.Builder(this).build())
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // On Android Q and later the data directory is an app-specific scoped directory; earlier
        // versions use the external storage root.
        AppManager.setObvalinDataDir(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    scopedDirectory
                else
                    Environment.getExternalStorageDirectory()
        )
        try {
            Realm.init(this)
            // When the schema changes, the local Realm file is deleted instead of migrated, so its
            // stored data is lost.
            val config = RealmConfiguration.Builder()
                    .deleteRealmIfMigrationNeeded()
                    .build()
            Realm.setDefaultConfiguration(config)
        } catch (e: Exception) {
            e.printStackTrace()
        }


        // Set last, so calling get() before onCreate finishes throws, because baseContext is
        // lateinit.
        Companion.baseContext = this

    }

    /**
     * These process events fire when the app as a whole becomes visible or hidden, not for each
     * activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        isForeground = true
        Toaster.info("Foreground")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onMoveToBackground() {
        isForeground = false
        Toaster.info("Background")
    }

    /**
     * Uses the first external media directory and creates it if needed. If there is none, or it
     * still does not exist, it falls back to getExternalFilesDir(null), which may also be null.
     */
    private val scopedDirectory: File?
        get() {
            val directories = externalMediaDirs
            var dir: File? = directories.firstOrNull()
            dir?.mkdirs()
            if (dir == null || !dir.exists())
                dir = getExternalFilesDir(null)
            return dir
        }

    companion object {

        lateinit var baseContext: BaseApplication

        @JvmField
        var isKillState: Boolean = false

        @JvmField
        var isForeground: Boolean = false

        @JvmStatic
        fun get(): BaseApplication {
            return baseContext
        }
    }
}
