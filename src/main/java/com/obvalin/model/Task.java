/*
 * Holds one job record and derives its display text, map position and workflow state from raw
 * string and int fields. Status, type and vertical are kept as raw values and decoded again on
 * each call, so every status helper follows the latest setJob_status at once. Per-task switches
 * live in the app optional fields of fields and are found by label through getAppOptionalField.
 * These switches steer the next positive and negative status, the button visibility, and which
 * custom fields are editable or shown as required. The parcel constructor and writeToParcel share
 * one fixed field order, which must stay identical in both.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.RelatedTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.RelatedTaskType;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.model.verifybarcode.Datum;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.obvalin.appdata.Constants.TaskStatus.ACCEPTED;
import static com.obvalin.appdata.Constants.TaskStatus.ACKNOWLEDGED;
import static com.obvalin.appdata.Constants.TaskStatus.ARRIVED;
import static com.obvalin.appdata.Constants.TaskStatus.DECLINED;
import static com.obvalin.appdata.Constants.TaskStatus.NONE;
import static com.obvalin.appdata.Constants.TaskStatus.STARTED;
import static com.obvalin.appdata.Constants.TaskStatus.SUCCESSFUL;

/**
 * A mutable model. absorb overwrites it in place from another task, and equals compares only a
 * subset of its fields, so two tasks can be equal while their fares, histories or route data
 * differ.
 */
public class Task implements Parcelable {

    /**
     * Rebuilds a Task through the parcel constructor. newArray only allocates an empty array of
     * the requested size for the framework.
     */
    public static Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
    /**
     * Customer contact data. getPhoneNumber and getCustomer_email combine these with the pickup
     * phone and pickup email.
     */
    private String customer_email;
    private String customer_phone;
    private String customer_username;
    /**
     * The delivery address and datetime serve DELIVERY and every other non-pickup type, while the
     * job_pickup_* fields below serve PICK_UP tasks. getEndTime reads the delivery datetime and
     * getStartTime reads the pickup datetime for every type.
     */
    private String job_address;
    private String job_delivery_datetime;
    private String job_description;
    /**
     * Stored as a long but exposed as text by getJob_id, so an unset id reads as "0".
     */
    private long job_id;
    private String job_latitude;
    private String job_longitude;
    /**
     * The int flags in this class use 1 for true. Any other value, including the default 0, reads
     * as false in their has/is getters.
     */
    private int has_pickup;
    private String job_pickup_address;
    private String job_pickup_datetime;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_name;
    private String job_pickup_phone;
    /**
     * The raw status, converted to a TaskStatus through Utils.toInt on every getTaskStatus call;
     * it is never cached.
     */
    private String job_status;
    private String job_time;
    /**
     * The raw type, decoded by TaskType.getTaskByValue in getTaskType. That result chooses between
     * the pickup and delivery fields throughout the class.
     */
    private int job_type;
    private String session_id;
    private long delivery_job_id;
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private String has_field_input;
    private String payment_status;
    private String fare;
    private String total_distance_travelled;
    private String total_time;
    /**
     * The vertical as text. getVertical reads null as 0, and the taxi vertical changes the status
     * flow, the edit rules, the negative action and the type text.
     */
    private String vertical;
    private int related_job_count;
    private int related_job_type;
    private int is_routed;
    /**
     * One field backs getLinkedLineStatus, getLinkedStatus and setLinkedLineStatus.
     */
    private int linkedStatus;
    private ArrayList<AppointmentDetails> job_details_by_fleet;
    private ArrayList<Integer> related_job_indexes;
    private ArrayList<AcknowledgedImage> acknowledged_images;
    /**
     * Carries the custom fields and the app optional fields. When it is null, every optional-field
     * switch reads as absent and hasCustomFields is false.
     */
    private Fields fields;
    private ResponsiveList<TaskHistory> task_history;
    private boolean isAnimate;
    private boolean isPaymentDone;
    private String driver_job_total, customer_job_total;
    private float customer_rating = 0;
    private int created_by;
    private String order_id;
    private String task_status_text, task_status_color;
    /**
     * A value of 1 means the OTP is still unverified. isOtpNotVerified reads that value, and
     * setOtpVerified writes it.
     */
    private int is_otp_generated;
    private ArrayList<String> connectedTask;
    private String name;
    private String job_pickup_email;
    private int has_delivery;
    private String fleet_id;
    private String tags;
    private int auto_assignment;
    private int other_dates_job_count;
    private String barcode;
    private int isBarcodeVerified;
    private int routeNumber;
    private int isLastRouteTask;
    private int parentRouteNumber;
    private int isFilterEnabled;
    private String route_id;
    private int job_capacity;
    /**
     * The owner id, compared with the logged-in fleet's id in isMerchantTask and isAdminTask.
     */
    private String user_id;


