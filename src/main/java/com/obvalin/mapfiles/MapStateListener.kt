/*
 * Turns camera and touch events into four callbacks for subclasses, with mapTouched and mapSettled
 * keeping each one from repeating. onMapTouched and onMapReleased follow the finger,
 * onMapUnsettled follows a camera move, and onMapSettled follows SETTLE_TIME of stillness without
 * a finger.
 */
package com.obvalin.mapfiles

import android.app.Activity
import android.os.Handler
import com.google.android.gms.maps.GoogleMap

/**
 * Follows a map's state for a pick-a-place screen: touched and released by the agent, unsettled
 * while the camera moves, and settled once it has stood still, untouched, for SETTLE_TIME.
 * Each change is reported once.
 */
abstract class MapStateListener(map: GoogleMap, touchableMapFragment: TouchableMapFragment?, activity: Activity) {

    private val handler = Handler(activity.mainLooper)
    private val settleRunnable = Runnable { settleMap() }
    private var mapTouched = false
    private var mapSettled = false

    init {
        map.setOnCameraMoveStartedListener { unsettleMap() }
        // A camera that stops while a finger is down waits for the release, which starts the timer
        // itself.
        map.setOnCameraIdleListener { if (!mapTouched) runSettleTimer() }
        touchableMapFragment?.touchListener = object : TouchableMapFragment.TouchListener {
            override fun onTouch() {
                // A new touch cancels any pending settle, so a drag never reports settled.
                handler.removeCallbacks(settleRunnable)
                if (!mapTouched) {
                    mapTouched = true
                    onMapTouched()
                }
            }

            override fun onRelease() {
                if (mapTouched) {
                    mapTouched = false
                    onMapReleased()
                }
                // The timer restarts on every release, even one not paired with a touch.
                runSettleTimer()
            }
        }
    }

    private fun unsettleMap() {
        handler.removeCallbacks(settleRunnable)
        if (mapSettled) {
            mapSettled = false
            onMapUnsettled()
        }
    }

    private fun settleMap() {
        // Example: after a release and 500 ms with no camera move, the map settles; a move started
        // at 300 ms cancels the runnable, so no settle is reported.
        if (!mapSettled && !mapTouched) {
            mapSettled = true
            onMapSettled()
        }
    }

    private fun runSettleTimer() {
        handler.removeCallbacks(settleRunnable)
        handler.postDelayed(settleRunnable, SETTLE_TIME)
    }

    abstract fun onMapTouched()

    abstract fun onMapReleased()

    abstract fun onMapUnsettled()

    abstract fun onMapSettled()

    companion object {
        private const val SETTLE_TIME = 500L
    }
}
