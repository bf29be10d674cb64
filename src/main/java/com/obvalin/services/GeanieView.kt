/*
 * Shows a floating widget above other apps while the service runs and removes it in onDestroy.
 * onCreate inflates the layout, sizes and places it at the left edge halfway down the screen, and
 * attaches a touch listener. In the listener a GestureDetector with SingleTapConfirm is checked
 * first: a tap stops the service and brings the app back to the front. Other touches drag the
 * widget, and on release it snaps back to the left edge. The listener and onDestroy share the
 * WindowManager, the view and the LayoutParams object; the drag code changes that object in place.
 */
package com.obvalin.services

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.obvalin.LauncherActivity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Config

class GeanieView : Service() {

    private var windowManager: WindowManager? = null
    private var convertView: View? = null

    override fun onCreate() {
        super.onCreate()
        convertView = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_floating_widget, null)
        val gestureDetector = GestureDetector(this, SingleTapConfirm())
        val scale = resources.displayMetrics.density
        // Converts 88 dp to pixels and rounds by adding 0.5; at density 2.0 this gives 176.5,
        // stored as 176.
        val pixels = (88 * scale + 0.5f).toInt()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = windowManager!!.defaultDisplay
        val params = WindowManager.LayoutParams(
                pixels,
                WindowManager.LayoutParams.WRAP_CONTENT,
                if (Config.DEVICE_API_LEVEL >= 26) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                },
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT)
        // With TOP|LEFT gravity, x and y are offsets from the top-left corner, so x = 0 pins the
        // widget to the left edge.
        params.gravity = Gravity.TOP or Gravity.LEFT
        params.x = 0
        params.y = display.height / 2
        if (convertView != null) {
            convertView!!.setOnTouchListener(object : View.OnTouchListener {
                // These fields keep the widget position and raw finger position from ACTION_DOWN,
                // and each ACTION_MOVE measures from them.
                private var initialX: Int = 0
                private var initialY: Int = 0
                private var initialTouchX: Float = 0.toFloat()
                private var initialTouchY: Float = 0.toFloat()

                override fun onTouch(v: View, event: MotionEvent?): Boolean {
                    if (event == null)
                        return false
                    // The detector is fed first, so a confirmed single tap is handled as a tap and
                    // not as the end of a drag.
                    if (gestureDetector.onTouchEvent(event)) {
                        try {
                            stopSelf()
                            // Reopens the activity class AppManager currently holds, or
                            // LauncherActivity if there is none. FLAG_ACTIVITY_NEW_TASK is needed
                            // because the start comes from a service context.
                            val i = Intent(this@GeanieView, AppManager.getInstance().activity?.javaClass ?: LauncherActivity::class.java)
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                            AppManager.getInstance().logFirebaseEvent("back_using_floating_widget")
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        return true
                    } else {
                        when (event.action) {
                            MotionEvent.ACTION_DOWN -> {
                                initialX = params.x
                                initialY = params.y
                                initialTouchX = event.rawX
                                initialTouchY = event.rawY
                                return true
                            }
                            MotionEvent.ACTION_UP -> {
                                // On release only x is reset, so the widget keeps its vertical
                                // position and moves back to the left edge.
                                params.x = 0
                                windowManager!!.updateViewLayout(convertView, params)
                                return true
                            }
                            MotionEvent.ACTION_MOVE -> {
                                // Example: a down at raw x 100 with params.x 0, followed by a move
                                // to raw x 150, places the widget at x = 50.
                                params.x = initialX + (event.rawX - initialTouchX).toInt()
                                params.y = initialY + (event.rawY - initialTouchY).toInt()
                                windowManager!!.updateViewLayout(convertView, params)
                                return true
                            }
                        }
                    }
                    // Other actions such as ACTION_CANCEL are not consumed.
                    return false
                }
            })
        }

        windowManager!!.addView(convertView, params)
    }

    override fun onDestroy() {
        stopSelf()
        // Removes the widget right away, so it disappears together with the service.
        windowManager!!.removeViewImmediate(convertView)
    }

    /**
     * The service is started, not bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Reports a tap on each non-null single tap-up, which makes gestureDetector.onTouchEvent
     * return true for taps.
     */
    private inner class SingleTapConfirm : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(event: MotionEvent?): Boolean {
            return event != null
        }
    }
}
