/*
 * Switches metering on or off. start and stop both pass through initializeStartRideVariables,
 * which clears the cache and the current path items and stops the GPS instance before changing the
 * state. The on/off state is written both to DatabaseMM and to the "meteringstate" preference. The
 * "meter_start" preference records whether a start happened, and the delayed stop checks it.
 */
package com.obvalin.metering

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler

import androidx.core.content.ContextCompat

import com.obvalin.metering.datastructure.GpsState
import com.obvalin.utility.Log
import com.obvalin.utility.Prefs
import com.obvalin.utility.Utils

class Meter(private val context: Context) {


    fun start() {
        initializeStartRideVariables(1)
    }

    fun stop() {
        displayFinalTotalDistance()
    }

    /**
     * how is 1 for start and 0 for stop, so stopping also wipes the current path items.
     */
    private fun initializeStartRideVariables(how: Int) {
        Utils.deleteCache(context)
        DatabaseMM.getInstance(context).deleteAllCurrentPathItems()
        MeteringService.gpsInstance(context).stop()
        startMeteringService(how)
    }

    @Suppress("DEPRECATION")
    private fun startMeteringService(howToServe_1: Int) {//Start, Stop
        Log.e(TAG, "startMeteringService: $howToServe_1")
        if (howToServe_1 == 1) {
            val isMetringOn = DatabaseMM.getInstance(context).metringState
            val metringState = Prefs.with(context).getString("meteringstate", "off")
            // Saved tracking is reset to 0 only when neither store already says "on", so starting
            // again while already running keeps the accumulated value.
            if (!"on".equals(isMetringOn, ignoreCase = true) && !"on".equals(metringState, ignoreCase = true)) {
                GpsDistanceCalculator.saveTrackingToSP(context, 0)
            }

            val flag = DatabaseMM.getInstance(context).updateMetringState("on")
            Prefs.with(context).save("meteringstate", "on")
            // The foreground service starts only when updateMetringState returns a positive value;
            // otherwise only the preferences change.
            if (flag > 0) {
                val service = Intent(context, MeteringService::class.java)
                ContextCompat.startForegroundService(context, service)
                Prefs.with(context).save("meter_start", 1)
            }
        } else {
            val flag_1 = DatabaseMM.getInstance(context).updateMetringState("off")
            Prefs.with(context).save("meteringstate", "off")
            if (flag_1 > 0) {
                Prefs.with(context).save("meter_start", 0)
                // On O and later the stop waits 5 seconds and checks "meter_start" again, so a
                // start() within that window sets it to 1 and cancels the stop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Log.e(TAG, "on stopService() called Handler Started")
                        // Handler() binds to the calling thread's Looper, so stop must run on a
                        // Looper thread.
                        val handler = Handler()
                        val runnable = Runnable {
                            val value = Prefs.with(context).getInt("meter_start", 0)
                            if (value == 0) {
                                Log.e(TAG, "on stopService() handler called After 5 Seconds")
                                context.stopService(Intent(context, MeteringService::class.java))
                            }
                        }
                        handler.postDelayed(runnable, 5000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    Log.e(TAG, "on stopService() called")
                    context.stopService(Intent(context, MeteringService::class.java))
                }
            }
            // gps_state goes back to ZERO_TWO on every stop, whether or not the database update
            // succeeded.
            Prefs.with(context).save("gps_state", GpsState.ZERO_TWO.ordinal)
        }
    }

    private fun displayFinalTotalDistance() {
        initializeStartRideVariables(0)
    }

    companion object {
        private val TAG = Meter::class.java.simpleName
    }

}
