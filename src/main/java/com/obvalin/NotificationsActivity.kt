/*
 * Lists stored app notifications in reverse database order, with pull-to-refresh, a confirmed
 * clear-all and a close button. onCreate restores the saved list and then calls initData, which
 * binds the views and sets the adapter. The adapter getter re-reads the database each time it is
 * read, refills appNotificationsList in reverse order and returns a new adapter. Because of that,
 * every refresh (a swipe, a clear, or a task dialog status change) rebuilds the adapter and then
 * calls setMessage, which toggles the empty message against the clear-all label. Closing the
 * screen returns RESULT_OK with a slide-down exit.
 */
package com.obvalin

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obvalin.adapter.NotificationsAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Restring
import com.obvalin.database.NotificationOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.TaskNotificationDialog
import com.obvalin.model.AppNotification
import com.obvalin.structure.BaseActivity

class NotificationsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, TaskNotificationDialog.Listener {

    private lateinit var tvMessage : TextView
    private lateinit var srlRefreshNotification : SwipeRefreshLayout
    private lateinit var rvNotificationsList : RecyclerView
    private lateinit var tvClearNotifications : TextView
    /**
     * Created on first use by getNotificationsDatabase; read it through that method.
     */
    private var operations : NotificationOperations?=null

    private var appManagerInstance: AppManager?=null
    /**
     * These ids are matched against view.id in onClick.
     */
    private val iClearNotifications = R.id.tvClearNotifications
    private val iClose = R.id.llCloseMenu
    private val APP_NOTIFICATIONS_LIST = "app_notifications_list"

    /**
     * The adapter is given this same list, which the getter clears and refills in place.
     */
    private var appNotificationsList = ArrayList<AppNotification>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        if (savedInstanceState != null) {
            // The !! throws if the saved bundle has no list under this key.
            appNotificationsList = savedInstanceState.getParcelableArrayList<AppNotification>(APP_NOTIFICATIONS_LIST)!!
        }
        initData()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(APP_NOTIFICATIONS_LIST, appNotificationsList)
        super.onSaveInstanceState(outState)
    }

    /**
     * This method initializes fields of this class
     */
    private fun initData() {
        appManagerInstance = appManager
        srlRefreshNotification = findViewById<SwipeRefreshLayout>(R.id.srlRefreshNotification)
        tvClearNotifications = findViewById<View>(iClearNotifications) as TextView
        tvClearNotifications.setOnClickListener(this)
        tvMessage = findViewById<TextView>(R.id.tvMessage)
        rvNotificationsList = findViewById<RecyclerView>(R.id.rvNotificationsList)
        rvNotificationsList.setLayoutManager(LinearLayoutManager(this))
        // Reading adapter here runs the getter, which loads the notifications from the database.
        rvNotificationsList.setAdapter(adapter)
        srlRefreshNotification.setOnRefreshListener(this)
        findViewById<LinearLayout>(R.id.llCloseMenu).setOnClickListener(this)
        // setMessage must run after the adapter is set, because it reads the list the getter just
        // filled.
        setMessage()
        setStrings()
    }

    /**
     * This method sets different strings to UI elements
     */
    private fun setStrings() {
        tvClearNotifications.text = Restring.getString(this, R.string.clear_all_text)

        (findViewById<View>(R.id.tvNotificationText) as TextView).text = Restring.getString(this, R.string.notifications_text)
    }

    /**
     * Reading this property has side effects: a database query, a rewrite of appNotificationsList
     * and a new adapter.
     */
    private val adapter: RecyclerView.Adapter<*>?
        /**
         * This method returns object of adapter associated with this class
         *
         * @return object of adapter
         */
        private get() {
            val updatedAppNotificationsList =
                getNotificationsDatabase().allNotifications
            appNotificationsList.clear()
            // The loop walks backwards, so database rows [A, B, C] become [C, B, A]; with no rows,
            // i starts at 0 and nothing is added.
            var i = updatedAppNotificationsList.size

            // newest notifications first
            while (--i >= 0) {
                appNotificationsList.add(updatedAppNotificationsList[i])
            }
            return NotificationsAdapter(this, appNotificationsList)
        }

    /**
     * This method creates the NotificationOperations instance on first use and returns it
     *
     * @return instance of NotificationOperations
     */
    private fun getNotificationsDatabase(): NotificationOperations {
        if (this.operations == null) {
            // Created lazily, so the database helper is built only when notifications are first
            // read or cleared.
            this.operations = NotificationOperations(this)
        }
        return operations!!
    }

    /**
     * This method asks user to clear all notifications from database
     */
    private fun askUserToClearAllNotifications() {
        OptionsDialog.Builder(this)
            .message(R.string.clear_all_notifications_text)
            .positiveButton(R.string.clear_text)
            .negativeButton(R.string.cancel_text)
            .listener(object : OptionsDialog.Listener {
                override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                    // After deletion, onRefresh reloads the now-empty list and shows the
                    // no-notifications message.
                    getNotificationsDatabase().deleteAllNotifications()
                    onRefresh()
                }

                override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                }
            })
            .build()
            .show()
    }

    /**
     * This method sets the message to display if notifications are empty
     */
    private fun setMessage() {
        val showMessage = appNotificationsList.isEmpty()
        // When the list is empty the message is shown and the clear-all label is set to the
        // R.string.empty resource; otherwise it is the other way round.
        tvMessage.text = Restring.getString(this, if (showMessage) R.string.no_notifications_for_now else R.string.empty)
        tvClearNotifications.text = Restring.getString(this, if (showMessage) R.string.empty else R.string.clear_all_text)
    }

    override fun onRefresh() {
        refreshNotificationsData()
    }

    private fun refreshNotificationsData() {
        appNotificationsList.clear()
        // Setting the adapter through the getter re-reads the database.
        rvNotificationsList.setAdapter(adapter)
        // Stops the swipe spinner even when the refresh was not started by a swipe.
        srlRefreshNotification.isRefreshing = false
        setMessage()
    }

    override fun onBackPressed() {
        performBackAction()
    }

    private fun performBackAction() {
        // The result is always RESULT_OK, and the exit animation is set after finish().
        setResult(Activity.RESULT_OK)
        finish()
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down)
    }

    override fun onClick(view: View) {
        when (view.id) {
            iClearNotifications -> askUserToClearAllNotifications()
            iClose -> performBackAction()
        }
    }

    /**
     * This callback is used to get status change from the TaskNotificationDialog
     */
    override fun onTaskStatusChanged(purpose: Int, backpack: Bundle?) {
        // Any task status change in the dialog reloads the list from the database.
        refreshNotificationsData()
    }
}
