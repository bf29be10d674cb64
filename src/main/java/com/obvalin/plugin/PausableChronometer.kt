package com.obvalin.plugin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.widget.Chronometer
import java.util.Locale

/**
 * A ride timer that goes on from eclipsedTime (milliseconds already run) when started, shows
 * HH:MM:SS, and asks its listener to update the fare on every tick.
 */
class PausableChronometer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chronometer(context, attrs) {

    @JvmField
    var eclipsedTime = 0L

    var listener: Listener? = null

    init {
        onChronometerTickListener = OnChronometerTickListener {
            eclipsedTime = SystemClock.elapsedRealtime() - base
            val seconds = eclipsedTime / 1000
            text = String.format(Locale.ENGLISH, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            listener?.updateFare()
        }
    }

    override fun start() {
        base = SystemClock.elapsedRealtime() - eclipsedTime
        super.start()
    }

    interface Listener {
        fun updateFare()
    }
}