    /**
     * Leaves every reference field null and every number at zero. Getters such as
     * getJob_description and getTask_history guard against this.
     */
    public Task() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them. Adding, removing or moving a
     * field in one method without the other shifts every later read onto the wrong value.
     */
    public Task(Parcel parcel) {
        customer_email = parcel.readString();
        customer_phone = parcel.readString();
        customer_username = parcel.readString();
        job_address = parcel.readString();
        job_delivery_datetime = parcel.readString();
        job_description = parcel.readString();
        job_id = parcel.readLong();
        job_latitude = parcel.readString();
        job_longitude = parcel.readString();
        has_pickup = parcel.readInt();
        job_pickup_address = parcel.readString();
        job_pickup_datetime = parcel.readString();
        job_pickup_latitude = parcel.readString();
        job_pickup_longitude = parcel.readString();
        job_pickup_name = parcel.readString();
        job_pickup_phone = parcel.readString();
        job_status = parcel.readString();
        job_time = parcel.readString();
        job_type = parcel.readInt();
        session_id = parcel.readString();
        delivery_job_id = parcel.readLong();
        pickup_job_id = parcel.readLong();
        pickup_delivery_relationship = parcel.readString();
        has_field_input = parcel.readString();
        payment_status = parcel.readString();
        fare = parcel.readString();
        total_distance_travelled = parcel.readString();
        total_time = parcel.readString();
        vertical = parcel.readString();
        related_job_count = parcel.readInt();
        related_job_type = parcel.readInt();
        is_routed = parcel.readInt();
        linkedStatus = parcel.readInt();
        // readTypedList fills an existing list, so each typed list is created right before it is
        // read.
        job_details_by_fleet = new ArrayList<>();
        parcel.readTypedList(job_details_by_fleet, AppointmentDetails.CREATOR);
        // Pairs with writeList. The Integer class loader resolves the boxed entries.
        related_job_indexes = parcel.readArrayList(Integer.class.getClassLoader());
        acknowledged_images = new ArrayList<>();
        parcel.readTypedList(acknowledged_images, AcknowledgedImage.CREATOR);
        fields = parcel.readParcelable(Fields.class.getClassLoader());
        // Rebuilt as a ResponsiveList so the restored field keeps the same list type it had before
        // parcelling.
        task_history = new ResponsiveList<>();
        parcel.readTypedList(task_history, TaskHistory.CREATOR);
        // Booleans travel as a single byte, with 1 for true, matching the writeByte calls in
        // writeToParcel.
        isAnimate = parcel.readByte() == 1;
        isPaymentDone = parcel.readByte() == 1;
        driver_job_total = parcel.readString();
        customer_job_total = parcel.readString();
        customer_rating = parcel.readFloat();
        created_by = parcel.readInt();
        order_id = parcel.readString();
        task_status_text = parcel.readString();
        task_status_color = parcel.readString();
        is_otp_generated = parcel.readInt();
        // Pairs with writeStringList in writeToParcel.
        connectedTask = parcel.createStringArrayList();
        name = parcel.readString();
        job_pickup_email = parcel.readString();
        has_delivery = parcel.readInt();
        fleet_id = parcel.readString();
        tags = parcel.readString();
        auto_assignment = parcel.readInt();
        other_dates_job_count = parcel.readInt();
        barcode = parcel.readString();
        isBarcodeVerified = parcel.readInt();
        routeNumber = parcel.readInt();
        isLastRouteTask = parcel.readInt();
        parentRouteNumber = parcel.readInt();
        isFilterEnabled = parcel.readInt();
        route_id = parcel.readString();
        job_capacity = parcel.readInt();
        user_id = parcel.readString();
    }

    @SuppressWarnings("unused")
    public String getDelivery_job_id() {
        // String concatenation turns the long id into text, so an unset id gives "0".
        return delivery_job_id + "";
    }

    @SuppressWarnings("unused")
    public String getOrder_id() {
        return order_id + "";
    }

    @SuppressWarnings("unused")
    public Integer getCreated_by() {
        return created_by;
    }

