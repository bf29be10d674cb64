/*
 * Holds a fleet member's profile and the account's feature settings as one Android Parcelable
 * model. Most settings are stored as raw ints or strings, and accessors turn them into booleans,
 * parsed ints or defaults, usually treating only 1 as on. The Parcel constructor and writeToParcel
 * must stay in the same field order so the object survives being passed between components.
 * toString serialises the whole object to JSON with Gson, and equals compares a chosen set of
 * identity and profile fields.
 */
package com.obvalin.model;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.Restring;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.model.kycdetails.StripeDetails;
import com.obvalin.model.userdata.RuleDefinition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class FleetInfo implements Parcelable {

    /**
     * The framework finds this through the field name CREATOR when unparcelling, and
     * createFromParcel hands straight to the Parcel constructor, so any new field must be both
     * written in writeToParcel and read in that constructor at the same position.
     */
    public static Parcelable.Creator<FleetInfo> CREATOR = new Parcelable.Creator<FleetInfo>() {
        @Override
        public FleetInfo createFromParcel(Parcel source) {
            return new FleetInfo(source);
        }

        @Override
        public FleetInfo[] newArray(int size) {
            // Only allocates the array; every slot stays null until the caller fills it.
            return new FleetInfo[size];
        }
    };
    /**
     * Field names are emitted verbatim as JSON keys by toString through Gson's default naming, so
     * renaming a field changes that output.
     */
    private String fleet_id;
    private String email;
    private String access_token;
    private String password;
    private String phone;
    private String latitude;
    private String longitude;
    private String location_update_datetime;
    private String fleet_image;
    private String fleet_thumb_image;
    private String device_type;
    private String device_token;
    private String app_versioncode;
    private String verification_token;
    /**
     * registration_status is one of the few ints here that is returned raw rather than tested
     * against 1, so callers interpret its values.
     */
    private int registration_status;
    private String transport_type;
    private String transport_desc;
    private String license;
    private String color;
    private String user_id;
    private String is_active;
    private String is_available;
    private String status;
    private String creation_datetime;
    private String last_login_datetime;
    private String timezone;
    private String name;
    private String battery_usage;
    /**
     * has_routing, has_invoicing_module and app_caching are kept as strings and only parsed
     * through Utils.toInt when their getters are called.
     */
    private String has_routing;
    private String has_invoicing_module;
    private String app_caching;
    private String fleet_calendar__edit_status;
    private String fleet_calendar__view_status;
    /**
     * layout_type and create_task are strings parsed on each read, so setLayoutType stores exactly
     * the string given and getLayoutType parses it later.
     */
    private String layout_type;
    private String create_task;
    private ArrayList<Team> teams;
    private ArrayList<Task> taxi_rides;
    private String enable_UDP;
    private int availability_days_limit;
    private String signup_template_name;
    private ArrayList<CustomField> signup_template_data;
    private String fleet_signup_otp_message;
    private String fleet_signup_info;
    private String admin_action_message;
    private int earnings;
    /**
     * Most int switches from here on are read by accessors that test == 1, so any other value,
     * such as 2 or -1, counts as off; the explicit 0 initialisers match Java's default for ints.
     */
    private int rating_comments = 0;
    private int fugu_chat;
    private int is_video_enabled;
    private int attendance_status;
    private int attendance_management;
    private int face_authentication;
    private int is_face_profile_image;
    private int app_web_view;
    private String fugu_token;
    private int fleet_signup;
    private ArrayList<DynamicMenuOptions> app_web_view_token;
    private int nexus;
    private int barcode;
    private int show_team = 0;
    private int show_tags;
    private int is_team_enabled = 0;
    private int is_tags_enabled = 0;
    private String call_fugu_as;
    private String call_tasks_as;
    private ArrayList<SideMenuItem> app_side_menu;
    private int terms_and_conditions;
    private String terms_and_conditions_url;
    private int terms_and_conditions_enabled;
    private ArrayList<Rights> fleet_rights;
    private int task_view;
    /**
     * The default of 1 only applies to objects built with the no-arg constructor; the Parcel
     * constructor overwrites it with whatever was written, including 0.
     */
    private double distance_multiplication_factor = 1;
    private int active_tasks;
    private int on_demand;
    private int customer_otp_service;
    private int fleet_wallet;
    private String call_fleet_as;
    private int stripe_connect;
    private int bank_info_required;
    private StripeDetails stripe_details;
    private CheckerDocumentUrl checkr_document_url;
    private int checkr;
    private String company_name;
    private int checkr_authorization;
    private String distance_in;
    private Map map;
    private String date_format;
    private String time_format;
    private int task_sorting;
    private int change_duty_geofence;
    private ArrayList<RuleDefinition> fleet_actions;
    private int on_demand_auto_start_time;
    private int block_overlay;
    /**
     * Nullable array; a null written by writeStringArray comes back as null from
     * createStringArray.
     */
    private String[] cancel_reasons;
    private int freelancer;
    private int show_freelancer_task;
    private SubscriptionPlan subscription_plan;
    private int fleet_type;
    private int verify_otp_before_job_status;
    private MapConfig map_config;
    private AWS aws;
    private int automatic_barcode;
    /**
     * Stored as a disabled flag and inverted by isPeerToPeerChatEnabled, so the default 0 means
     * chat is on.
     */
    private int peer2peer_chat_disabled;
    private int capacity_management;
    private int is_merchant;
    private int compare_face_using_sdk;
    private int paytm;
    private int paytm_transfer_mode;
    private int paytm_agent_commision;
    private String agent_incentives;
    private AppTaskTileColor app_task_tile_color;
    private int is_heatMap_enabled;
    /**
     * Zero or negative values are replaced with 50 by getPaginationLimit rather than used as a
     * limit.
     */
    private int pagination_default_limit;
    private int heatMap_type;
    private int agent_hourly_earnings;

    /**
     * Leaves every reference field null and primitives at their initialisers, so accessors that
     * dereference lists or strings need those fields set first.
     */
    public FleetInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; a Parcel carries no field tags, so a
     * skipped or reordered read shifts every later value, for example reading an int where a
     * String length was written.
     */
    public FleetInfo(Parcel source) {
        fleet_id = source.readString();
        email = source.readString();
        access_token = source.readString();
        password = source.readString();
        phone = source.readString();
        latitude = source.readString();
        longitude = source.readString();
        location_update_datetime = source.readString();
        fleet_image = source.readString();
        fleet_thumb_image = source.readString();
        device_type = source.readString();
        device_token = source.readString();
        app_versioncode = source.readString();
        verification_token = source.readString();
        registration_status = source.readInt();
        transport_type = source.readString();
        transport_desc = source.readString();
        license = source.readString();
        color = source.readString();
        user_id = source.readString();
        is_active = source.readString();
        is_available = source.readString();
        status = source.readString();
        creation_datetime = source.readString();
        last_login_datetime = source.readString();
        timezone = source.readString();
        name = source.readString();
        battery_usage = source.readString();
        has_routing = source.readString();
        has_invoicing_module = source.readString();
        app_caching = source.readString();
        fleet_calendar__edit_status = source.readString();
        fleet_calendar__view_status = source.readString();
        layout_type = source.readString();
        create_task = source.readString();
        // teams and taxi_rides are allocated before readTypedList fills them in place, so after
        // unparcelling they are never null even if the writer held null.
        teams = new ArrayList<>();
        taxi_rides = new ArrayList<>();
        source.readTypedList(teams, Team.CREATOR);
        source.readTypedList(taxi_rides, Task.CREATOR);
        enable_UDP = source.readString();
        availability_days_limit = source.readInt();
        signup_template_name = source.readString();
        // createTypedArrayList allocates its own list and returns null when a null list was
        // written, so signup_template_data, app_side_menu and fleet_actions may be null after
        // unparcelling, unlike the pre-allocated lists.
        signup_template_data = source.createTypedArrayList(CustomField.CREATOR);
        fleet_signup_otp_message = source.readString();
        fleet_signup_info = source.readString();
        admin_action_message = source.readString();
        earnings = source.readInt();
        rating_comments = source.readInt();
        fugu_chat = source.readInt();
        is_video_enabled = source.readInt();
        attendance_status = source.readInt();
        attendance_management = source.readInt();
        face_authentication = source.readInt();
        is_face_profile_image = source.readInt();
        app_web_view = source.readInt();
        fugu_token = source.readString();
        fleet_signup = source.readInt();
        // Pre-allocated like teams, so app_web_view_token is non-null after unparcelling and
        // isAppWebViewEnable's null check only matters for instances built another way.
        app_web_view_token = new ArrayList<>();
        source.readTypedList(app_web_view_token, DynamicMenuOptions.CREATOR);
        nexus = source.readInt();
        barcode = source.readInt();
        show_team = source.readInt();
        show_tags = source.readInt();
        is_team_enabled = source.readInt();
        is_tags_enabled = source.readInt();
        call_fugu_as = source.readString();
        call_tasks_as = source.readString();
        app_side_menu = source.createTypedArrayList(SideMenuItem.CREATOR);
        terms_and_conditions = source.readInt();
        terms_and_conditions_url = source.readString();
        terms_and_conditions_enabled = source.readInt();
        fleet_rights = new ArrayList<>();
        source.readTypedList(fleet_rights, Rights.CREATOR);
        task_view = source.readInt();
        // The only double in the sequence; it pairs with writeDouble, and swapping it for readInt
        // would misalign every field after it.
        distance_multiplication_factor = source.readDouble();
        active_tasks = source.readInt();
        on_demand = source.readInt();
        customer_otp_service = source.readInt();
        fleet_wallet = source.readInt();
        call_fleet_as = source.readString();
        stripe_connect = source.readInt();
        bank_info_required = source.readInt();
        // Each nested object is read with its own class's loader so the framework can instantiate
        // it; a null written by writeParcelable reads back as null.
        stripe_details = source.readParcelable(StripeDetails.class.getClassLoader());
        checkr_document_url = source.readParcelable(CheckerDocumentUrl.class.getClassLoader());
        checkr = source.readInt();
        company_name = source.readString();
        checkr_authorization = source.readInt();
        distance_in = source.readString();
        map = source.readParcelable(Map.class.getClassLoader());
        date_format = source.readString();
        time_format = source.readString();
        task_sorting = source.readInt();
        change_duty_geofence = source.readInt();
        fleet_actions = source.createTypedArrayList(RuleDefinition.CREATOR);
        on_demand_auto_start_time = source.readInt();
        block_overlay = source.readInt();
        cancel_reasons = source.createStringArray();
        freelancer = source.readInt();
        show_freelancer_task = source.readInt();
        subscription_plan = source.readParcelable(SubscriptionPlan.class.getClassLoader());
        fleet_type = source.readInt();
        verify_otp_before_job_status = source.readInt();
        map_config = source.readParcelable(MapConfig.class.getClassLoader());
        aws = source.readParcelable(AWS.class.getClassLoader());
        automatic_barcode = source.readInt();
        peer2peer_chat_disabled = source.readInt();
        capacity_management = source.readInt();
        is_merchant = source.readInt();
        compare_face_using_sdk = source.readInt();
        paytm = source.readInt();
        paytm_transfer_mode = source.readInt();
        paytm_agent_commision = source.readInt();
        agent_incentives = source.readString();
        app_task_tile_color = source.readParcelable(AppTaskTileColor.class.getClassLoader());
        is_heatMap_enabled = source.readInt();
        pagination_default_limit = source.readInt();
        heatMap_type = source.readInt();
        agent_hourly_earnings = source.readInt();
    }

    public String getFleet_id() {
        return fleet_id;
    }

    /**
     * Parses battery_usage and turns a -1 result into 1; for example "2" gives 2, while a value
     * that Utils.toInt maps to -1 gives 1.
     */
    public int getLocationModeType() {
        int mode = Utils.toInt(battery_usage);
        if (mode == -1) {
            mode = 1;
        }
        return mode;
    }

    public String getTNCUrl() {
        return terms_and_conditions_url;
    }

    /**
     * Only the exact value 1 enables this; any other stored value reads as false.
     */
    public boolean isChangeDutyGeofence() {
        return change_duty_geofence == 1;
    }

    public SubscriptionPlan getSubscriptionPlan() {
        return subscription_plan;
    }

    public int getFleetType() {
        return fleet_type;
    }

    /**
     * Returns 0 because nothing in this object is written as a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; flags are passed on to each
     * nested writeParcelable call so nested objects see the same write context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fleet_id);
        dest.writeString(email);
        dest.writeString(access_token);
        dest.writeString(password);
        dest.writeString(phone);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(location_update_datetime);
        dest.writeString(fleet_image);
        dest.writeString(fleet_thumb_image);
        dest.writeString(device_type);
        dest.writeString(device_token);
        dest.writeString(app_versioncode);
        dest.writeString(verification_token);
        dest.writeInt(registration_status);
        dest.writeString(transport_type);
        dest.writeString(transport_desc);
        dest.writeString(license);
        dest.writeString(color);
        dest.writeString(user_id);
        dest.writeString(is_active);
        dest.writeString(is_available);
        dest.writeString(status);
        dest.writeString(creation_datetime);
        dest.writeString(last_login_datetime);
        dest.writeString(timezone);
        dest.writeString(name);
        dest.writeString(battery_usage);
        dest.writeString(has_routing);
        dest.writeString(has_invoicing_module);
        dest.writeString(app_caching);
        dest.writeString(fleet_calendar__edit_status);
        dest.writeString(fleet_calendar__view_status);
        dest.writeString(layout_type);
        dest.writeString(create_task);
        // writeTypedList delegates to each element's own writeToParcel and records the list size
        // first, which lets readTypedList and createTypedArrayList rebuild the same number of
        // elements.
        dest.writeTypedList(teams);
        dest.writeTypedList(taxi_rides);
        dest.writeString(enable_UDP);
        dest.writeInt(availability_days_limit);
        dest.writeString(signup_template_name);
        dest.writeTypedList(signup_template_data);
        dest.writeString(fleet_signup_otp_message);
        dest.writeString(fleet_signup_info);
        dest.writeString(admin_action_message);
        dest.writeInt(earnings);
        dest.writeInt(rating_comments);
        dest.writeInt(fugu_chat);
        dest.writeInt(is_video_enabled);
        dest.writeInt(attendance_status);
        dest.writeInt(attendance_management);
        dest.writeInt(face_authentication);
        dest.writeInt(is_face_profile_image);
        dest.writeInt(app_web_view);
        dest.writeString(fugu_token);
        dest.writeInt(fleet_signup);
        dest.writeTypedList(app_web_view_token);
        dest.writeInt(nexus);
        dest.writeInt(barcode);
        dest.writeInt(show_team);
        dest.writeInt(show_tags);
        dest.writeInt(is_team_enabled);
        dest.writeInt(is_tags_enabled);
        dest.writeString(call_fugu_as);
        dest.writeString(call_tasks_as);
        dest.writeTypedList(app_side_menu);
        dest.writeInt(terms_and_conditions);
        dest.writeString(terms_and_conditions_url);
        dest.writeInt(terms_and_conditions_enabled);
        dest.writeTypedList(fleet_rights);
        dest.writeInt(task_view);
        dest.writeDouble(distance_multiplication_factor);
        dest.writeInt(active_tasks);
        dest.writeInt(on_demand);
        dest.writeInt(customer_otp_service);
        dest.writeInt(fleet_wallet);
        dest.writeString(call_fleet_as);
        dest.writeInt(stripe_connect);
        dest.writeInt(bank_info_required);
        dest.writeParcelable(stripe_details, flags);
        dest.writeParcelable(checkr_document_url, flags);
        dest.writeInt(checkr);
        dest.writeString(company_name);
        dest.writeInt(checkr_authorization);
        dest.writeString(distance_in);
        dest.writeParcelable(map, flags);
        dest.writeString(date_format);
        dest.writeString(time_format);
        dest.writeInt(task_sorting);
        dest.writeInt(change_duty_geofence);
        dest.writeTypedList(fleet_actions);
        dest.writeInt(on_demand_auto_start_time);
        dest.writeInt(block_overlay);
        dest.writeStringArray(cancel_reasons);
        dest.writeInt(freelancer);
        dest.writeInt(show_freelancer_task);
        dest.writeParcelable(subscription_plan, flags);
        dest.writeInt(fleet_type);
        dest.writeInt(verify_otp_before_job_status);
        dest.writeParcelable(map_config, flags);
        dest.writeParcelable(aws, flags);
        dest.writeInt(automatic_barcode);
        dest.writeInt(peer2peer_chat_disabled);
        dest.writeInt(capacity_management);
        dest.writeInt(is_merchant);
        dest.writeInt(compare_face_using_sdk);
        dest.writeInt(paytm);
        dest.writeInt(paytm_transfer_mode);
        dest.writeInt(paytm_agent_commision);
        dest.writeString(agent_incentives);
        dest.writeParcelable(app_task_tile_color, flags);
        dest.writeInt(is_heatMap_enabled);
        dest.writeInt(pagination_default_limit);
        dest.writeInt(heatMap_type);
        dest.writeInt(agent_hourly_earnings);
    }

    /**
     * Falls back to the app's localised agent label when call_fleet_as is empty, reading it with
     * context.getString rather than Restring as the other label getters do.
     */
    public String getCallFleetAs(Context context) {
        return Utils.isEmpty(call_fleet_as) ? context.getString(R.string.agent) : call_fleet_as;
    }

    /**
     * Returns the distance unit string, not a boolean despite its name; for example an empty
     * distance_in gives "KM" and "MI" is returned unchanged.
     */
    public String isDistanceIn() {
        return Utils.isEmpty(distance_in) ? "KM" : distance_in;
    }

    /**
     * Builds a new Gson on every call and serialises every non-transient field by reflection,
     * including nested objects and lists.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * The instanceof test makes null or any other type return false before a cast happens. Only
     * fleet_id and email pass through Utils.assign; the other fields are compared by calling
     * equals on this object's value. teams and app_web_view_token use ArrayList.equals, so both
     * lists must match element by element in the same order.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof FleetInfo
                && Utils.assign(fleet_id).equals(Utils.assign(((FleetInfo) obj).fleet_id))
                && Utils.assign(email).equals(Utils.assign(((FleetInfo) obj).email))

                && phone.equals(((FleetInfo) obj).phone)
                && fleet_image.equals(((FleetInfo) obj).fleet_image)

                && transport_type.equals(((FleetInfo) obj).transport_type)
                && transport_desc.equals(((FleetInfo) obj).transport_desc)
                && license.equals(((FleetInfo) obj).license)
                && color.equals(((FleetInfo) obj).color)
                && name.equals(((FleetInfo) obj).name)
                && teams.equals(((FleetInfo) obj).teams)
                && app_web_view_token.equals(((FleetInfo) obj).app_web_view_token);
    }

    public String getEmail() {
        return email;
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getPhone() {
        return phone;
    }


    /**
     * Changing phone, fleet_image, name or the transport fields changes how this object compares
     * in equals.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFleet_image() {
        return fleet_image;
    }

    public void setFleet_image(String fleet_image) {
        this.fleet_image = fleet_image;
    }

    public void setIsTeamenabled(int is_team_enabled) {
        this.is_team_enabled = is_team_enabled;
    }

    public StripeDetails getStripeDetails() {
        return stripe_details;
    }

    public int getVerify_otp_before_job_status() {
        return verify_otp_before_job_status;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public void setRegistration_status(int registration_status) {
        this.registration_status = registration_status;
    }

    public String getTransport_type() {
        return transport_type;
    }

    public void setTransport_type(String transport_type) {
        this.transport_type = transport_type;
    }

    public String getTransport_desc() {
        return transport_desc;
    }

    public void setTransport_desc(String transport_desc) {
        this.transport_desc = transport_desc;
    }

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIs_available() {
        return is_available;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Team> getTeams() {
        return teams;
    }

    /**
     * Private, so teams can only be replaced from outside through setSelectedTeam.
     */
    private void setTeams(ArrayList<Team> teams) {
        this.teams = teams;
    }

    public ArrayList<DynamicMenuOptions> getApp_web_view_token() {
        return app_web_view_token;
    }

    /**
     * Inverted: true when terms_and_conditions is 0, false for 1 or any other value;
     * setTermsAndCondition changes the result directly.
     */
    public boolean showTermsAndConditions() {
        return terms_and_conditions == 0;
    }

    public void setTermsAndCondition(int terms_and_conditions) {
        this.terms_and_conditions = terms_and_conditions;
    }

    /**
     * Returns the parsed value of has_routing as is, without mapping it to a boolean, so callers
     * see whatever Utils.toInt produces.
     */
    public int getRoutingStatus() {
        return Utils.toInt(has_routing);
    }

    public int getInvoicingModuleStatus() {
        return Utils.toInt(has_invoicing_module);
    }

    public int getApp_caching() {
        return Utils.toInt(app_caching);
    }

    public boolean isNexus() {
        return nexus == 1;
    }

    /**
     * The null check runs before parsing, so a missing view status yields false without calling
     * Utils.toInt.
     */
    public boolean isViewSchedule() {
        return fleet_calendar__view_status != null &&
                Utils.toInt(fleet_calendar__view_status) == 1;
    }

    public int getLayoutType() {
        return Utils.toInt(layout_type);
    }

    public void setLayoutType(String type) {
        this.layout_type = type;
    }

    /**
     * Same pattern as isViewSchedule: true only when create_task is present and parses to exactly
     * 1.
     */
    public boolean isCreateTaskEnable() {
        return create_task != null &&
                Utils.toInt(create_task) == 1;
    }

    /**
     * Guards getTaxiTask: true only when taxi_rides exists and holds at least one ride.
     */
    public boolean isTaxiTask() {
        return (taxi_rides != null && taxi_rides.size() > 0);
    }

    public boolean isUdpEnable() {
        return Utils.toInt(enable_UDP) == 1;
    }

    public boolean isEarningsEnable() {
        return earnings == 1;
    }

    public boolean isHippoChatEnable() {
        // Requires both the chat switch and a token, so fugu_chat of 1 with a null fugu_token
        // still reports false.
        return fugu_chat == 1 && fugu_token != null;
    }

    public boolean isVideoCallEnabled() {
        return is_video_enabled == 1;
    }

    public boolean isPunched() {
        return attendance_status == 1;
    }

    public boolean isFaceAuthenticationEnabled() {
        return face_authentication == 1;
    }

    /**
     * Uses call_fugu_as when it is non-null and non-empty, otherwise the localised chat label from
     * Restring; for example "Support" is returned as is and "" gives the label.
     */
    public String getHippoChatName(Context context) {
        return call_fugu_as != null && !call_fugu_as.isEmpty() ? call_fugu_as : Restring
                .getString(context, R.string.chat);
    }

    /**
     * Same fallback rule as getHippoChatName but through Utils.isEmpty on call_tasks_as.
     */
    public String getTaskName(Context context) {
        return Utils.isEmpty(call_tasks_as) ? Restring.getString(context, R.string.task) : call_tasks_as;
    }

    public boolean isFaceProfileImageAvailable() {
        return is_face_profile_image == 1;
    }

    public void setFace_authentication(int face_authentication) {
        this.face_authentication = face_authentication;
    }

    public void setIs_face_profile_image(int is_face_profile_image) {
        this.is_face_profile_image = is_face_profile_image;
    }

    /**
     * Needs both the web-view switch and a token list; an empty but non-null list still counts as
     * enabled.
     */
    public boolean isAppWebViewEnable() {
        return app_web_view == 1 && app_web_view_token != null;
    }

    public String getHippoToken() {
        return fugu_token;
    }

    public int getFleet_Signup() {
        return fleet_signup;
    }

    /**
     * Package-private, so only classes in this package read the rating switch.
     */
    boolean isRatingAndCommentEnable() {
        return rating_comments == 1;
    }

    /**
     * Precondition: isTaxiTask must be true first, because get(0) on an empty list throws and a
     * null list fails before that.
     */
    public Task getTaxiTask() {
        return taxi_rides.get(0);
    }

    public ArrayList<Task> getTaxiTaskList() {
        return taxi_rides;
    }

    /**
     * Any nonzero value, including a negative one, is returned unchanged; only 0 is replaced.
     */
    public int getAvailability_days_limit() {
        // 0 means not configured; fall back to a week
        return availability_days_limit == 0 ? 7 : availability_days_limit;
    }

    public ArrayList<CustomField> getSignup_template_data() {
        return signup_template_data;
    }

    public void setSignup_template_data(ArrayList<CustomField> signup_template_data) {
        this.signup_template_data = signup_template_data;
    }

    /**
     * These message getters pass the raw field through Utils.assign, as equals does for fleet_id
     * and email, rather than returning it directly.
     */
    public String getFleet_signup_otp_message() {
        return Utils.assign(fleet_signup_otp_message);
    }

    public String getFleet_signup_info() {
        return Utils.assign(fleet_signup_info);
    }

    public String getAdmin_action_message() {
        return Utils.assign(admin_action_message);
    }

    public void setAdmin_action_message(String message) {
        admin_action_message = message;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }

    public boolean showTeam() {
        return show_team == 1;
    }

    public boolean isScanTaskEnable() {
        return barcode == 1;
    }

    /**
     * Treats the first team as the selected one; with no teams it returns the localised select
     * prompt, for example a list of two teams returns only the first team's name.
     */
    public String getSelectedTeam(Activity context) {
        return (getTeams() != null && !getTeams().isEmpty()) ? getTeams().get(0).getTeam_name() : Restring.getString(context, R.string.select_text);
    }

    /**
     * Mirrors getSelectedTeam: the first team's id, or 0 when the list is null or empty.
     */
    public int getSelectedTeamId() {
        return (getTeams() != null && !getTeams().isEmpty()) ? getTeams().get(0).getTeam_id() : 0;
    }

    /**
     * Replaces the whole team list with a single new Team that has only its name set, so earlier
     * teams and their ids are discarded and equals now compares against this one-element list.
     */
    public void setSelectedTeam(String team_name) {
        ArrayList<Team> teamArrayList = new ArrayList<>();
        Team team = new Team();
        team.setTeam_name(team_name);
        teamArrayList.add(team);
        setTeams(teamArrayList);
    }

    public boolean isTeamEnabled() {
        return is_team_enabled == 1;
    }

    /**
     * Parses user_id on each call; getUserIdInString returns the unparsed string for callers that
     * need the original text.
     */
    public int getUser_id() {
        return Utils.toInt(user_id);
    }

    public String getUserIdInString() {
        return user_id;
    }

    public boolean isTNCEnabled() {
        return terms_and_conditions_enabled == 1;
    }

    public ArrayList<Rights> getFleetRights() {
        return fleet_rights;
    }

    public boolean isTaskView() {
        return task_view == 1;
    }

    /**
     * Returned as stored, so a factor of 1 leaves distances unchanged and 0 zeroes any value
     * multiplied by it.
     */
    public double getDistancefactor() {
        return distance_multiplication_factor;
    }

    public boolean isActiveTask() {
        return active_tasks == 1;
    }

    public boolean isOnDemand() {
        return on_demand == 1;
    }

    public boolean isCustomerOtpEnabled() {
        return customer_otp_service == 1;
    }

    public boolean isFleetWalletEnable() {
        return fleet_wallet == 1;
    }

    public boolean isStripeConnect() {
        return stripe_connect == 1;
    }

    public boolean isBankInfoRequired() {
        return bank_info_required == 1;
    }

    public void setBankInfoRequired(int status) {
        this.bank_info_required = status;
    }

    public String getCompanyName() {
        return Utils.assign(company_name);
    }

    public boolean isCheckrEnable() {
        return checkr == 1;
    }

    public CheckerDocumentUrl getCheckerDocumentUrl() {
        return checkr_document_url;
    }

    /**
     * Pending means exactly 0; setCheckerAuthorization with 1 or any other nonzero value makes
     * this false.
     */
    public boolean isCheckerAuthorizationPending() {
        return checkr_authorization == 0;
    }

    public void setCheckerAuthorization(int checkr_authorization) {
        this.checkr_authorization = checkr_authorization;
    }

    public Map getMap() {
        return map;
    }


    public String getDate_format() {
        return date_format;
    }

    public void setDate_format(String date_format) {
        this.date_format = date_format;
    }

    public String getTime_format() {
        return time_format;
    }

    public void setTime_format(String time_format) {
        this.time_format = time_format;
    }

    /**
     * task_sorting of 1 selects sequential ordering; every other value reads as not sequential.
     */
    public boolean isSequentialTask() {
        return task_sorting == 1;
    }

    public ArrayList<RuleDefinition> getFleet_actions() {
        return fleet_actions;
    }

    public void setFleet_actions(ArrayList<RuleDefinition> fleet_actions) {
        this.fleet_actions = fleet_actions;
    }

    public int getOnDemandStartTime() {
        return on_demand_auto_start_time;
    }

    public boolean isBlockOverlay() {
        return block_overlay == 1;
    }

    public String[] getCancel_reasons() {
        return cancel_reasons;
    }

    public void setCancel_reasons(String[] cancel_reasons) {
        this.cancel_reasons = cancel_reasons;
    }

    public boolean isFreelancerEnable() {
        return freelancer == 1;
    }

    public void setFreelancer(int freelancer) {
        this.freelancer = freelancer;
    }

    public boolean showFreelancerTask() {
        return show_freelancer_task == 1;
    }

    public MapConfig getMapConfig() {
        return map_config;
    }

    public AWS getAws() {
        return aws;
    }

    public boolean getAutomatic_barcode() {
        return automatic_barcode == 1;
    }

    /**
     * Inverted flag: only a stored 1 disables peer chat, so 0 or any other value reports enabled.
     */
    public boolean isPeerToPeerChatEnabled() {
        return peer2peer_chat_disabled != 1;
    }

    public boolean getCapacity_management() {
        return capacity_management == 1;
    }

    public boolean isMerchant() {
        return is_merchant == 1;
    }

    public boolean isCompareFaceUsingSDK() {
        return compare_face_using_sdk == 1;
    }

    public boolean getPaytmAddon() {
        return paytm == 1;
    }

    public int getPaytm_transfer_mode() {
        return paytm_transfer_mode;
    }

    public boolean getPaytmAgentCommision() {
        return paytm_agent_commision == 1;
    }

    /**
     * True only when agent_incentives equals "true" ignoring case; for example "TRUE" gives true
     * while "1" or null gives false.
     */
    public boolean isAgentIncentiveAddonEnabled() {
        return null != agent_incentives && agent_incentives.equalsIgnoreCase("true") ? true : false;
    }

    public AppTaskTileColor getAppTaskTileColor() {
        return app_task_tile_color;
    }

    public boolean isHeatMapEnabled() {
        return is_heatMap_enabled == 1;
    }

    /**
     * Returns the configured limit only when positive; 20 gives 20, while 0 or -5 both give 50.
     */
    public int getPaginationLimit() {
        return pagination_default_limit > 0 ? pagination_default_limit : 50;
    }

    public int getHeatMapType() {
        return heatMap_type;
    }

    public boolean isAgentHourlyEarningAddonEnabled() {
        return agent_hourly_earnings == 1;
    }
}
