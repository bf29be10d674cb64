/*
 * A single response model that Gson fills from whichever keys a server reply contains, from login
 * and registration data to languages, countries and transfer history. Keys absent from a reply
 * leave their fields at null or zero. Most properties have private setters, so callers only read
 * them. Only tags, status and jobId stay writable from outside.
 */
package com.obvalin.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.obvalin.model.kycdetails.StripeCountry
import com.obvalin.model.kycdetails.Transfer
import com.obvalin.model.multilingual.Language
import java.util.ArrayList

class UniversalPojo {

    @Expose
    @SerializedName("total_count")
    var totalCount: Int = 0
        private set
    @Expose
    @SerializedName("fleetImage")
    var fleetImage: String? = null
        private set
    @Expose
    @SerializedName("fleet_info")
    var fleetInfo: FleetInfo? = null
        private set
    @Expose
    @SerializedName("tags")
    var tags: ArrayList<String>? = null
    @Expose
    @SerializedName("registration_status")
    var registrationStatus: Int = 0
        private set
    @Expose
    @SerializedName("access_token")
    var accessToken: String? = null
        private set
    /**
     * Read only through isJobRemoved. Only the value 1 counts as removed, so 0, 2 or a missing key
     * all read as not removed.
     */
    @Expose
    @SerializedName("remove_job")
    private var removeJob: Int = 0
    @Expose
    @SerializedName("status")
    var status: Int = 0
    @Expose
    @SerializedName("job_id")
    @JvmField
    var jobId: Long = 0

    @Expose
    @SerializedName("ref_image")
    var imageUrl: String? = null
        private set

    @Expose
    @SerializedName("ref_doc")
    var refDoc: String? = null
        private set

    @Expose
    @SerializedName("insertedID")
    var insertedID: String? = null
        private set

    @Expose
    @SerializedName("languages")
    var languages: ArrayList<Language>? = null
        private set
    @Expose
    @SerializedName("signup_template_items")
    private var signupTemplateItems: ArrayList<CustomField>? = null
    @Expose
    @SerializedName("teams")
    var teams: ArrayList<String>? = null
        private set
    @Expose
    @SerializedName("fleet_calendar__view_status")
    var fleetCalendarViewStatus: Int = 0
        private set

    @Expose
    @SerializedName("fleet_calendar__edit_status")
    var fleetCalendarEditStatus: Int = 0
        private set

    @Expose
    @SerializedName("email")
    var supportEmail: String? = null
        private set
    @Expose
    @SerializedName("countries")
    var stripeCountry: ArrayList<StripeCountry>? = null
        private set
    @Expose
    @SerializedName("transfer_history")
    var stripeTransfers: ArrayList<Transfer>? = null
        private set
    val isJobRemoved: Boolean
        get() = removeJob == 1

    /**
     * Turns the numeric id into text, so 42 becomes "42". A value of 0, which is also what a
     * missing key leaves, gives null.
     */
    fun getJobId(): String? {
        return if (jobId != 0L) {
            jobId.toString() + ""
        } else null
    }
}