    public Fields getFields() {
        return fields;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "ConstantConditions"})
    public void absorb(Task task) {
        customer_email = task.customer_email;
        customer_phone = task.customer_phone;
        customer_username = task.customer_username;
        job_address = task.job_address;
        job_delivery_datetime = task.job_delivery_datetime;
        job_description = task.job_description;
        job_id = task.job_id;
        job_latitude = task.job_latitude;
        job_longitude = task.job_longitude;
        has_pickup = task.has_pickup;
        job_pickup_address = task.job_pickup_address;
        job_pickup_datetime = task.job_pickup_datetime;
        job_pickup_latitude = task.job_pickup_latitude;
        job_pickup_longitude = task.job_pickup_longitude;
        job_pickup_name = task.job_pickup_name;
        job_pickup_phone = task.job_pickup_phone;
        job_status = task.job_status;
        job_time = task.job_time;
        job_type = task.job_type;
        session_id = task.session_id;
        delivery_job_id = task.delivery_job_id;
        pickup_job_id = task.pickup_job_id;
        pickup_delivery_relationship = task.pickup_delivery_relationship;
        has_field_input = task.has_field_input;
        payment_status = task.payment_status;
        fare = task.fare;
        total_distance_travelled = task.total_distance_travelled;
        total_time = task.total_time;
        vertical = task.vertical;
        related_job_type = task.related_job_type;
        related_job_count = task.related_job_count;
        is_routed = task.is_routed;
        linkedStatus = task.linkedStatus;
        job_details_by_fleet = task.job_details_by_fleet;
        related_job_indexes = task.related_job_indexes;
        acknowledged_images = task.acknowledged_images;
        fields = task.fields;
        task_history = task.task_history;
        isAnimate = task.isAnimate;
        isPaymentDone = task.isPaymentDone;
        driver_job_total = task.driver_job_total;
        customer_job_total = task.customer_job_total;
        customer_rating = task.customer_rating;
        order_id = task.order_id;
        created_by = task.created_by;
        task_status_text = task.task_status_text;
        task_status_color = task.task_status_color;
        this.is_otp_generated = this.is_otp_generated;
        this.is_otp_generated = task.is_otp_generated;
        this.connectedTask = task.connectedTask;
        this.name = task.name;
        this.job_pickup_email = task.job_pickup_email;
        this.has_delivery = task.has_delivery;
        this.fleet_id = task.fleet_id;
        this.tags = task.tags;
        this.auto_assignment = task.auto_assignment;
        this.other_dates_job_count = task.other_dates_job_count;
        this.barcode = task.barcode;
        this.isBarcodeVerified = task.isBarcodeVerified;
        this.routeNumber = task.routeNumber;
        this.isLastRouteTask = task.isLastRouteTask;
        this.parentRouteNumber = task.parentRouteNumber;
        this.isFilterEnabled = task.isFilterEnabled;
        this.route_id = task.route_id;
        this.job_capacity = task.job_capacity;
        this.user_id = task.user_id;
    }

    public String getJob_description() {
        // Never returns null; an absent description becomes an empty string.
        if (job_description == null) {
            return "";
        }
        return job_description;
    }

    public String getJob_id() {
        return job_id + "";
    }

    @SuppressWarnings("unused")
    public String getJobStatus() {
        return job_status;
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    /**
     * Gson serializes every field by reflection, nested lists and fields included, and a new Gson
     * instance is created on each call.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public ResponsiveList<TaskHistory> getTask_history() {
        // When history is null, a fresh empty list is returned without being stored, so items
        // added to that list don't reach the task.
        if (task_history != null) {
            return task_history;
        }
        return new ResponsiveList<>();
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getTags() {
        return tags;
    }

    public int getAutoAssignment() {
        return auto_assignment;
    }

    public boolean isRoutedTask() {
        // Only the value 1 counts as routed.
        return is_routed == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(customer_email);
        dest.writeString(customer_phone);
        dest.writeString(customer_username);
        dest.writeString(job_address);
        dest.writeString(job_delivery_datetime);
        dest.writeString(job_description);
        dest.writeLong(job_id);
        dest.writeString(job_latitude);
        dest.writeString(job_longitude);
        dest.writeInt(has_pickup);
        dest.writeString(job_pickup_address);
        dest.writeString(job_pickup_datetime);
        dest.writeString(job_pickup_latitude);
        dest.writeString(job_pickup_longitude);
        dest.writeString(job_pickup_name);
        dest.writeString(job_pickup_phone);
        dest.writeString(job_status);
        dest.writeString(job_time);
        dest.writeInt(job_type);
        dest.writeString(session_id);
        dest.writeLong(delivery_job_id);
        dest.writeLong(pickup_job_id);
        dest.writeString(pickup_delivery_relationship);
        dest.writeString(has_field_input);
        dest.writeString(payment_status);
        dest.writeString(fare);
        dest.writeString(total_distance_travelled);
        dest.writeString(total_time);
        dest.writeString(vertical);
        dest.writeInt(related_job_count);
        dest.writeInt(related_job_type);
        dest.writeInt(is_routed);
        dest.writeInt(linkedStatus);
        dest.writeTypedList(job_details_by_fleet);
        dest.writeList(related_job_indexes);
        dest.writeTypedList(acknowledged_images);
        dest.writeParcelable(fields, flags);
        dest.writeTypedList(task_history);
        // Each boolean is written as a single byte, 1 or 0, which the constructor compares against
        // 1.
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isPaymentDone ? 1 : 0));
        dest.writeString(driver_job_total);
        dest.writeString(customer_job_total);
        dest.writeFloat(customer_rating);
        dest.writeInt(created_by);
        dest.writeString(order_id);
        dest.writeString(task_status_text);
        dest.writeString(task_status_color);
        dest.writeInt(is_otp_generated);
        dest.writeStringList(connectedTask);
        dest.writeString(name);
        dest.writeString(job_pickup_email);
        dest.writeInt(has_delivery);
        dest.writeString(fleet_id);
        dest.writeString(tags);
        dest.writeInt(auto_assignment);
        dest.writeInt(other_dates_job_count);
        dest.writeString(barcode);
        dest.writeInt(isBarcodeVerified);
        dest.writeInt(routeNumber);
        dest.writeInt(isLastRouteTask);
        dest.writeInt(parentRouteNumber);
        dest.writeInt(isFilterEnabled);
        dest.writeString(route_id);
        dest.writeInt(job_capacity);
        dest.writeString(user_id);
    }

    public void setJobDeliveryDatetime(String job_delivery_datetime) {
        this.job_delivery_datetime = job_delivery_datetime;
    }

    public void setJobPickupDatetime(String job_pickup_datetime) {
        this.job_pickup_datetime = job_pickup_datetime;
    }

    public boolean isBarcodeVerified() {
        return isBarcodeVerified == 1;
    }

    public void setBarcodeVerified(int barcodeVerified) {
        isBarcodeVerified = barcodeVerified;
    }

    public String getJobPickupDatetime() {
        return job_pickup_datetime;
    }

    @SuppressWarnings("unused")
    public String getJobDeliverDatetime() {
        return job_delivery_datetime;
    }

    /**
     * PICK_UP shows the pickup datetime and DELIVERY shows the delivery datetime, each formatted
     * on its own. MOBILE_WORKFORCE and APPOINTMENT return a range built from getStartTime, the
     * localized "to" text and getEndTime. Any other type keeps the empty text and reaches the
     * formatter with it.
     */
    public String getTimeOfTask(Context context) {
        String timeText = "";
        switch (getTaskType()) {
            case PICK_UP:
                timeText = job_pickup_datetime;
                break;
            case DELIVERY:
                timeText = job_delivery_datetime;
                break;
            case MOBILE_WORKFORCE:
                return getStartTime(context) + " " + Restring.getString(context, R.string.to_text) + " " + getEndTime(context);
            case APPOINTMENT:
                return getStartTime(context) + " " + Restring.getString(context, R.string.to_text) + " " + getEndTime(context);
        }
        String date_format_from = Dependencies.getTimeFormat(context);
        // When the context is RelatedTaskActivity, a fixed day-month-time pattern replaces the
        // configured time format.
        if (context instanceof RelatedTaskActivity) {
            date_format_from = "dd MMM, hh:mm aa";
        }
        // A missing datetime is given to Utils.assign together with "N/A" before parsing, and the
        // configured locale is passed along to the formatter.
        return DateUtils.getInstance().parseDateAs(Utils.assign(timeText, "N/A"), date_format_from, Dependencies.getLocale(context), context);
    }

    @SuppressWarnings("unused")
    public String getTimeOfTaskForSorting(Context context) {
        String timeText;
        if (getTaskType() == TaskType.DELIVERY) {
            timeText = job_delivery_datetime;
        } else {
            // case PICK_UP: case APPOINTMENT:
            timeText = job_pickup_datetime;
        }
        return DateUtils.getInstance().parseDateAs(Utils.assign(timeText, "N/A"), Dependencies.getDateAndTimeFormat(context), context);
    }

    /**
     * Takes the text before the first space of the chosen datetime, which is the date part, and
     * parses it with DateUtils. The chosen datetime must be non-null, because split is called on
     * it directly.
     */
    public Date getOnlyDateOfTask(Context context) {
        String[] arr;
        switch (getTaskType()) {
            case DELIVERY:
                arr = job_delivery_datetime.split(" ");
                return DateUtils.getInstance().getDate(arr[0], context);
            default:
                // case PICK_UP: case APPOINTMENT:
                arr = job_pickup_datetime.split(" ");
                return DateUtils.getInstance().getDate(arr[0], context);
        }
    }

    /**
     * Uses the same choice and split as getOnlyDateOfTask but returns the raw date text without
     * parsing it; a value with no space is returned whole.
     */
    public String getDateAsString() {
        String[] arr;
        switch (getTaskType()) {
            case DELIVERY:
                arr = job_delivery_datetime.split(" ");
                return arr[0];
            default:
                // case PICK_UP: case APPOINTMENT:
                arr = job_pickup_datetime.split(" ");
                return arr[0];
        }

    }

    /**
     * @param context {@link Context} for reading the time format
     * @return start time formatted with the configured time format
     */
    public String getStartTime(Context context) {
        // The start is always the pickup datetime, whatever the task type.
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_pickup_datetime, "N/A"), Dependencies.getTimeFormat(context), context);
    }

    /**
     * Uses the same source as getStartTime but formats with the date-and-time format.
     */
    public String getStartDateTime(Context context) {
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_pickup_datetime, "N/A"), Dependencies.getDateAndTimeFormat(context), context);
    }

    /**
     * @param context {@link Context} for reading the time format
     * @return end time formatted with the configured time format
     */
    public String getEndTime(Context context) {
        // The end is always the delivery datetime, whatever the task type.
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_delivery_datetime, "N/A"), Dependencies.getTimeFormat(context), context);
    }

    /**
     * Uses the same source as getEndTime but formats with the date-and-time format.
     */
    public String getEndDateTime(Context context) {
        return DateUtils.getInstance().parseDateAs(Utils.assign(job_delivery_datetime, "N/A"), Dependencies.getDateAndTimeFormat(context), context);
    }

    /**
     * @return {@link TaskType} to identify the type
     */
    public TaskType getTaskType() {
        return TaskType.getTaskByValue(job_type);
    }

    /**
     * @return JOB_TYPE
     */
    public int getJobType() {
        return job_type;
    }

    public String getJobAddress() {
        // PICK_UP tasks report the pickup address; every other type reports the job address.
        if (getTaskType() == TaskType.PICK_UP) {
            return Utils.assign(job_pickup_address);
        } else {
            return Utils.assign(job_address);
        }
    }

    public String getCustomerName() {
        // PICK_UP tasks pass the pickup name to Utils.assign, and other types pass the customer
        // username; both pass the name field as the second argument.
        String name;
        if (getTaskType() == TaskType.PICK_UP) {
            name = Utils.assign(job_pickup_name, this.name);
        } else {
            name = Utils.assign(customer_username, this.name);
        }
        return name;
    }

    public boolean isCompleted() {
        // Five statuses count as finished. For those statuses isShowRequired returns false, and
        // outside view-mandatory mode isEditable(CustomField, boolean) returns false as well.
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.SUCCESSFUL ||
                status == TaskStatus.FAILED ||
                status == TaskStatus.PARTIAL ||
                status == TaskStatus.DECLINED ||
                status == TaskStatus.CANCELED;
    }

    /**
     * @return true when the task can be edited in its current status
     * @see #isInProgress()
     */
    public boolean isEditable() {
        TaskStatus status = getTaskStatus();
        // Taxi tasks are editable only while STARTED. Other tasks are editable while ARRIVED, or
        // while STARTED when no arrive step exists, so with the arrived option on, STARTED alone
        // is not enough.
        return isTaxiTask() ? status == STARTED : (status == STARTED && !hasArriveOption()) || status == ARRIVED;
    }

    /**
     * @param customField         {@link CustomField}
     * @param isViewTaskMandatory when true, nothing is shown as required
     * @return true to show required
     */
    public boolean isShowRequired(CustomField customField, boolean isViewTaskMandatory) {
        // Starts false, so a field shows as required only when every outer check passes and the
        // check for its type finds it unfilled.
        boolean isFieldShow = false;
        // Fields are never marked required in view-mandatory mode, on finished tasks, when they
        // are optional, or when they are read-only.
        if (!isViewTaskMandatory && !isCompleted() && customField.isMandatory() && !customField.isReadOnly()) {
            boolean isValidNext;
            // Before-start fields count while the next positive action is STARTED. Other fields
            // count at the STARTED or ARRIVED stage, using the non-taxi rule from isEditable()
            // even for taxi tasks.
            if (customField.isBeforeStart()) {
                isValidNext = isNextStatusIsStart();
            } else {
                TaskStatus status = getTaskStatus();
                isValidNext = (status == STARTED && !hasArriveOption()) || status == ARRIVED;
            }
            if (isValidNext) {
                String data = "";
                switch (customField.getData_type()) {
                    // Media fields count as empty when Utils.assign yields empty text or the
                    // literal empty JSON array "[]".
                    case "Image":
                    case "Document":
                    case "DocumentWithExpiry":
                        data = Utils.assign(customField.getFleet_data(), customField.getData());
                        isFieldShow = Utils.isEmpty(data) || data.equalsIgnoreCase("[]");
                        break;
                    case "Checkbox":
                    // A checkbox counts as filled only when its fleet data equals "true", ignoring
                    // case; "false", empty or null data leave it unfilled, so it is shown.
                    case "Conditional-Checkbox": {
                        data = "";
                        if (Utils.hasData(customField.getFleet_data())) {
                            if (customField.getFleet_data().equalsIgnoreCase("true")) {
                                data = customField.getFleet_data();
                            }
                        }
                        isFieldShow = Utils.isEmpty(data);
                        break;
                    }
                    case "BarcodeVerification": {
                        // Parses the fleet data when it is present and otherwise the default data.
                        // Invalid JSON leaves the list empty.
                        ArrayList<Datum> dataList = new ArrayList<>();
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<Datum>>() {
                        }.getType();
                        if (!Utils.isEmpty(customField.getFleet_data())) {
                            if (Utils.isJSONValid(customField.getFleet_data())) {
                                dataList = gson.fromJson(customField.getFleet_data(), type);
                            }
                        } else {
                            if (!Utils.isEmpty(customField.getData())) {
                                if (Utils.isJSONValid(customField.getData())) {
                                    dataList = gson.fromJson(customField.getData(), type);
                                }
                            }
                        }
                        // First computes whether every item is verified, then inverts that result.
                        // An empty list counts as all verified, so the field isn't shown. Items
                        // with isVerified 1 and 0 give false on the second item, which inverts to
                        // true, so the field is shown.
                        isFieldShow = true;
                        for (Datum datum : dataList) {
                            if (datum.getIsVerified() == 0) {
                                isFieldShow = false;
                                break;
                            }
                        }
                        isFieldShow = !isFieldShow;
                        break;
                    }
                    case "Table": {
                        // The flag starts as "table complete", the loop clears it at the first
                        // unfilled cell, and the inversion at the end turns completeness into
                        // "show required".
                        isFieldShow = true;
                        TableData tableData;
                        try {
                            if (!Utils.isEmpty(customField.getFleet_data())) {
                                tableData = new Gson().fromJson(customField.getFleet_data(), TableData.class);
                            } else {
                                tableData = new Gson().fromJson(customField.getData(), TableData.class);
                            }
                            // index is the column of the current head, so each head checks the
                            // cell at that same position in every body row.
                            int index = 0;
                            outerLoop:
                            for (Head head : tableData.getHead()) {
                                boolean isMandatory = head.isMandatory() && head.isEditable();
                                for (List<Body> rowDataList : tableData.getBody()) {
                                    // App-side status columns, with app_side 1 and type "status",
                                    // need a value other than "0" or empty in every row. Other
                                    // columns need a non-empty value only when the head is both
                                    // mandatory and editable. For example, with two heads where
                                    // only the second is mandatory and one row whose second cell
                                    // is empty, index reaches 1, the empty cell is found, and the
                                    // field is shown.
                                    if (head.getApp_side() == Utils.toInt("1") && head.getType().equalsIgnoreCase("status")) {
                                        if (rowDataList.get(index).getVal("").equalsIgnoreCase("0") ||
                                                rowDataList.get(index).getVal("").equalsIgnoreCase("")) {
                                            isFieldShow = false; // if did not fill, then do show
                                            break outerLoop;
                                        }
                                    } else if (isMandatory && rowDataList.get(index).getVal("").isEmpty()) {
                                        isFieldShow = false; // if did not fill, then do show
                                        break outerLoop;
                                    }
                                }
                                index = index + 1;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // isFieldShow holds whether the table is complete here
                        isFieldShow = !isFieldShow;
                        break;
                    }
                    case "Dropdown":
                    case "Conditional-Dropdown": {
                        // Dropdowns look only at the fleet data and ignore the default data.
                        data = Utils.assign(customField.getFleet_data());
                        isFieldShow = Utils.isEmpty(data);
                        break;
                    }
                    case "Checklist": {
                        // The field is shown unless at least one item is checked. The loop stops
                        // at the first checked item, so isChecked keeps true.
                        boolean isChecked = false;
                        try {
                            ArrayList<CustomFieldCheckListItem> arrListCheckList;
                            if (!Utils.isEmpty(customField.getFleet_data())) {
                                arrListCheckList = new Gson().fromJson(customField.getFleet_data(),
                                        new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                                        }.getType());
                            } else {
                                arrListCheckList = new Gson().fromJson(customField.getData() != null ? customField.getData() : "",
                                        new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                                        }.getType());
                            }
                            for (CustomFieldCheckListItem item : arrListCheckList) {
                                isChecked = item.getCheck();
                                if (isChecked) {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isFieldShow = !isChecked;
                        break;
                    }
                    default: {
                        // Every other data type is unfilled when Utils.assign over the fleet data
                        // and the default data yields empty text.
                        data = Utils.assign(customField.getFleet_data(), customField.getData());
                        isFieldShow = Utils.isEmpty(data);
                    }
                }

            }
        }
        return isFieldShow;
    }

    /**
     * @param customField {@link CustomField}
     * @return true to enable field edit
     */
    public boolean isEditable(CustomField customField, boolean isViewTaskMandatory) {
        // Starts editable; only the branches below turn editing off.
        boolean isEditable = true;
        if (isViewTaskMandatory) {
            // In view-mandatory mode the nine listed types are locked, and every other type, text
            // for example, stays editable whatever the status.
            switch (customField.getData_type()) {
                case "BarcodeVerification":
                case "Signature":
                case "Conditional-Dropdown":
                case "Audio":
                case "Image":
                case "Table":
                case "Document":
                case "Conditional-Checkbox":
                case "DocumentWithExpiry":
                    isEditable = false;
                    break;

            }
        } else {
            if (!isCompleted()) {

                boolean isValidNext;
                // Uses the same stage test as isShowRequired, so a field is editable exactly at
                // the stage where it can be shown as required.
                if (customField.isBeforeStart()) {
                    isValidNext = isNextStatusIsStart();
                } else {
                    TaskStatus status = getTaskStatus();
                    isValidNext = (status == STARTED && !hasArriveOption()) || status == ARRIVED;
                }
                // Signature fields stay editable at that stage even when read-only; other
                // read-only fields never do.
                isEditable = isValidNext && (!customField.isReadOnly() || customField.getData_type().equalsIgnoreCase("Signature"));

            } else {
                isEditable = false;
            }

        }
        return isEditable;
    }

    public boolean isNextStatusIsStart() {
        // True when the positive action would move the task to STARTED. For example, a non-taxi
        // task in ACCEPTED or ACKNOWLEDGED, or an ASSIGNED non-taxi task whose accept value is 2.
        TaskStatus nextPositiveStatus = getNextPositiveStatus();
        return nextPositiveStatus == STARTED;
    }

    /**
     * @return true while the task is accepted, started, arrived or acknowledged
     */
    @SuppressWarnings("unused")
    public boolean isInProgress() {
        TaskStatus status = getTaskStatus();
        return status == ACCEPTED || status == STARTED || status == ARRIVED || status == ACKNOWLEDGED;
    }

    public boolean isSuccessful() {
        return getTaskStatus() == TaskStatus.SUCCESSFUL;
    }

    @SuppressWarnings("unused")
    public boolean isAssigned() {
        return getTaskStatus() == TaskStatus.ASSIGNED;
    }

    public TaskStatus getTaskStatus() {
        return Constants.TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    public int getTaskStatusDescription() {
        // ACCEPTED is shown with the ACKNOWLEDGED text unless the accept option's value is 1. The
        // result is the passive string resource of the chosen status.
        TaskStatus status = getTaskStatus();
        if (status == ACCEPTED) {
            if (!isDecline()) {
                status = ACKNOWLEDGED;
            }
        }
        return status.passiveResourceId;
    }

    public int getAcceptOptionalFieldValue() {
        // Returns 0 when the accept field is absent, so a task without it behaves like accept
        // value 0.
        int value = 0;
        AppOptionalField optionalField = getAppOptionalField("accept");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue());
        }
        return value;
    }

    /**
     * @return {@link TaskStatus} the task moves to on the positive action
     */
    public TaskStatus getNextPositiveStatus() {
        TaskStatus taskStatus;
        // In the taxi flow ARRIVED comes before STARTED, STARTED leads to SUCCESSFUL, and
        // ACKNOWLEDGED has no next step, so it yields NONE.
        if (isTaxiTask()) {
            switch (getTaskStatus()) {
                case ASSIGNED:
                    // Accept value 0 gives ACKNOWLEDGED and 1 gives ACCEPTED. Any other value
                    // skips acceptance: with value 2, a taxi task goes straight to ARRIVED and a
                    // non-taxi task to STARTED.
                    switch (getAcceptOptionalFieldValue()) {
                        case 0:
                            taskStatus = ACKNOWLEDGED;
                            break;
                        case 1:
                            taskStatus = ACCEPTED;
                            break;
                        default:
                            taskStatus = ARRIVED;
                    }
                    break;
                case ACCEPTED:
                    taskStatus = ARRIVED;
                    break;
                case STARTED:
                    taskStatus = SUCCESSFUL;
                    break;
                case ARRIVED:
                    taskStatus = STARTED;
                    break;
                default:
                    taskStatus = NONE;
            }
        } else {
            // In the non-taxi flow, ACCEPTED or ACKNOWLEDGED leads to STARTED, then to ARRIVED
            // only when the arrived option is on, then to SUCCESSFUL. Every status outside the
            // switch yields NONE.
            switch (getTaskStatus()) {
                case ASSIGNED:
                    switch (getAcceptOptionalFieldValue()) {
                        case 0:
                            taskStatus = ACKNOWLEDGED;
                            break;
                        case 1:
                            taskStatus = ACCEPTED;
                            break;
                        default:
                            taskStatus = STARTED;
                    }
                    break;
                case ACCEPTED:
                case ACKNOWLEDGED:
                    taskStatus = STARTED;
                    break;
                case STARTED:
                    if (hasArriveOption()) {
                        taskStatus = ARRIVED;
                    } else {
                        taskStatus = SUCCESSFUL;
                    }
                    break;
                case ARRIVED:
                    taskStatus = SUCCESSFUL;
                    break;
                default:
                    taskStatus = NONE;
            }
        }
        return taskStatus;
    }

    public TaskStatus getNextNegativeStatus() {
        // Starts at NONE, so combinations without a negative action leave none;
        // isNegativeButtonEnable relies on this. ASSIGNED with accept value 0 is one such
        // combination.
        TaskStatus taskStatus = TaskStatus.NONE;
        switch (getTaskStatus()) {
            case ASSIGNED:
                // Accept value 1 allows declining, and value 2 allows cancelling unless cancel_btn
                // is 1. Value 0 and every other value give NONE.
                switch (getAcceptOptionalFieldValue()) {
                    case 1:
                        taskStatus = DECLINED;
                        break;
                    case 2:
                        if (!isHideCancelOption()) {
                            taskStatus = TaskStatus.CANCELED;
                        }
                        break;
                }
                break;
            case ACCEPTED:
                if (!isHideCancelOption()) {
                    taskStatus = TaskStatus.CANCELED;
                }
                break;
            case ARRIVED:
                // At ARRIVED a taxi task can still be cancelled, while other tasks can only fail;
                // each outcome respects its hide flag.
                if (isTaxiTask()) {
                    if (!isHideCancelOption()) {
                        taskStatus = TaskStatus.CANCELED;
                    }
                } else {
                    if (!isHideFailedOption()) {
                        taskStatus = TaskStatus.FAILED;
                    }
                }
                break;
            case STARTED:
                // A started taxi task can only fail. For other tasks the arrived option decides:
                // value 1 makes the action cancel, anything else makes it fail. If the matching
                // hide flag is 1, the result stays NONE.
                if (getVertical() == Constants.Vertical.TAXI) {
                    if (!isHideFailedOption()) {
                        taskStatus = TaskStatus.FAILED;
                    }
                } else {
                    int value = 0;
                    AppOptionalField optionalField = getAppOptionalField("arrived");
                    if (optionalField != null) {
                        value = Utils.toInt(optionalField.getValue());
                    }

                    if (value == 1) {
                        if (!isHideCancelOption()) {
                            taskStatus = TaskStatus.CANCELED;
                        }
                    } else {
                        if (!isHideFailedOption()) {
                            taskStatus = TaskStatus.FAILED;
                        }
                    }
                }
                break;
            default:
                taskStatus = NONE;
        }
        return taskStatus;
    }

    public boolean isTaxiTask() {
        // Taxi is decided by the vertical alone, not by the task type.
        return getVertical() == Constants.Vertical.TAXI;
    }

    public boolean isDeliveryDisable() {
        // True only when is_delivery_disabled exists with value 1.
        boolean value = false;
        AppOptionalField optionalField = getAppOptionalField("is_delivery_disabled");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue()) == 1;
        }
        return value;
    }

    public int getSuccessFulRadius() {
        // Returns 0 when successful_radius is absent.
        int value = 0;
        AppOptionalField optionalField = getAppOptionalField("successful_radius");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue());
        }
        return value;
    }

    public String getPhoneNumber() {
        String phone;
        // PICK_UP tasks pass both the pickup phone and the customer phone to Utils.assign; other
        // types pass only the customer phone.
        if (getTaskType() == TaskType.PICK_UP) {
            phone = Utils.assign(job_pickup_phone, customer_phone);
        } else {
            phone = Utils.assign(customer_phone);
        }
        return phone;
    }

    /**
     * @return location of the task, or null when both coordinates are zero
     */
    public LatLng getLatLng() {
        String latitude, longitude;
        // PICK_UP tasks read the pickup coordinates and every other type reads the job
        // coordinates, the same split that setLatLng uses.
        switch (getTaskType()) {
            case PICK_UP:
                latitude = job_pickup_latitude;
                longitude = job_pickup_longitude;
                break;
            default:
                latitude = job_latitude;
                longitude = job_longitude;
        }

        double lat = Utils.toDouble(latitude);
        double lng = Utils.toDouble(longitude);
        // Exactly (0, 0) is treated as having no location, so a task placed at that point also
        // returns null.
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    public void setLatLng(LatLng latLng) {
        // latLng must be non-null. The text form of each double is stored in the pair of fields
        // that getLatLng reads for this task type.
        String latitude = String.valueOf(latLng.latitude);
        String longitude = String.valueOf(latLng.longitude);
        if (getTaskType() == TaskType.PICK_UP) {
            job_pickup_latitude = latitude;
            job_pickup_longitude = longitude;
        } else {
            job_latitude = latitude;
            job_longitude = longitude;
        }
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj == null) {
            return isEqual;
        }
        if (obj instanceof Task) {

            Task task = (Task) obj;
            // Only these fields take part, each string passed through Utils.assign first: the
            // customer and address fields, both datetimes, both coordinate pairs, the pickup
            // contact, job_status, job_time, job_id and has_pickup. Two tasks that differ only in
            // fare, history or route data are equal.
            if (Utils.assign(customer_email).equals(Utils.assign(task.customer_email)) &&
                    Utils.assign(customer_phone).equals(Utils.assign(task.customer_phone)) &&
                    Utils.assign(customer_username).equals(Utils.assign(task.customer_username)) &&
                    Utils.assign(job_address).equals(Utils.assign(task.job_address)) &&
                    Utils.assign(job_delivery_datetime).equals(Utils.assign(task.job_delivery_datetime)) &&
                    Utils.assign(job_description).equals(Utils.assign(task.job_description)) &&
                    Utils.assign(job_id + "").equals(Utils.assign(task.job_id + "")) &&
                    Utils.assign(job_latitude).equals(Utils.assign(task.job_latitude)) &&
                    Utils.assign(job_longitude).equals(Utils.assign(task.job_longitude)) &&
                    has_pickup == task.has_pickup &&
                    Utils.assign(job_pickup_address).equals(Utils.assign(task.job_pickup_address)) &&
                    Utils.assign(job_pickup_datetime).equals(Utils.assign(task.job_pickup_datetime)) &&
                    Utils.assign(job_pickup_latitude).equals(Utils.assign(task.job_pickup_latitude)) &&
                    Utils.assign(job_pickup_longitude).equals(Utils.assign(task.job_pickup_longitude)) &&
                    Utils.assign(job_pickup_name).equals(Utils.assign(task.job_pickup_name)) &&
                    Utils.assign(job_pickup_phone).equals(Utils.assign(task.job_pickup_phone)) &&
                    Utils.assign(job_status).equals(Utils.assign(task.job_status)) &&
                    Utils.assign(job_time).equals(Utils.assign(task.job_time)) &&
                    Utils.assign(String.valueOf(job_id)).equals(Utils.assign(String.valueOf(task.job_id)))) {
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * @param context {@link Context}
     * @return the text of the {@link TaskType}, or the taxi text for taxi tasks
     */
    public String getTaskTypeText(Context context) {
        return Restring.getString(context, getVertical() == Constants.Vertical.TAXI ? R.string.taxi : getTaskType().resourceId);
    }

    /**
     * @return the icon for showing selected {@link Marker} on map
     */
    public int getSelectedMarkerIcon() {
        return getTaskStatus().selectedMarkerResourceId;
    }

    /**
     * @return the icon for map {@link Marker}
     */
    public int getMarkerIcon() {
        return getTaskStatus().markerResourceId;
    }

    public boolean isDecline() {
        // Reports whether the accept option's value is 1, which getNextNegativeStatus maps to
        // DECLINED for ASSIGNED tasks and getTaskStatusDescription uses to keep the ACCEPTED text.
        AppOptionalField optionalField = getAppOptionalField("accept");
        return optionalField != null && Utils.toInt(optionalField.getValue()) == 1;
    }

    public boolean isHideFailedOption() {
        // A failed_btn value of 1 hides the fail action; when the field is absent, the action
        // stays available.
        AppOptionalField failedOptionalField = getAppOptionalField("failed_btn");
        return failedOptionalField != null && Utils.toInt(failedOptionalField.getValue()) == 1;
    }

    public boolean isHideCancelOption() {
        // A cancel_btn value of 1 hides the cancel action; when the field is absent, the action
        // stays available.
        AppOptionalField cancelOptionalField = getAppOptionalField("cancel_btn");
        return cancelOptionalField != null && Utils.toInt(cancelOptionalField.getValue()) == 1;
    }

    public boolean hasReferenceImages() {
        // Requires fields, its reference image list, and at least one entry in that list.
        return fields != null && fields.getRef_images() != null && !fields.getRef_images().isEmpty();
    }

    /**
     * @return true when the "notes" optional field is enabled
     */
    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    /**
     * @return true when the "barcode" optional field is enabled
     */
    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    /**
     * @return true when the "images" optional field is enabled
     */
    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    /**
     * @return true when the "signature" optional field is enabled
     */
    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    public boolean hasImagesCaption() {
        // Uses the same value-1 check as the other has* helpers, for the images_caption label.
        return hasAppOptionalField("images_caption");
    }

    /**
     * @param label check if {@link AppOptionalField} exist and enabled
     * @return true means the parameter is present
     */
    public boolean hasAppOptionalField(String label) {
        boolean toShow = false;
        AppOptionalField optionalField = getAppOptionalField(label);
        if (optionalField != null) {
            // A field that exists with any value other than 1 counts as disabled, just as an
            // absent field does.
            toShow = Utils.toInt(optionalField.getValue()) == 1;
        }
        return toShow;
    }

    public AppOptionalField getAppOptionalField(String label) {
        // Linear search that returns the first field whose label matches exactly,
        // case-sensitively. It returns null when the label, fields or the optional field list is
        // null, or when no label matches.
        AppOptionalField optionalField = null;
        if (label != null && fields != null) {
            ArrayList<AppOptionalField> app_optional_fields = fields.getApp_optional_fields();
            if (app_optional_fields == null) {
                return null;
            }
            for (AppOptionalField field : app_optional_fields) {
                if (field.getLabel().equals(label)) {
                    optionalField = field;
                    break;
                }
            }
        }
        return optionalField;
    }

    /**
     * @return true if custom fields are present
     */
    public boolean hasCustomFields() {
        if (fields == null) {
            return false;
        }
        ArrayList<CustomField> custom_field = fields.getCustom_field();
        // A present but empty list counts as having no custom fields.
        return custom_field != null && !custom_field.isEmpty();
    }

    public boolean hasDelivery() {
        return has_delivery == 1;
    }

    public boolean hasPickup() {
        return has_pickup == 1;
    }

    @SuppressWarnings("unused")
    public String getPickupJobId() {
        // Converts the long id to text, so an unset id gives "0".
        return Utils.assign(pickup_job_id + "");
    }

    public boolean hasArriveOption() {
        // Value 1 turns on the arrive step. For non-taxi tasks this inserts ARRIVED between
        // STARTED and SUCCESSFUL, makes the started negative action cancel instead of fail, and
        // moves the editable stage to ARRIVED.
        int value = 0;
        AppOptionalField optionalField = getAppOptionalField("arrived");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue());
        }
        return value == 1;
    }

    public boolean hasSliders() {
        // True only when the slider field exists with value 1.
        int value = 0;
        AppOptionalField optionalField = getAppOptionalField("slider");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue());
        }
        return value == 1;
    }

    public boolean hasMasking() {
        int value = 0;
        AppOptionalField optionalField = getAppOptionalField("masking");
        if (optionalField != null) {
            value = Utils.toInt(optionalField.getValue());
        }
        // Masking needs the masking field at 1 and isAdminTask, so a merchant login viewing a task
        // with its own user_id never gets masking.
        return value == 1 && isAdminTask();
    }

    public double getDistance() {
        // Parses the distance text as a double; null or unparseable text gives 0.
        try {
            return total_distance_travelled == null ? 0 : Double.parseDouble(total_distance_travelled);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public long getRideTimeTillArrived() {
        try {
            // Scales total_time by 1000 and truncates, so "2.5" becomes 2500. Null or unparseable
            // text gives 0.
            return total_time == null ? 0 : (long) (Double.parseDouble(total_time) * 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    /**
     * @return the vertical, 1 for taxi, 0 when not set
     */
    public int getVertical() {
        return vertical == null ? 0 : Utils.toInt(vertical);
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    public int getLinkedLineStatus() {
        return linkedStatus;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    @SuppressWarnings("unused")
    public String getPickupDeliveryRelationship() {
        return pickup_delivery_relationship;
    }

    public int getRelated_job_type() {
        return related_job_type;
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    /**
     * @return the {@link RelatedTaskType} text resource of the task
     */
    public int getRelatedTaskText() {
        // Maps related_job_type through RelatedTaskType to its string resource.
        return RelatedTaskType.getRelatedTaskType(related_job_type).resourceId;
    }

    public boolean isNegativeButtonEnable() {
        // Enabled whenever getNextNegativeStatus finds an action, so the accept option, the
        // arrived option and both hide flags also control this button.
        return getNextNegativeStatus() != TaskStatus.NONE;
    }

    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driver_job_total) {
        this.driver_job_total = driver_job_total;
    }

    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    public Float getCustomer_rating() {
        // Boxes the stored float, which defaults to 0, so the result is never null.
        return customer_rating;
    }

    public void setCustomerRating(Float customerRating) {
        // A null argument throws on unboxing, because the field is a primitive float.
        this.customer_rating = customerRating;
    }

    public boolean isRatingAndCommentEnable() {
        // The task flag must be 1 and the fleet-wide setting must be on; a missing fleet info
        // turns rating off.
        return fields != null && fields.get_is_rating_comment_enabled() == 1 && AppManager.getInstance().getFleetInfo() != null && AppManager.getInstance().getFleetInfo().isRatingAndCommentEnable();
    }

    public boolean hasInvoice(Context context) {
        // Requires the invoicing module to be enabled for the context, plus an extras object that
        // reports an invoice.
        return AppManager.getInstance().isInVoicingModuleEnabled(context) && fields != null && fields.hasExtras() && fields.getExtras().hasInvoice();
    }

    /**
     * @return value of the "auto_arrival_distance" optional field, -1 when it is absent
     */
    public int getAutoArrivalDistance() {
        AppOptionalField optionalField = getAppOptionalField("auto_arrival_distance");
        // The -1 default lets callers tell an absent field from one set to 0.
        if (optionalField != null) {
            return Utils.toInt(optionalField.getValue());
        }
        return -1;
    }

    public void setOtpVerified(int is_otp_generated) {
        // Writes the same field that isOtpNotVerified reads; passing 1 makes it report unverified.
        this.is_otp_generated = is_otp_generated;
    }

    public boolean isOtpNotVerified() {
        return is_otp_generated == 1;
    }

    @SuppressWarnings("unused")
    public String getCustomer_email() {
        // Passes the pickup email first and the customer email second to Utils.assign, for every
        // task type.
        return Utils.assign(job_pickup_email, customer_email);
    }

    public int getMoreTaskCount() {
        return other_dates_job_count;
    }

    public String getBarcode() {
        return barcode;
    }

    public ArrayList<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public void setRelated_job_indexes(ArrayList<Integer> related_job_indexes) {
        this.related_job_indexes = related_job_indexes;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public boolean getIsLastRouteTask() {
        // The route flags read as true only for the value 1, as with the other int flags.
        return isLastRouteTask == 1;
    }

    public void setIsLastRouteTask(int isLastRouteTask) {
        this.isLastRouteTask = isLastRouteTask;
    }

    public int getParentRouteNumber() {
        return parentRouteNumber;
    }

    public void setParentRouteNumber(int parentRouteNumber) {
        this.parentRouteNumber = parentRouteNumber;
    }

    public boolean getIsFilterEnabled() {
        return isFilterEnabled == 1;
    }

    public void setIsFilterEnabled(int isFilterEnabled) {
        this.isFilterEnabled = isFilterEnabled;
    }

    public String getRoute_id() {
        return route_id;
    }

    @SuppressWarnings("unused")
    public String getJob_capacity() {
        return job_capacity + "";
    }

    public String getUser_id() {
        return user_id;
    }

    @SuppressWarnings("unused")
    public boolean isMerchantTask() {
        boolean toReturn;
        try {
            String loginId = AppManager.getInstance().getFleetInfo().getUserIdInString();
            if (AppManager.getInstance().getFleetInfo().isMerchant()) {
                toReturn = loginId.equalsIgnoreCase(getUser_id());
            } else {
                toReturn = !loginId.equalsIgnoreCase(getUser_id());
            }
        } catch (Exception e) {
            e.printStackTrace();
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * @return opposite of {@link #isMerchantTask()}
     */
    public boolean isAdminTask() {
        boolean toReturn;
        try {
            String loginId = AppManager.getInstance().getFleetInfo().getUserIdInString();
            if (AppManager.getInstance().getFleetInfo().isMerchant()) {
                toReturn = !loginId.equalsIgnoreCase(getUser_id());
            } else {
                toReturn = loginId.equalsIgnoreCase(getUser_id());
            }
        } catch (Exception e) {
            e.printStackTrace();
            toReturn = true;
        }
        return toReturn;
    }

    public boolean isPoolingEnabled() {
        // Every condition must hold: fields and its auto-assign settings exist, the broadcast type
        // is 4, shortest-time mode is on, and its pool flag is set.
        return getFields() != null && getFields().getAutoAssign() != null && getFields().getAutoAssign().getBroadcastType() == 4 && getFields().getAutoAssign().isShortestTime() && getFields().getAutoAssign().is_shortest_time_pool_enabled();
    }
}
