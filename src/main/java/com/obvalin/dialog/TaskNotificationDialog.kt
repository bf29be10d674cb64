package com.obvalin.dialog

import android.os.Bundle

/**
 * The task push as screens hear it: the screen in front implements Listener and is told of each
 * push (its flag, and the AppNotification in the backpack) so it can refresh or react.
 */
class TaskNotificationDialog {

    interface Listener {
        fun onTaskStatusChanged(purpose: Int, backpack: Bundle?)
    }
}
