/*
 * Holds the app's shared constants, code tables and small lookups inside one interface that only
 * groups names. Plain const values and constant-only nested interfaces name ints and strings. The
 * enums pair a stored code, either an Int or a String, with Android string, color, drawable or
 * mipmap resource ids. Most enums have a companion lookup that scans values() in declaration
 * order, returns the first constant whose code matches, and otherwise returns a fixed default or
 * null. Message getters pass a stored string resource id and the caller's Context to
 * Restring.getString. StatusDescription's settable message and the var properties of some enums
 * are process-wide state that every caller shares.
 */
package com.obvalin.appdata

import android.app.Activity
import android.content.Context
import com.obvalin.R

/**
 * The interface declares no abstract members and works only as a namespace, so code reaches
 * everything through it, as in Constants.EMPTY_JSON or Constants.TaskStatus.STARTED.
 */
interface Constants {
    companion object {
        const val EMPTY_STRING = ""
        const val EMPTY_DATE = "0000-00-00 00:00:00"
        const val EMPTY_JSON = "{}"
        const val MIME_TYPE_IMAGE_PNG = "image/png"
        const val MIME_TYPE_IMAGE_GIF = "image/gif"
        /**
         * MIME_TYPE_IMAGE_JPG and MIME_TYPE_IMAGE_JPEG hold two different strings, image/pjpeg and
         * image/jpeg, so a check that should accept every JPEG has to compare against both.
         */
        const val MIME_TYPE_IMAGE_JPG = "image/pjpeg"
        const val MIME_TYPE_IMAGE_JPEG = "image/jpeg"
        const val MIME_TYPE_PDF = "application/pdf"
        const val MIME_TYPE_XLS = "application/vnd.ms-excel"
        const val MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        const val MIME_TYPE_DOC = "application/msword"
        const val MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val MIME_TYPE_PPT = "application/vnd.ms-powerpoint"
        const val MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        const val MIME_TYPE_TXT = "text/plain"
        /**
         * CSV content has two MIME strings here, and a type test that uses only one of them will
         * not match content labelled with the other.
         */
        const val MIME_TYPE_CSV_1 = "text/csv"
        const val MIME_TYPE_CSV_2 = "text/comma-separated-values"
        const val MIME_TYPE_GOOGLE_PDF = "application/vnd.google-apps.spreadsheet"
        const val MIME_TYPE_GOOGLE_PRESENTATION_PDF = "application/vnd.google-apps.presentation"
        const val MINIMUM_PASSWORD_LENGTH = 6
        const val PAYTM_HISTORY_TAB = 1
        const val PAYTM_METHODS_TAB = 0
        const val STRIPE_PRIVACY_POLICY = "https://stripe.com/us/privacy"
        const val PASSWORD_MIN = 6
        const val NOTIFICATION_CHANNEL_ID = "notification_channel"
        const val METERING_NOTIFICATION = "notification_metering"
        const val INTENT_NEW_LOCATION = "com.obvalin.location_fused"
        const val LOCATION_SYNC_ON_SERVER = 30L
        const val ACCEPT_ACTION = "accept"
        const val DECLINE_ACTION = "decline"
        const val OK_ACTION = "ok"
        const val OPEN_ACTION = "open"
        const val ACKNOWLEDGE_ACTION = "acknowledge"
        const val HTML_BLOCK_CHARACTER_SET = "~<>"
        /**
         * Matches a '<', then any run of double-quoted text, single-quoted text or single
         * characters other than quotes and '>', then a closing '>'. Because quoted spans may
         * contain '>', the whole of <a title="x>y"> is one match and does not stop at the first
         * '>'. An unclosed quote, as in <a b='c>, gives no match, because a quote character can
         * only open a quoted span.
         */
        const val HTML_TAG_PATTERN = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>"
        /**
         * These are unit factors. Multiplied together they give 60 * 60 * 24 * 1000 = 86,400,000
         * milliseconds per day, the same figure LANGUAGE_UPDATE_TIME computes.
         */
        const val NO_OF_SECONDS_IN_MINUTE = 60
        const val NO_OF_MINUTES_IN_HOUR = 60
        const val NO_OF_HOURS_IN_DAY = 24
        const val NO_OF_MILLIS_IN_SECONDS = 1000
        const val SEARCH_INTERVAL = 800
        /**
         * The product is computed in Int, giving 86,400,000, well under Int.MAX_VALUE of
         * 2,147,483,647, and is widened to Long only afterwards. A longer span such as 30 days,
         * which is 2,592,000,000, would overflow Int before toLong, so one factor would have to be
         * a Long first.
         */
        const val LANGUAGE_UPDATE_TIME = (1000 * 60 * 60 * 24).toLong()
        const val REQUEST_BODY = "Request Body :: "
    }

    /**
     * Each mode bundles three integer settings and a GPS flag, and whoever reads the numbers
     * decides their units. Of the four modes, FOREGROUND_MODE has the largest
     * locationRefreshFrequency (60) and HIGH_ACCURACY the smallest (2).
     */
    enum class LocationMode(val locationRefreshFrequency: Int, val minRefreshRate: Int, val locationUpdateFrequency: Int, private val requireGps: Boolean) {

        FOREGROUND_MODE(60, 1, 60, true),
        LOW_ACCURACY(20, 1, 60, true),
        MEDIUM_ACCURACY(15, 1, 30, true),
        HIGH_ACCURACY(2, 1, 10, true);

