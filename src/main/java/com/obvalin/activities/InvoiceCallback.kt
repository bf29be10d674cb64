package com.obvalin.activities

import android.app.Activity
import com.obvalin.model.Extras
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.model.APIError

/**
 * Handles the invoice (getExtras) reply for TaskDetailsActivity.showInvoice. An invoice opens the
 * invoice screen. Without one the invoice flag is cleared: a tap on the invoice button redraws the
 * task, and the flow after a status change goes on to its next option. A failure leaves the screen,
 * as showInvoice does when offline.
 */
class InvoiceCallback internal constructor(
    private val activity: TaskDetailsActivity,
    private val nextTask: Task?,
    private val showProgress: Boolean,
    context: Activity,
    showLoader: Boolean?,
    showError: Boolean?
) : ResponseResolver<CommonResponse>(context, showLoader, showError) {
    override fun success(commonResponse: CommonResponse) {
        val extras = commonResponse.toResponseModel(Extras::class.java)
        if (extras.invoice_html != null) {
            activity.currentTask!!.fields.extras = extras
            activity.openInvoiceActivity(nextTask)
        } else {
            activity.currentTask!!.fields.extras.setInvoice("")
            if (showProgress) activity.render() else activity.checkNextOption(nextTask)
        }
    }

    override fun failure(error: APIError<*>) {
        activity.performBackAction(true)
    }
}
