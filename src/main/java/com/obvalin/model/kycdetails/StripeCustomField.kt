package com.obvalin.model.kycdetails

/**
 * helps in generating additional fields required from driver for stripe
 */
class StripeCustomField(
    var key: String?,
    var defaultValue: String?,
    var labelRes: Int,
    val isRequired: Boolean
) {

    var value: String? = null
    var listener: StripeCustomFieldListener? = null
    fun getView(): Any?
        = if (listener != null) listener!!.getView() else null

    interface StripeCustomFieldListener {
        fun getView(): Any?
    }
}