        /**
         * Exposes the private constructor flag. All four declared modes pass true, so it returns
         * true for each of them.
         */
        fun requireGps(): Boolean {
            return requireGps
        }

        companion object {

            @JvmStatic
            fun getLocationMode(type: Int): LocationMode {
                when (type) {
                    0 -> return LOW_ACCURACY
                    1 -> return MEDIUM_ACCURACY
                    2 -> return HIGH_ACCURACY
                    else -> return MEDIUM_ACCURACY
                }
            }
        }
    }


    enum class LoginMode {
        ACCESS_TOKEN,
        CREDENTIALS,
        NONE
    }

    /**
     * Each status carries only a string resource id, and its text is looked up on each getMessage
     * call rather than cached in the constant.
     */
    enum class LoginStatus constructor(private val resourceId: Int) {
        NO_INTERNET(R.string.not_connected_to_internet_text),
        NO_ACCESS_TOKEN(R.string.please_login_via_email_password_text),
        NO_DEVICE_TOKEN(R.string.registering_device_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_locations_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        MOCK_LOCATIONS_ENABLED(R.string.fake_locations_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.please_install_google_play_services_text),
        MOBILE_DATA_DISABLED(R.string.mobile_data_disabled_text),
        SUCCESS(R.string.clear_to_login_text),
        FAILED(R.string.failed_to_login_please_retry_text),
        IN_PROGRESS(R.string.logging_in_text);

        /**
         * The nullable Context is handed straight to Restring.getString, together with this
         * status's resource id.
         */
        fun getMessage(context: Context?): String {
            return Restring.getString(context, resourceId)
        }
    }

    /**
     * langName is each language's own name for itself and is shown as written. code is the tag
     * that getLanguageByCode matches against.
     */
    enum class AppLanguage constructor(val langName: String, val code: String) {

        ARABIC("العربية", "ar"),
        CHINESE("中国（北京话）", "zh"),
        CZECH("čeština", "cs"),
        DANISH("dansk", "da"),
        DUTCH("Nederlands", "nl"),
        ENGLISH("English", "en"),
        FILIPINO("Pilipino", "fil"),
        FRENCH("français", "fr"),
        GEORGIAN("ქართული", "ka"),
        GERMAN("Deutsche", "de"),
        GREEK("ελληνικά", "el"),
        HINDI("हिंदी", "hi"),
        HUNGARAIAN("Magyar", "hu"),
        /**
         * Stored under "in", the legacy tag that java.util.Locale has long reported for
         * Indonesian, so a lookup with "id" does not reach this constant.
         */
        INDONESIAN("bahasa Indonesia", "in"),
        ITALIAN("italiano", "it"),
        JAPANESE("日本語", "ja"),
        MALAY("Malay", "ms"),
        PERSIAN("فارسی", "fa"),
        POLISH("POLSKIE", "pl"),
        PORTUGUESE("português", "pt"),
        RUSSIAN("русский", "ru"),
        SPANISH("Español", "es"),
        SWAHILI("Kiswahili", "sw"),
        THAI("ไทย", "th"),
        TURKISH("Türk", "tr"),
        VIETNAMESE("Tiếng Việt", "vi"),
        KOREAN("한국어", "ko");

        companion object {
            /**
             * Does an exact, case-sensitive match in declaration order and falls back to ENGLISH.
             * For example, "fr" returns FRENCH, but "FR", "fr-CA" and "id" all return ENGLISH,
             * because no case folding or region stripping happens here.
             */
            fun getLanguageByCode(code: String): AppLanguage {
                var language: AppLanguage? = null
                for (language1 in AppLanguage.values()) {
                    if (language1.code == code) {
                        language = language1
                        break
                    }
                }
                return language ?: ENGLISH
            }
        }
    }

    enum class NavigationApps constructor(val res: Int, val code: Int) {

        GOOGLEMAP(R.string.google_map, 0),
        WAZE(R.string.waze, 1);

        companion object {
            /**
             * Unknown codes resolve to GOOGLEMAP, so getNavigationApp(5) returns the same constant
             * as getNavigationApp(0). res is a string resource id for the display name, not the
             * text itself.
             */
            fun getNavigationApp(code: Int): NavigationApps {
                var apps: NavigationApps? = null
                for (apps1 in NavigationApps.values()) {
                    if (apps1.code == code) {
                        apps = apps1
                        break
                    }
                }
                return apps ?: GOOGLEMAP
            }
        }
    }

    enum class MapStyleApps constructor(val styleName: Int, val code: Int) {

        DAY_VIEW(R.string.day_view, 0),
        NIGHT_VIEW(R.string.night_view, 1);

        companion object {
            /**
             * Unmatched codes such as 2 or -1 fall back to DAY_VIEW. styleName is a string
             * resource id, not text.
             */
            fun getMapStyleApp(code: Int): MapStyleApps {
                var apps: MapStyleApps? = null
                for (apps1 in MapStyleApps.values()) {
                    if (apps1.code == code) {
                        apps = apps1
                        break
                    }
                }
                return apps ?: DAY_VIEW
            }
        }
    }

    enum class VibrationLevel constructor(val code: Int, private val resourceId: Int) {
        LONG(0, R.string.long_text),
        SYSTEM(1, R.string.system_text);

        fun getMessage(context: Context?): String {
            return Restring.getString(context, resourceId)
        }
    }

    enum class TaskSortingFilter constructor(@JvmField val code: Int, private val resourceId: Int) {
        DEFAULT(0, R.string.default_text),
        TIME(1, R.string.time_text),
        DISTANCE(2, R.string.distance_text),
        POOL(3, R.string.pool_sorting);

