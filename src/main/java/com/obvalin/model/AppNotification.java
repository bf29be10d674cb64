/*
 * Holds one task notification shown to the driver, keeping most values as strings and parsing them
 * to numbers or enums in the getters. The same object moves three ways. Through a Parcel, the
 * constructor and writeToParcel must read and write fields in the same order. Through shared
 * preferences, saveToSharedPreferences, fromSharedPreferences and resetNotification share key
 * names and the obvalin_notification_available flag. It can also be saved to the notification
 * database. The parsed job type decides whether start or end fields feed the address, time, date
 * and validity values, and accept_button decides the action labels and next statuses.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.HomeActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.database.NotificationOperations;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppNotification implements Parcelable {
    public final static Creator<AppNotification> CREATOR = new Creator<AppNotification>() {
        public AppNotification createFromParcel(Parcel source) {
            return new AppNotification(source);
        }

        public AppNotification[] newArray(int size) {
            return new AppNotification[size];
        }
    };
    private static final String TAG = AppNotification.class.getSimpleName();
    /**
     * Shared instance from DateUtils.getInstance(), used by the time and date formatters below.
     */
    private DateUtils dateUtils = DateUtils.getInstance();
    /**
     * Holds the numeric task type value as text; getJob_type maps it to a Constants.TaskType.
     */
    private String job_type;
    private String start_time;
    /**
     * Numeric values such as this one are kept as text and parsed by their getters through Utils,
     * while fromSharedPreferences fills them by prefixing stored numbers with an empty string.
     */
    private String flag;
    private int job_id = 0;
    private String start_address = "";
    /**
     * Decides the action buttons: 1 and 2 select specific positive and negative labels and
     * statuses, and any other value selects the fallbacks.
     */
    private String accept_button;
    private String end_time;
    private String end_address = "";
    private String message;
    private String cust_name;
    private String pick_name;
    private String arrived_at;
    private String is_available;
    private String timer;
    // Created time stamp of the notification
    private String d;
    private boolean isAnimate;
    private boolean isTimerRunning;
    // Additional fields of the notification
    private String m;
    private String battery_usage;
    private String vertical;
    /**
     * Starts as an empty list, but the Parcel constructor replaces it with whatever
     * createTypedArrayList reads.
     */
    private List<NewTask> jobs = new ArrayList<>();
    private int registration_status;
    private String admin_action_message;
    private String name;
    private int[] job_ids;
    public AppNotification() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: d sits after pick_name in both,
     * and the two booleans travel as single bytes where nonzero means true. A new field must be
     * added at the same position in both methods.
     */
    protected AppNotification(Parcel in) {
        job_type = in.readString();
        start_time = in.readString();
        flag = in.readString();
        job_id = in.readInt();
        start_address = in.readString();
        accept_button = in.readString();
        end_time = in.readString();
        end_address = in.readString();
        message = in.readString();
        cust_name = in.readString();
        pick_name = in.readString();
        d = in.readString();
        arrived_at = in.readString();
        is_available = in.readString();
        timer = in.readString();
        isAnimate = in.readByte() != 0;
        isTimerRunning = in.readByte() != 0;
        m = in.readString();
        battery_usage = in.readString();
        vertical = in.readString();
        jobs = in.createTypedArrayList(NewTask.CREATOR);
        registration_status = in.readInt();
        admin_action_message = in.readString();
        name = in.readString();
        job_ids = in.createIntArray();
    }

    /**
     * Rebuilds a notification from the keys written by saveToSharedPreferences, and returns null
     * for a null context. Integer and long values become text: a stored flag 3 becomes "3", and
     * getFlag parses it back to 3. Missing keys take defaults: job type NONE, is_available 1,
     * other numbers 0, text empty, and vertical "0". Jobs, registration status, admin message,
     * name, job ids, battery usage and both booleans are not stored and keep their defaults.
     */
    public static AppNotification fromSharedPreferences(Context context) {

        if (context == null)
            return null;
        AppNotification e = new AppNotification();
        e.setJob_type("" + Prefs.with(context).getInt("obvalin_notification_job_type", Constants.TaskType.NONE.value));
        e.setStart_time(Prefs.with(context).getString("obvalin_notification_start_time", ""));
        e.setFlag("" + Prefs.with(context).getInt("obvalin_notification_flag", 0));
        e.setJob_id(Prefs.with(context).getInt("obvalin_notification_job_id", 0));
        e.setStart_address(Prefs.with(context).getString("obvalin_notification_start_address", ""));
        e.setAccept_button("" + Prefs.with(context).getInt("obvalin_notification_accept_button", 0));
        e.setEnd_time(Prefs.with(context).getString("obvalin_notification_end_time", ""));
        e.setEnd_address(Prefs.with(context).getString("obvalin_notification_end_address", ""));
        e.setMessage(Prefs.with(context).getString("obvalin_notification_message", ""));
        e.setCust_name(Prefs.with(context).getString("obvalin_customer_name", ""));
        e.setPick_name(Prefs.with(context).getString("obvalin_pick_name", ""));
        e.setD(Prefs.with(context).getString("obvalin_notification_created_time_stamp", ""));
        e.setArrived_at("" + Prefs.with(context).getLong("obvalin_notification_arrived_time_stamp", 0L));
        e.setIs_available("" + Prefs.with(context).getInt("obvalin_notification_is_available", 1));
        e.setTimer("" + Prefs.with(context).getLong("obvalin_notification_validity_timer", 0L));
        e.setVertical(Prefs.with(context).getString("vertical", "0"));
        e.setAdditionalFields("" + Prefs.with(context).getString("obvalin_notification_additional_fields", ""));
        return e;
    }

    /**
     * Clears the available flag and writes neutral values to every notification key. is_available
     * is written as 0, so a later fromSharedPreferences reads 0 rather than its missing-key
     * default of 1.
     */
    public static void resetNotification(Context context) {

        if (context == null)
            return;

        Prefs.with(context).save("obvalin_notification_available", false);
        Prefs.with(context).save("obvalin_notification_additional_fields", "");
        Prefs.with(context).save("obvalin_notification_job_type", Constants.TaskType.NONE.value);
        Prefs.with(context).save("obvalin_notification_start_time", "");
        Prefs.with(context).save("obvalin_notification_flag", 0);
        Prefs.with(context).save("obvalin_notification_job_id", 0);
        Prefs.with(context).save("obvalin_notification_start_address", "");
        Prefs.with(context).save("obvalin_notification_accept_button", 0);
        Prefs.with(context).save("obvalin_notification_end_time", "");
        Prefs.with(context).save("obvalin_notification_end_address", "");
        Prefs.with(context).save("obvalin_notification_message", "");
        Prefs.with(context).save("obvalin_customer_name", "");
        Prefs.with(context).save("obvalin_pick_name", "");
        Prefs.with(context).save("obvalin_notification_created_time_stamp", "");
        Prefs.with(context).save("obvalin_notification_arrived_time_stamp", 0L);
        Prefs.with(context).save("obvalin_notification_is_available", 0);
        Prefs.with(context).save("obvalin_notification_validity_timer", 0L);
        Prefs.with(context).save("vertical", "0");
        Prefs.with(context).save("obvalin_notification_additional_fields", "");
    }

    /**
     * Reports the flag that saveToSharedPreferences sets last and resetNotification clears; it is
     * false when the flag was never set.
     */
    public static boolean isAvailableInPrefs(Context context) {

        return Prefs.with(context).getBoolean("obvalin_notification_available", false);
    }

    /**
     * Writes parsed values for typed keys (the job type value, plus ints and longs from the
     * getters) and raw text for the rest. The available flag is set only after all fields are
     * written.
     */
    public void saveToSharedPreferences(Context context) {

        if (context == null)
            return;

        Prefs.with(context).save("obvalin_notification_job_type", getJob_type().value);
        Prefs.with(context).save("obvalin_notification_start_time", start_time);
        Prefs.with(context).save("obvalin_notification_flag", getFlag());
        Prefs.with(context).save("obvalin_notification_job_id", getJob_id());
        Prefs.with(context).save("obvalin_notification_start_address", start_address);
        Prefs.with(context).save("obvalin_notification_accept_button", getAccept_button());
        Prefs.with(context).save("obvalin_notification_end_time", end_time);
        Prefs.with(context).save("obvalin_notification_end_address", end_address);
        Prefs.with(context).save("obvalin_notification_message", message);
        Prefs.with(context).save("obvalin_customer_name", cust_name);
        Prefs.with(context).save("obvalin_pick_name", pick_name);
        Prefs.with(context).save("obvalin_notification_created_time_stamp", d);
        Prefs.with(context).save("obvalin_notification_arrived_time_stamp", getArrived_at());
        Prefs.with(context).save("obvalin_notification_is_available", getIs_available());
        Prefs.with(context).save("obvalin_notification_validity_timer", getTimer());
        Prefs.with(context).save("vertical", vertical);
        Prefs.with(context).save("obvalin_notification_additional_fields", getAdditionalFields());

        Prefs.with(context).save("obvalin_notification_available", true);
    }

    /**
     * Returns an empty string in place of null, the same as getM.
     */
    public String getAdditionalFields() {
        return (m == null) ? "" : m;
    }

    public void setAdditionalFields(String additionalFields) {
        this.m = additionalFields;
    }

    public void setTimer(String t) {
        timer = t;
    }

    /**
     * Tries Integer.valueOf after replacing every '-' with '0', so "-30" becomes "030" and yields
     * 30. A value too large for int, such as "5000000000", throws and is retried with
     * Utils.toLong. A null timer throws on replace, fails the instanceof check and leaves the
     * result at 0.
     */
    public long getTimer() {
        long timer = 0L;
        try {
            timer = Integer.valueOf(this.timer.replace("-", "0"));
        } catch (Exception e) {
            e.printStackTrace();

            if (this.timer instanceof String) {
                timer = Utils.toLong(this.timer);
            }
        }
        return timer;
    }

    public String getTimeStamp() {
        return d;
    }

    public int getIs_available() {
        return Utils.toInt(is_available);
    }

    public void setIs_available(String is_available) {
        this.is_available = is_available;
    }

    public Constants.TaskType getJob_type() {
        return Constants.TaskType.getTaskByValue(Utils.toInt(job_type));
    }

    public void setJob_type(String job_type) {
        this.job_type = job_type;
    }

    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public int getFlag() {
        return Utils.toInt(flag);
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public int getJob_id() {
        return job_id;
    }

    public void setJob_id(int job_id) {
        this.job_id = job_id;
    }

    public String getStart_address() {
        return Utils.assign(start_address);
    }

    public void setStart_address(String start_address) {
        this.start_address = start_address;
    }

    public int getAccept_button() {
        return Utils.toInt(accept_button);
    }

    public void setAccept_button(String accept_button) {
        this.accept_button = accept_button;
    }

    public String getEnd_time() {
        return Utils.assign(end_time);
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getEnd_address() {
        return end_address;
    }

    public void setEnd_address(String end_address) {
        this.end_address = end_address;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getArrived_at() {
        return Utils.toLong(arrived_at);
    }

    public void setArrived_at(String arrived_at) {
        this.arrived_at = arrived_at;
    }

    public String getM() {
        return (m == null) ? "" : m;
    }

    /**
     * Pick-up tasks use start_time. Every other type, including NONE and unlisted ones, uses
     * end_time. The result is in epoch milliseconds.
     */
    public long getValidityTimeStamp() {

        String date;

        switch (getJob_type()) {
            case PICK_UP:
                date = start_time;
                break;

            case APPOINTMENT:
            case DELIVERY:
            case MOBILE_WORKFORCE:
            case NONE:
            default:
                date = end_time;
                break;

        }

        return getValidityTimeStamp(date);
    }

    /**
     * Parses with pattern yyyy-MM-dd HH:mm in the default time zone. DateFormat.parse stops once
     * the pattern is matched, so trailing seconds in the text are ignored. Text that cannot be
     * parsed falls back to the current time.
     */
    private long getValidityTimeStamp(String input) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(input);
        } catch (ParseException e) {
            date = new Date();
            e.printStackTrace();
        }
        return date.getTime();

    }

    /**
     * Unlike getAddress, returns null for NONE, and for the other types returns the raw field
     * without passing it through Utils.assign.
     */
    public String getTaskAddress() {
        switch (getJob_type()) {
            case PICK_UP:
                return start_address;

            case NONE:
                return null;

            case APPOINTMENT:
            case DELIVERY:
            case MOBILE_WORKFORCE:
            default:
                return end_address;
        }
    }

    /**
     * Pick-up shows the start time, appointment and mobile workforce show a "start - end" range,
     * and delivery shows the end time. NONE and unlisted types give null.
     */
    public String getTime(Context context) {
        switch (getJob_type()) {
            case PICK_UP:
                return getStartTime(context);

            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                return getStartTime(context) + " - " + getEndTime(context);

            case DELIVERY:
                return getEndTime(context);

            case NONE:
            default:
                return null;
        }
    }

    private String getStartTime(Context context) {
        return getTime(start_time, context);
    }

    public String getEndTime(Context context) {
        return getTime(end_time, context);
    }

    /**
     * Input is read as yyyy-MM-dd HH:mm:ss and rendered in the pattern returned by
     * Dependencies.getTimeFormat.
     */
    private String getTime(String input, Context context) {
        Log.e(TAG, "getTime: " + input);
        return dateUtils.parseDateAs(Utils.assign(input), "yyyy-MM-dd HH:mm:ss", Dependencies.getTimeFormat(context));
    }

    /**
     * Uses start_time for pick-up and end_time otherwise, the same split as getValidityTimeStamp.
     */
    public String getDate(Context context) {

        String date;

        switch (getJob_type()) {
            case PICK_UP:
                date = getDate(start_time, context);
                break;

            case APPOINTMENT:
            case DELIVERY:
            case MOBILE_WORKFORCE:
            case NONE:
            default:
                date = getDate(end_time, context);
                break;
        }

        return date;
    }

    public String getDate() {

        String date;

        switch (getJob_type()) {
            case PICK_UP:
                date = getDate(start_time);
                break;

            case APPOINTMENT:
            case DELIVERY:
            case MOBILE_WORKFORCE:
            case NONE:
            default:
                date = getDate(end_time);
                break;
        }

        return date;
    }

    /**
     * Every listed date-format setting and the default fall through to the same conversion. The
     * result is always day plus abbreviated month with no year, whatever the setting.
     */
    private String getDate(String input, Context context) {
        Log.e(TAG, "getDate: " + input);
        String output = Utils.assign(input);

        switch (Dependencies.getDateFormat(context)) {
            case "yyyy/mm/dd":
            case "mm/dd/yyyy":
            case "dd mmm yyyy":
            default:
                output = dateUtils.parseDateAs(output, "yyyy-MM-dd HH:mm:ss", "dd MMM");
        }

        return output;
    }

    /**
     * Same conversion as the Context variant, but keeps the year by using pattern dd MMM, yyyy.
     */
    private String getDate(String input) {
        Log.e(TAG, "getDate: " + input);
        String output = Utils.assign(input);
        output = dateUtils.parseDateAs(output, "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy");
        return output;
    }

    /**
     * Passes "No-Recipient" as the fallback to Utils.assign before capitalising words;
     * getPick_name does the same for pick_name.
     */
    public String getCust_name() {
        return Utils.capitaliseWords(Utils.assign(cust_name, "No-Recipient"));
    }

    public void setCust_name(String cust_name) {
        this.cust_name = cust_name;
    }

    public String getPick_name() {
        return Utils.capitaliseWords(Utils.assign(pick_name, "No-Recipient"));
    }

    public void setPick_name(String pick_name) {
        this.pick_name = pick_name;
    }

    /**
     * Pick-up uses start_address and every other type uses end_address, both passed through
     * Utils.assign.
     */
    public String getAddress() {
        String add;

        switch (getJob_type()) {
            case PICK_UP:
                add = Utils.assign(start_address);
                break;

            case APPOINTMENT:
            case DELIVERY:
            case MOBILE_WORKFORCE:
            case NONE:
            default:
                add = Utils.assign(end_address);
                break;
        }

        return add;
    }

    public boolean isAnimate() {
        return isAnimate;
    }

    public void setAnimate(boolean animate) {
        isAnimate = animate;
    }

    public void setD(String d) {
        this.d = d;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the Parcel constructor field for field; booleans are written as bytes 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(job_type);
        dest.writeString(start_time);
        dest.writeString(flag);
        dest.writeInt(job_id);
        dest.writeString(start_address);
        dest.writeString(accept_button);
        dest.writeString(end_time);
        dest.writeString(end_address);
        dest.writeString(message);
        dest.writeString(cust_name);
        dest.writeString(pick_name);
        dest.writeString(d);
        dest.writeString(arrived_at);
        dest.writeString(is_available);
        dest.writeString(timer);
        dest.writeByte((byte) (isAnimate ? 1 : 0));
        dest.writeByte((byte) (isTimerRunning ? 1 : 0));
        dest.writeString(m);
        dest.writeString(battery_usage);
        dest.writeString(vertical);
        dest.writeTypedList(jobs);
        dest.writeInt(registration_status);
        dest.writeString(admin_action_message);
        dest.writeString(name);
        dest.writeIntArray(job_ids);
    }

    public void saveToDatabase(Context context) {
        new NotificationOperations(context).saveNotification(this);
    }

    /**
     * Deletes database rows keyed by job_id in text form, then refreshes the notification badge
     * only when the context is a HomeActivity.
     */
    public void removeFromDatabase(Context context) {
        new NotificationOperations(context).deleteNotifications(job_id + "");

        if (context instanceof HomeActivity) {
            ((HomeActivity) context).manageNotificationBadge();
        }
    }

    public boolean isTimerRunning() {
        return isTimerRunning;
    }

    public void setTimerRunning(boolean timerRunning) {
        isTimerRunning = timerRunning;
    }

    /**
     * True only for a pick-up whose end address is not blank after trimming.
     */
    public boolean hasDelivery() {
        return (getJob_type() == Constants.TaskType.PICK_UP) && (! Utils.assign(end_address).trim().isEmpty());
    }

    /**
     * accept_button 2 leads to STARTED and every other value to ACCEPTED. getPositiveButtonText,
     * however, shows the acknowledged label for values other than 1 and 2.
     */
    public int getNextPositiveStatus() {
        int response = Utils.toInt(accept_button);

        if (response == 2) {
            return Constants.TaskStatus.STARTED.value;
        }

        return Constants.TaskStatus.ACCEPTED.value;
    }

    public String getPositiveButtonText(Context context) {
        String statusMessage;

        int buttonID = getAccept_button();
        switch (buttonID) {
            case 1:
                statusMessage = Constants.TaskStatus.ACCEPTED.getActive(context);
                break;

            case 2:
                statusMessage = Constants.TaskStatus.STARTED.getActive(context);
                break;

            default:
                statusMessage = Constants.TaskStatus.ACKNOWLEDGED.getActive(context);
                break;
        }

        return statusMessage;
    }

    /**
     * 1 maps to DECLINED and 2 to CANCELED; any other value gives NONE, while
     * getNegativeButtonText still shows the declined label for it.
     */
    public int getNextNegativeStatus() {
        int response = Utils.toInt(accept_button);

        switch (response) {
            case 1:
                return Constants.TaskStatus.DECLINED.value;

            case 2:
                return Constants.TaskStatus.CANCELED.value;

            default:
                return Constants.TaskStatus.NONE.value;
        }
    }

    public String getNegativeButtonText(Context context) {
        String statusMessage;

        int buttonID = Utils.toInt(accept_button);
        switch (buttonID) {
            case 1:
                statusMessage = Constants.TaskStatus.DECLINED.getActive(context);
                break;

            case 2:
                statusMessage = Constants.TaskStatus.CANCELED.getActive(context);
                break;

            default:
                statusMessage = Constants.TaskStatus.DECLINED.getActive(context);
                break;
        }

        return statusMessage;
    }

    /**
     * True when both start and end addresses are non-empty after Utils.assign.
     */
    public boolean isMultiTask() {
        return (!Utils.assign(start_address).isEmpty() && !Utils.assign(end_address).isEmpty());
    }

    /**
     * Matches vertical "1" ignoring case; a null vertical counts as not taxi.
     */
    public boolean isTaxiTask() {
        return (vertical != null && vertical.equalsIgnoreCase("1"));
    }

    public void setVertical(String vertical) {
        this.vertical = vertical;
    }

    public int getBattery_usage() {
        return Utils.toInt(battery_usage);
    }

    public List<NewTask> getJobs() {
        return jobs;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public String getAdmin_action_message() {
        return admin_action_message;
    }

    public void setAdmin_action_message(String admin_action_message) {
        this.admin_action_message = admin_action_message;
    }

    public int[] getJob_ids() {
        return job_ids;
    }

    public void setJob_ids(int[] job_ids) {
        this.job_ids = job_ids;
    }
}