        fun getMessage(context: Context?): String {
            return Restring.getString(context, resourceId)
        }

        companion object {
            @JvmStatic
            fun getTaskFilterByCode(code: Int): TaskSortingFilter {
                var filter: TaskSortingFilter? = null
                for (filter1 in TaskSortingFilter.values()) {
                    if (filter1.code == code) {
                        filter = filter1
                        break
                    }
                }
                return filter ?: TIME
            }
        }
    }

    /**
     * Pairs a directory name with a filename suffix. IMAGE_FILE, AUDIO_FILE and DOCUMENTS carry no
     * suffix of their own.
     */
    enum class FileType constructor(@JvmField val directory: String, val extension: String) {
        LOG_FILE("logs", ".log"),
        IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"),
        PRIVATE_FILE("system", ".sys"),
        AUDIO_FILE("recordings", ""),
        DOCUMENTS("Document", "");
    }

    enum class AppStatus {
        IN_FOREGROUND,
        IN_BACKGROUND
    }

    enum class StateChange {
        GPS_STATE_CHANGED,
        NETWORK_STATE_CHANGED
    }

    enum class LaunchScreen {
        SPLASH,
        LOGIN,
        FORGOT_PASSWORD
    }

    /**
     * Each event names a UI state and its string resource. The four RETRYING_TO_* events share
     * R.string.retrying, so their text alone does not show which operation is being retried.
     */
    enum class ActionEvent constructor(private val message: Int) {
        NONE(R.string.empty),
        FAILED(R.string.failed_text),
        SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading),
        UPDATING(R.string.changing),
        DELETING(R.string.deleting),
        FAILED_TO_LOAD(R.string.failed_to_load),
        FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update),
        FAILED_TO_DELETE(R.string.failed_to_delete),
        RETRYING_TO_LOAD(R.string.retrying),
        RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying),
        RETRYING_TO_DELETE(R.string.retrying),
        SUCCESSFULLY_LOADED(R.string.loaded),
        SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated),
        SUCCESSFULLY_DELETED(R.string.deleted);

        /**
         * Takes an Activity rather than a plain Context, unlike the other message getters in this
         * interface. It hands that Activity to Restring.getString along with the resource id.
         */
        fun getMessage(activity: Activity?): String {
            return Restring.getString(activity, message)
        }

        /**
         * This is the exact negation of isProcessing, so NONE, LOADING, every FAILED* event and
         * every SUCCESSFUL* event count as idle.
         */
        val isIdle: Boolean
            get() = !isProcessing

        /**
         * True for seven events: UPLOADING, UPDATING, DELETING and the four RETRYING_TO_* events.
         * LOADING is not in the list, so a LOADING state reports isProcessing as false.
         */
        val isProcessing: Boolean
            get() = this == UPLOADING || this == UPDATING || this == DELETING || this == RETRYING_TO_LOAD || this == RETRYING_TO_UPLOAD || this == RETRYING_TO_UPDATE || this == RETRYING_TO_DELETE
    }

    /**
     * Maps failure categories to string resources, and several categories share one resource.
     * SSL_HANDSHAKE_FAILED and SOCKET_TIMED_OUT both use R.string.slow_internet, and RUNTIME_ERROR
     * and UNKNOWN_ERROR_OCCURRED both use R.string.an_unexpected_error_occurred.
     */
    enum class StatusDescription constructor(private val resourceId: Int) {
        /**
         * The value -1 marks the one constant whose text comes from setMessage instead of a
         * resource, and getMessage tests for exactly this value.
         */
        CUSTOM(-1),
        NONE(R.string.empty),
        HTTP_ERROR(R.string.http_error),
        CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.slow_internet),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        SOCKET_TIMED_OUT(R.string.slow_internet),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        /**
         * This mutable state lives on the enum constant itself. Each constant is a single instance
         * for the whole process, so a message set on CUSTOM is seen by every later getMessage
         * caller until it is replaced, and concurrent setters overwrite one another.
         */
        private var message: String? = null

        fun setMessage(message: String?) {
            this.message = message
        }

        /**
         * Only CUSTOM, whose resourceId is -1, returns the stored message, and that is null until
         * setMessage has been called. Every other constant resolves its resource id, so calling
         * setMessage on them has no visible effect here.
         */
        fun getMessage(context: Context?): String? {
            return if (resourceId == -1) message else Restring.getString(context, resourceId)
        }
    }

    /**
     * positionInList follows declaration order from 0 to 8 and so equals ordinal, while code is a
     * separate key in a different order; CAR, for example, has position 5 but code 1.
     * navigationMode uses the one-letter values of GoogleMapsNavigationModes: "w" for FOOT, "b"
     * for BICYCLE and "d" for every other constant, SELECT included.
     */
    enum class TransportType constructor(
            val positionInList: Int,
            val textResourceId: Int,
            val smallIconResourceId: Int,
            val code: Int,
            val navigationMode: String) {

        /**
         * SELECT has 0 as its smallIconResourceId, so it carries no drawable. Android never
         * assigns 0 to a real resource.
         */
        SELECT(0, R.string.choose_vehicle_type, 0, 0, "d"),
        FOOT(1, R.string.foot_text, R.drawable.walk_large, 5, "w"),
        BICYCLE(2, R.string.bicycle, R.drawable.cycle_large, 3, "b"),
        SCOOTER(3, R.string.scooter_text, R.drawable.scooter_large, 4, "d"),
        BIKE(4, R.string.bike, R.drawable.bike_large, 2, "d"),
        CAR(5, R.string.car_text, R.drawable.car_large, 1, "d"),
        VAN(6, R.string.van_text, R.drawable.ic_mini_van_black, 8, "d"),
        TRUCK(7, R.string.truck, R.drawable.truck_large, 6, "d"),
        JETSKY(8, R.string.jetsky_text, R.drawable.ic_jetsky_black, 9, "d");

        fun getMessage(context: Context?): String {
            return Restring.getString(context, textResourceId)
        }

        companion object {
            @JvmStatic
            fun getTransportTypeByCode(code: Int): TransportType {
                var type: TransportType? = null
                for (type1 in TransportType.values()) {
                    if (type1.code == code) {
                        type = type1
                        break
                    }
                }
                return type ?: SELECT
            }

            fun list(): Unit {
            }
        }
    }

    /**
     * value is the numeric code used for lookup, and each constant carries three string ids. For
     * example, STARTED has start_text as activeResourceId, start_ride as taxiResourceId and
     * started_text as passiveResourceId. The color and the two marker ids give the display color
     * and the normal and selected map markers.
     */
    enum class TaskStatus constructor(
            @JvmField val value: Int,
            @JvmField val activeResourceId: Int,
            @JvmField val taxiResourceId: Int,
            @JvmField val passiveResourceId: Int,
            @JvmField val colorResourceId: Int,
            @JvmField val markerResourceId: Int,
            @JvmField val selectedMarkerResourceId: Int) {

        /**
         * Declaration order does not follow value: UNASSIGNED (6) comes before NONE (-1) and
         * ASSIGNED (0). The order matters to getTaskStatusByValue whenever two constants share a
         * value.
         */
        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text, R.string.unassigned_text, R.color.status_unassigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        NONE(-1, R.string.empty, R.string.empty, R.string.empty, R.color.transparent, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text, R.color.status_assigned, R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),
        STARTED(1, R.string.start_text, R.string.start_ride, R.string.started_text, R.color.status_started, R.mipmap.marker_intransit, R.mipmap.marker_selected_intransit),
        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride, R.string.successful_text, R.color.status_successful, R.mipmap.marker_completed, R.mipmap.marker_selected_completed),
        FAILED(3, R.string.fail_text, R.string.failed_text, R.string.failed_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        ARRIVED(4, R.string.arrive_text, R.string.arrived_text, R.string.arrived_text, R.color.status_arrived, R.mipmap.marker_arrived, R.mipmap.marker_selected_arrived),
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text, R.color.status_failed, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        /**
         * ACCEPTED and ACKNOWLEDGED share the value 7. getTaskStatusByValue stops at the first
         * match in declaration order, so looking up 7 always yields ACCEPTED.
         */
        ACCEPTED(7, R.string.accept_text, R.string.accept_text, R.string.accepted_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        ACKNOWLEDGED(7, R.string.acknowledge_text, R.string.acknowledge_text, R.string.acknowledged_text, R.color.status_accepted, R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),
        DECLINED(8, R.string.decline_text, R.string.decline_text, R.string.declined_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        CANCELED(9, R.string.cancel_text, R.string.cancel_ride, R.string.canceled_text, R.color.status_canceled, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        IGNORED(11, R.string.ignored_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed),
        OK(12, R.string.ok_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined, R.mipmap.marker_failed, R.mipmap.marker_selected_failed);

        fun getActive(context: Context): String {
            return getMessage(context, activeResourceId)
        }

        fun getPassive(context: Context): String {
            return getMessage(context, passiveResourceId)
        }

        /**
         * Both public getters go through this helper. taxiResourceId, the color id and the marker
         * ids are read as fields, with no getter in this enum.
         */
        private fun getMessage(context: Context, resourceId: Int): String {
            return Restring.getString(context, resourceId)
        }

        companion object {
            @JvmStatic
            fun getTaskStatusByValue(value: Int): TaskStatus {
                var status: TaskStatus? = null
                for (status1 in TaskStatus.values()) {
                    if (status1.value == value) {
                        status = status1
                        break
                    }
                }
                return status ?: NONE
            }
        }
    }

    /**
     * MOBILE_WORKFORCE and APPOINTMENT use R.color.transparent, the same as NONE, so only PICK_UP
     * and DELIVERY get a visible task color.
     */
    enum class TaskType constructor(@JvmField val value: Int, @JvmField val resourceId: Int, val colorResourceId: Int) {
        NONE(-1, R.string.empty, R.color.transparent),
        PICK_UP(0, R.string.pickup, R.color.task_pickup),
        DELIVERY(1, R.string.delivery_text, R.color.task_delivery),
        MOBILE_WORKFORCE(2, R.string.mobile_workforce_text, R.color.transparent),
        APPOINTMENT(3, R.string.appointment_text, R.color.transparent);

        companion object {
            @JvmStatic
            fun getTaskByValue(value: Int): TaskType {
                var type: TaskType? = null
                for (type1 in TaskType.values()) {
                    if (type1.value == value) {
                        type = type1
                        break
                    }
                }
                return type ?: NONE
            }
        }
    }

    /**
     * value is not unique: WALLET_WALLET and TRANSACTION_DEBIT are both 1, and WALLET_CREDIT and
     * TRANSACTION_CREDIT are both 2. That is why the lookup goes by key.
     */
    enum class WalletFilterType constructor(val value: Int, val key: String) {
        WALLET_WALLET(1, "wallet_wallet"),
        WALLET_CREDIT(2, "wallet_credit"),
        TRANSACTION_DEBIT(1, "transaction_debit"),
        TRANSACTION_CREDIT(2, "transaction_credit");

        companion object {
            /**
             * Matches key without regard to case and returns null when nothing matches, so
             * "WALLET_CREDIT" finds WALLET_CREDIT. A null argument also yields null, because
             * Kotlin's equals with ignoreCase returns false when only one side is null.
             */
            fun getFilterByKey(value: String?): WalletFilterType? {
                var type: WalletFilterType? = null
                for (type1 in WalletFilterType.values()) {
                    if (type1.key.equals(value, ignoreCase = true)) {
                        type = type1
                        break
                    }
                }
                return type
            }
        }
    }

    /**
     * value and resourceId are var, so an assignment changes the shared constant for every caller
     * in the process. Both lookups below read whatever values are current.
     */
    enum class RelatedTaskType constructor(var value: Int, @JvmField var resourceId: Int) {
        SINGLE(0, R.string.empty),
        GOTO_PICKUP(1, R.string.go_to_pickup_text),
        GOTO_DELIVERY(2, R.string.go_to_delivery_text),
        GOTO_RELATED(3, R.string.goto_related_task);

        companion object {
            @JvmStatic
            fun getRelatedTaskType(value: Int): RelatedTaskType {
                var type: RelatedTaskType? = null
                for (type1 in RelatedTaskType.values()) {
                    if (type1.value == value) {
                        type = type1
                        break
                    }
                }
                return type ?: SINGLE
            }

            /**
             * Returns the resource id rather than the constant, for example
             * R.string.go_to_delivery_text for 2. An unknown value gives 0, not SINGLE's
             * R.string.empty, and 0 is never a valid Android resource id, so callers must check
             * for it before use.
             */
            fun getTextByValue(value: Int): Int {
                return values().firstOrNull { it.value == value }?.resourceId ?: 0
            }
        }
    }

    /**
     * The status codes are 0, 1, 2, 4 and 5, and no constant uses 3. background is always a
     * drawable, while centreImageBackground is either a drawable or R.color.transparent.
     */
    enum class AvailableStatus constructor(val status: Int, val background: Int, val centreImageBackground: Int) {
        AVAILABLE(0, R.drawable.available_background, R.drawable.ic_tick),
        UNAVAILABLE(1, R.drawable.unavailable_background, R.color.transparent),
        BUSY(2, R.drawable.busy_background, R.drawable.ic_big_lock),
        AVAILABLE_SELECTED(4, R.drawable.available_selected_background, R.color.transparent),
        UNAVAILABLE_SELECTED(5, R.drawable.unavailable_selected_background, R.drawable.ic_tick);

        companion object {
            /**
             * Code 3, or any other unknown code, falls back to AVAILABLE.
             */
            fun getStatusByCode(status: Int): AvailableStatus {
                var status1: AvailableStatus? = null
                for (status2 in AvailableStatus.values()) {
                    if (status2.status == status) {
                        status1 = status2
                        break
                    }
                }
                return status1 ?: AVAILABLE
            }

            /**
             * Returns the same Int as reading availableStatus.status directly.
             */
            fun getStatus(availableStatus: AvailableStatus): Int {
                return availableStatus.status
            }
        }
    }

    /**
     * NONE is the only constant, and its properties are var, so writing to them changes the theme
     * values seen by every caller.
     */
    enum class FestivalTheme constructor(var value: Int, var splash_logo: Int,
                                         var action_bar_color: Int, var action_bar_dull_color: Int, var status_bar_color: Int, var overlay: Int) {

        NONE(0, R.mipmap.splash_logo, R.color.action_bar_color, R.color.action_bar_dull_color, R.color.status_bar_color, R.color.transparent);

        companion object {

            /**
             * Always returns NONE, the only declared theme.
             */
            fun getTheme(): FestivalTheme {
                return NONE
            }
        }
    }

    enum class TASK_LINKING_STATUS constructor(@JvmField var status: Int) {
        NONE(0),
        ONLY_TASK(1),
        FIRST_TASK(2),
        LAST_TASK(3);

        companion object {

            @JvmStatic
            fun getLinkingStatusByValue(value: Int): TASK_LINKING_STATUS {
                var status: TASK_LINKING_STATUS? = null
                for (status1 in TASK_LINKING_STATUS.values()) {
                    if (status1.status == value) {
                        status = status1
                        break
                    }
                }
                return status ?: NONE
            }
        }
    }

    /**
     * These are plain Int codes rather than an enum, so nothing here checks that a stored value
     * lies within 1 to 7.
     */
    interface RegistrationStatus {
        companion object {
            const val VERIFIED = 1
            const val OTP_PENDING = 2
            const val OTP_VERIFIED = 3
            const val VERIFICATION_PENDING = 4
            const val REJECTED = 5
            const val RESUBMIT_VERIFICATION = 6
            const val ACKNOWLEDGMENT_PENDING = 7
        }
    }

    /**
     * Uses the same numbers, 0 to 2, that LocationMode.getLocationMode accepts. The two are
     * separate declarations, so changing one does not change the other.
     */
    interface LocationPriority {
        companion object {
            const val LOW = 0
            const val BALANCED = 1
            const val BEST = 2
        }
    }

    /**
     * Patterns use java.text.SimpleDateFormat syntax. HH is the hour from 0 to 23, and hh is the
     * hour from 1 to 12, which needs the aa AM/PM marker to be unambiguous. MMM and MMMM are the
     * short and full month names, localized by the formatter's Locale.
     */
    interface DateFormat {
        companion object {
            const val STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"
            /**
             * Contains a real newline followed by a space, so the formatted text spans two lines.
             */
            const val END_USER_DATE_TIME_FORMAT_FOR_WALLET = "dd MMM yyyy\n hh:mm aa"
            const val END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR = "dd MMM, hh:mm aa"
            const val END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM = "dd MMM, hh:mm aa"
            const val END_USER_DATE_TIME_FORMAT = "dd MMM, yyyy, hh:mm aa"
            /**
             * The quoted 'T' is literal text, so the output reads as the date, a T, then the
             * 12-hour time.
             */
            const val END_USER_DATE_FORMAT = "dd MMM, yyyy'T'hh:mm aa"
            const val HISTORY_FORMAT = "dd MMMM yyyy (EEE)"
            const val HISTORY_DATE_FORMAT = "yyyy-MM-dd"
            const val TIME_FORMAT_24 = "HH:mm"
            const val TIME_FORMAT_12 = "hh:mm aa"
            const val STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa"
            const val ONLY_DATE = "dd-MMM-yy"
            /**
             * The quoted 'Z' is a literal letter, not a zone field. Formatting prints Z whatever
             * zone the formatter uses, so the formatter must be set to UTC for the text to match
             * ISO 8601, and parsing reads no offset from it.
             */
            const val STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            const val CUSTOM_FIELD_DATE = "yyyy/MM/dd"
            const val CUSTOM_FIELD_DATE_TIME = "yyyy/MM/dd hh:mm aa"
        }
    }

    /**
     * Declared as Long with the L suffix, so they can be passed where a Long is expected without
     * conversion.
     */
    interface TimeRange {
        companion object {
            const val LOCATION_REFRESH_INTERVAL = 5000L
            const val LOCATION_FETCH_INTERVAL = 1000L
            const val LOCATION_FASTEST_INTERVAL = 3000L
        }
    }


    /**
     * The flag numbers are not contiguous: 11 to 13 and 17 to 24 have no constant here, so a when
     * or switch over incoming flags needs a default branch.
     */
    interface NotificationFlags {
        companion object {
            const val JOB_ASSIGN = 1
            const val REASSIGN = 2
            const val TASK_REMINDER = 3
            const val JOB_DELETED = 4
            const val BUILD_UPDATE = 5
            const val TASK_UPDATE = 6
            const val FLEET_STATUS_CHANGED = 7
            const val SILENT_REFRESH = 8
            const val WAKEFUL_NOTIFICATION = 9
            const val RESTART_LOCATION_SERVICES = 10
            const val UPDATE_TEAM_SETTINGS = 14
            const val UPDATE_SIGNUP_STATUS = 15
            const val ALERT_MESSAGE = 16
            const val FLAG_SHOW_FREELANCE = 25
            const val FLAG_DELETE_FREELANCE = 26
        }
    }


    /**
     * The codes run from 1 to 19 and then jump to 22 and 23, so 20 and 21 have no name here.
     */
    interface ActionType {
        companion object {
            const val TASK = 1
            const val AGENT = 2
            const val CUSTOMER = 3

            const val MANAGER = 4

            const val MERCHANT = 5

            const val TEAM = 6

            const val FLEET_SCHEDULE = 7

            const val AUTO_ALLOCATION = 8

            const val FLEET_WALLET = 9

            const val ADVANCED_PREFERENCES = 10

            const val TEMPLATE = 11

            const val GEO_FENCE = 12

            const val AGENT_APP = 13

            const val NOTIFICATION = 14

            const val FORM_EDITOR = 15

            const val CUSTOMER_APPS = 16

            const val VIDEO_CALL = 17

            const val DEVELOPERS = 18

            const val STRIPE_HISTORY = 19

            const val EDIT_TASK = 22

            const val CUSTOM_FIELD = 23
        }
    }

    interface Actions {
        companion object {
            const val CREATE = 1
            const val READ = 2
            const val UPDATE = 3
            const val DELETE = 4
            const val UPDATE_ALL = 5
            const val DELETE_ALL = 6
            const val READ_UNASSIGNED_TASK = 7
            const val READ_ALL = 8
            const val CHANGE_JOB_STATUS = 9
            const val UPDATE_PROFILE_PIC = 10
        }
    }

    /**
     * These one-letter mode strings are the same values that TransportType.navigationMode stores.
     */
    interface GoogleMapsNavigationModes {
        companion object {
            const val DRIVING = "d"
            const val WALKING = "w"
            const val BICYCLING = "b"
        }
    }

    /**
     * These full-word mode names are a separate set from the one-letter GoogleMapsNavigationModes,
     * and the two cannot stand in for each other.
     */
    interface GoogleMapDirectionModes {
        companion object {
            const val DRIVING = "driving"
            const val WALKING = "walking"
            const val BICYCLING = "bicycling"
        }
    }

    interface AddNewTaskLayoutType {
        companion object {
            const val PICKUP_DELIVERY = 0
            const val APPOINTMENT = 1
            const val FOS = 2
            const val PICKUP = 3
            const val DELIVERY = 4
        }
    }

    interface Symbol {
        companion object {
            /**
             * An HTML fragment with a leading space. The red asterisk appears only when the string
             * is rendered as HTML, for example through Html.fromHtml; shown as plain text, the
             * tags appear literally.
             */
            const val MANDATORY_SYMBOL = " <font color=\"red\">*</font>"
        }
    }

    interface Vertical {
        companion object {
            const val TAXI = 1
        }
    }

    interface ExtraKeys {
        companion object {
            const val TASK_TIMER_FINISH = "task_timer_finish"
            const val HOME_REFRESH = "home_refresh_data"
        }
    }

    interface Number {
        companion object {
            const val VIBRATION_TIME = 1000
            const val NOTIFICATION_RINGTONE = 2000
        }
    }

    interface AdditionalKeysType {
        companion object {
            const val TRUE = 0
            const val STATUS = 1
            const val FARE = 2
        }
    }

    /**
     * value holds the code as a String, for example "6" for UNASSIGNED, and statusType repeats the
     * constant's name.
     */
    enum class StatusType constructor(val value: String, val statusType: String) {
        ASSIGNED("0", "ASSIGNED"),
        STARTED("1", "STARTED"),
        ENDED("2", "ENDED"),
        UNFULFILLED("3", "UNFULFILLED"),
        ARRIVED("4", "ARRIVED"),
        PARTIAL("5", "PARTIAL"),
        UNASSIGNED("6", "UNASSIGNED"),
        ASSIGNING("7", "ASSIGNING"),
        DECLINE("8", "DECLINE"),
        CANCEL("9", "CANCEL"),
        DELETED("10", "DELETED"),
        START_END("11", "START_END");

        companion object {

            /**
             * Matches value without regard to case and falls back to ASSIGNED. So null, "12" and "
             * 1" with a leading space all return ASSIGNED, exactly as an explicit "0" does.
             */
            fun getStatusByValue(value: String?): StatusType {
                var type: StatusType? = null
                for (type1 in StatusType.values()) {
                    if (type1.value.equals(value, ignoreCase = true)) {
                        type = type1
                        break
                    }
                }
                return type ?: ASSIGNED
            }
        }
    }

    interface WalletType {
        companion object {
            const val NONE = 0

            const val WALLET = 1

            const val CREDITS = 2

            const val INCENTIVE = 3

            const val HOURLY_EARNING = 4
        }
    }

    /**
     * DEBIT (1) and CREDIT (2) have the same numbers as TRANSACTION_DEBIT and TRANSACTION_CREDIT
     * in WalletFilterType.
     */
    interface TransactionType {
        companion object {

            const val NONE = 0
            const val DEBIT = 1
            const val CREDIT = 2

        }
    }


    /**
     * These key names also appear as path segments inside StripeField ids; LEGAL_ENTITY and
     * PERSONAL_ADDRESS, for example, both occur in "legal_entity.personal_address.city".
     */
    interface StripeConstants {
        companion object {

            const val ACCOUNT_NUMBER = "account_number"
            const val BANK_DETAILS = "bank_details"
            const val FIRST_NAME = "first_name"
            const val LAST_NAME = "last_name"

            const val ADDRESS = "address"

            const val PERSONAL_ADDRESS = "personal_address"
            const val PERSONAL_ID_NUMBER = "personal_id_number"

            const val SSN_LAST_4 = "ssn_last_4"

            const val VERIFICATION = "verification"

            const val LEGAL_ENTITY = "legal_entity"

            const val FIELDS_NEEDED = "fields_needed"
        }
    }

    enum class StripeField(val id: String, val label: Int) {
        ADDRESS_CITY("legal_entity.address.city", R.string.city),
        ADDRESS_LINE_1("legal_entity.address.line1", R.string.line_1),
        ADDRESS_LINE_2("legal_entity.address.line2", R.string.line_2),
        ADDRESS_POSTAL_CODE("legal_entity.address.postal_code", R.string.postal_code),
        ADDRESS_STATE("legal_entity.address.state", R.string.state),
        PERSONAL_ADDRESS_CITY("legal_entity.personal_address.city", R.string.city),
        PERSONAL_ADDRESS_LINE_1("legal_entity.personal_address.line1", R.string.line_1),
        PERSONAL_ADDRESS_LINE_2("legal_entity.personal_address.line2", R.string.line_2),
        PERSONAL_ADDRESS_POSTAL_CODE("legal_entity.personal_address.postal_code", R.string.postal_code),
        PERSONAL_ADDRESS_STATE("legal_entity.personal_address.state", R.string.state),
        BUSINESS_NAME("legal_entity.business_name", R.string.business_name),
        BUSSINESS_TAX_ID("legal_entity.business_tax_id", R.string.business_tax_id),
        SSN_LAST_4("legal_entity.ssn_last_4", R.string.enter_last_4_digit_of_ssn),
        PERSONAL_ID_NUMBER("legal_entity.personal_id_number", R.string.personal_id_number),
        DOCUMENT("legal_entity.verification.document", R.string.document),
        EMAIL("legal_entity.email", R.string.email),
        PHONE_NUMBER("legal_entity.phone", R.string.phone),
        ADDITIONAL_DOCUMENT("legal_entity.verification.additional_document", R.string.additional_document),
        COMPANY_PHONE_NUMBER("legal_entity.company_phone", R.string.company_phone_number);

        companion object {

            /**
             * Compares the whole path exactly and with case, returning null for unknown ids. So
             * "legal_entity.address" on its own, or the same path in different case, gives null.
             */
            fun getStripeFieldByValue(id: String): StripeField? {
                var field: StripeField? = null
                for (field1 in StripeField.values()) {
                    if (field1.id == id) {
                        field = field1
                        break
                    }
                }
                return field
            }
        }
    }

    interface BankAccountType {
        companion object {

            const val INDIVIDUAL = "individual"
            const val COMPANY = "company"
        }
    }

    /**
     * fileFormats is a comma-separated list meant for display. Nothing in this enum parses it into
     * MIME types.
     */
    enum class StripeDocumentType(val id: String, val label: Int, val fileFormats: String) {
        BUSINESS_LOGO("business_logo", R.string.business_logo, "GIF, JPEG, PNG"),
        CUSTOMER_SIGNATURE("customer_signature", R.string.customer_signature, "JPG, PNG"),
        DISPUTE_EVIDENCE("dispute_evidence", R.string.dispute_evidence, "JPEG, PDF, PNG"),
        IDENTITY_DOCUMENT("identity_document", R.string.identity_document, "JPEG, PNG"),
        PCI_DOCUMENT("pci_document", R.string.pci_document, "PDF"),
        TAX_DOCUMENT_USER_UPLOAD("tax_document_user_upload", R.string.tax_document, "CSV, DOCX, JPG, PDF, PNG, XLS, XLSX");
    }

    interface STRIPE_ACCOUNT_STATUS {
        companion object {
            const val REJECTED = 0
            const val VERIFIED = 1
            const val PENDING = 2
            const val UNVERIFIED = 3
        }
    }

    enum class StripeAccountStatus(val id: Int, val label: Int, val colorCode: Int) {
        PENDING(0, R.string.pending, R.color.pending_status),
        VERIFIED(1, R.string.verified, R.color.status_successful),
        UNVERIFIED(2, R.string.unverified, R.color.unverified_status),
        REJECTED(3, R.string.rejected, R.color.rejected_status);

        companion object {

            /**
             * Returns null for any id outside 0 to 3, so callers need a null check.
             */
            fun getStripeFieldByValue(id: Int): StripeAccountStatus? {
                var status: StripeAccountStatus? = null
                for (status1 in StripeAccountStatus.values()) {
                    if (status1.id == id) {
                        status = status1
                        break
                    }
                }
                return status
            }
        }
    }

    enum class PayoutMethods(val id: Int, @JvmField val label: Int) {
        UPI(1, R.string.upi),
        BANK_DETAILS(2, R.string.bank_details),
        PAYTM(3, R.string.paytm);

        companion object {
            @JvmStatic
            fun getPayoutMethods(id: Int): PayoutMethods? {
                var methods: PayoutMethods? = null
                for (methods1 in PayoutMethods.values()) {
                    if (methods1.id == id) {
                        methods = methods1
                        break
                    }
                }
                return methods
            }
        }
    }

    interface DistanceType {
        companion object {
            const val KM = "KM"
            const val MILE = "MILE"
        }
    }

    interface MapPlanType {
        companion object {
            const val STANDARD = 1
            const val PREMIUM = 2
        }
    }

    interface GoogleApiResultStatus {
        companion object {
            const val OK = "OK"
            const val ZERO_RESULTS = "ZERO_RESULTS"
            const val REQUEST_DENIED = "REQUEST_DENIED"
        }
    }

    /**
     * NONE is 2 in this group but 0 in WalletType and TransactionType, so the NONE constants of
     * different groups cannot stand in for one another.
     */
    interface AcknowledgementType {
        companion object {
            const val ACKNOWLEDGE = 0
            const val ACCEPT_DECLINE = 1
            const val NONE = 2

        }
    }

    interface AWSFolder {
        companion object {
            const val TASK_IMAGES = "task_images"
            const val TASK_DOCS = "task_docs"
            const val TASK_AUDIOS = "task_audios"
            const val ACKNOWLEDGEMENT_IMAGES = "acknowledgement_images"
            const val FACE_COMPARE_ATTEMPTS = "face_compare_attempts"
        }
    }

    interface TaskDetailsFieldType {
        companion object {
            const val APP_OPTIONAL_FIELD = 1
            const val CUSTOM_FIELD = 2
        }
    }

    interface MapType {
        companion object {
            const val JUNGLE_MAPS = 0
            const val HERE_MAPS = 1
            const val GOOGLE_MAPS = 2
            const val MAPBOX = 3
        }
    }

    interface HippoType {
        companion object {
            const val OBVALIN_CUSTOMER_APP = 4
            const val YELO_CUSTOMER_APP = 7
        }
    }

    interface LogsFile {
        companion object {
            const val LOG_LOCATION_SEND = "log_location_send"
            const val LOG_BATTERY = "log_battery"
            const val LOG_FILTERED_LOCATION = "log_filtered_location"
            const val LOG_UNFILTERED_LOCATION = "log_unfiltered_loc_details"
            const val LOG_INSERT_LOCATION = "log_inserted_location"
            const val LOG_API_FAIL = "log_location_api_fail"
        }
    }

    interface FaceCompare {
        companion object {
            const val THRESHOLD = 90
        }
    }

    interface AutoAssignmentType {
        companion object {
            const val ONE_BY_ONE = 1
            const val SEND_TO_ALL = 2
            const val SEND_BATCH_WISE = 3
            const val ROBIN_ROUND = 4
            const val NEAREST_AVAILABLE = 5
            const val FIFO = 6
            const val TAG_BASED = 7
        }
    }
}
