/*
 * Builds the settings screen where a driver edits vehicle details, notification tone and
 * vibration, language, navigation app, map style, screen and battery toggles, and fleet rights.
 * Stored values are read through AppManager in initData before any view is filled, and each change
 * is written straight back through the same manager. Secondary choices live in bottom sheets that
 * slide up over a shared overlay (vOverlay) and slide down again; back presses and overlay taps
 * close the first visible sheet. Vehicle edits and rights requests go to the server through
 * RestClient. On exit, the updated FleetInfo and a map-style-changed flag are returned to the
 * caller as the activity result.
 */
package com.obvalin

import android.animation.Animator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.obvalin.adapter.LanguageAdapter
import com.obvalin.adapter.RightsAdapter
import com.obvalin.adapter.RingtoneAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Constants.TransportType
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Keys
import com.obvalin.appdata.Restring
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.ApiInterface
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.AutoStartPermissionHelper
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.util.ArrayList

/**
 * Acts as the click listener for every settings row and as the callback target for the language,
 * rights and ringtone adapters, so all selections come back through methods on this activity.
 */
class SettingsActivity : BaseActivity(), View.OnClickListener, LanguageAdapter.LanguageSelected,
    RightsAdapter.OnItemListener, RingtoneAdapter.RingtoneSelected {

    private lateinit var tvMapStyleApp: TextView
    private lateinit var tvVehicleName: TextView
    private lateinit var tvWaze: TextView
    private lateinit var tvGoogleMap: TextView
    private lateinit var tvDarkMap: TextView
    private lateinit var tvLightMap: TextView
    private lateinit var tvNavigationApp: TextView
    internal lateinit var tvChangeLanguage: TextView
    private lateinit var vVehicleIcon: View
    /**
     * Code of the vehicle type currently highlighted in the vehicle sheet; saveVehicleInfo
     * compares it with fleetInfo's stored type to decide whether anything changed.
     */
    internal var selectedVehicleType = 0
    /**
     * Display name and small icon of the highlighted vehicle type, set by manageIconUI and copied
     * to the main row by closeVehicleInfo.
     */
    private var selectedVehicleName: String? = null
    private var selectedVehicleIcon = 0
    /**
     * Vehicle and rights data for the driver, taken from saved state or intent extras in render
     * and handed back to the caller in the activity result.
     */
    internal var fleetInfo: FleetInfo? = null

    private var language: Constants.AppLanguage? = null

    private var etModel: MaterialEditText? = null
    private var etColor: MaterialEditText? = null
    private var etLicensePlate: MaterialEditText? = null

    private var imgFoot: ImageView? = null
    private var imgCycle: ImageView? = null
    private var imgScooter: ImageView? = null
    private var imgBike: ImageView? = null
    private var imgCar: ImageView? = null
    private var imgTruck: ImageView? = null
    private var imgVan: ImageView? = null
    private var imgJetSky: ImageView? = null


    private var rlCar: RelativeLayout? = null
    private var rlBike: RelativeLayout? = null
    private var rlScooter: RelativeLayout? = null
    private var rlCycle: RelativeLayout? = null
    private var rlFoot: RelativeLayout? = null
    private var rlJetSky: RelativeLayout? = null
    private var rlVan: RelativeLayout? = null
    private var rlTrucke: RelativeLayout? = null
    private var rlAutoStart: RelativeLayout? = null
    private var rlSendLogs: RelativeLayout? = null

    private var rvRingtoneList: RecyclerView? = null

    internal lateinit var layoutLanguageSetting: View
    private var rvRights: RecyclerView? = null
    internal var layoutRights: View? = null
    internal lateinit var vOverlay: View

    private var btnSubmitVehicleType: Button? = null
    /**
     * Set to 1 only when closeMapStyleSelector stores a style different from the saved one; sent
     * back as "map_style_changed" so the caller can tell whether to restyle its map.
     */
    private var isMapStyleChanged = 0
    private var imageGoogleMap: ImageView? = null
    private var imageWaze: ImageView? = null
    private var imageLightMap: ImageView? = null
    private var imageDarkMap: ImageView? = null
    internal var rvLanguageList: RecyclerView? = null
    /**
     * True while a vehicle update request is in flight; performBackAction refuses to leave the
     * screen while it is set, and onVehicleInfoChange clears it.
     */
    private var isVehicleInfoSaving = false
    internal lateinit var chkToggleMapTraffic: SwitchCompat
    internal lateinit var chkToggleKeepScreenOn: SwitchCompat
    internal lateinit var chkNavHelper: SwitchCompat
    internal lateinit var chkTogglePowerSaver: SwitchCompat
    internal lateinit var chkRepeatNotifications: SwitchCompat
    internal lateinit var chkAlwaysOnNotifications: SwitchCompat
    private lateinit var tvNotificationsTone: TextView
    private lateinit var tvNotificationVibrations: TextView
    /**
     * Local copies of the boolean settings, loaded in initData and flipped on each row tap before
     * being persisted.
     */
    private var mapTraffic = false
    private var keepScreenOn = false
    private var powerSaving = false
    private var repeatNotifications = false
    private var alwaysOnNotifications = false
    private var notificationTone: String? = null
    /**
     * Index into vibrationLevels: 0 is the long option and 1 the system option, as chosen by the
     * two vibration rows.
     */
    private var vibrationLevel : Int = 0

    private lateinit var appManagerInstance: AppManager
    private var navigationApp: Constants.NavigationApps? = null
    private var mapStyleApp: Constants.MapStyleApps? = null
    /**
     * Display strings for each Constants.VibrationLevel entry in declaration order, indexed by
     * vibrationLevel.
     */
    private var vibrationLevels: Array<String> = arrayOf()
    private var imageLong: ImageView? = null;
    private  var imageSystem: ImageView? = null;

    internal lateinit var layoutVehicleSetting: View
    private lateinit var layoutRingtoneSetting: View
    private lateinit var layoutVibrationSetting: View
    private lateinit var layoutNavigationAppSetting: View
    private lateinit var layoutMapStyleSetting: View
    /**
     * Player for the ringtone preview; at most one is kept, and stopMediaPlayer releases it and
     * sets this back to null.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Builds the screen. initData must run first because the lines below dereference navigationApp
     * and mapStyleApp with !! and index vibrationLevels by vibrationLevel; before it, those are
     * null or empty and the screen would crash while loading.
     */
    override fun init(layoutResourceId: Int) {
        super.init(R.layout.activity_settings)
        initData()
        isMapStyleChanged = 0
        val rlLongVibration = findViewById<RelativeLayout>(R.id.rlLongVibration)
        val rlSystemVibration = findViewById<RelativeLayout>(R.id.rlSystemVibration)
        layoutMapStyleSetting = findViewById(R.id.layout_settings_map_style)
        layoutNavigationAppSetting = findViewById(R.id.layout_settings_navigation)
        val rlGoogleMap = findViewById<RelativeLayout>(irlGoogleMap)
        val rlWaze = findViewById<RelativeLayout>(irlWaze)
        imageLightMap = findViewById(R.id.imageLightMap)
        imageDarkMap = findViewById(R.id.imageDarkMap)
        imageGoogleMap = findViewById(R.id.imageGoogleMap)
        imageWaze = findViewById(R.id.imageWaze)
        tvLightMap = findViewById(R.id.tvLightMap)
        tvDarkMap = findViewById(R.id.tvDarkMap)
        tvGoogleMap = findViewById(R.id.tvGoogleMap)
        tvWaze = findViewById(R.id.tvWaze)

        val rlDarkMap = findViewById<RelativeLayout>(R.id.rlDarkMap)
        val rlLightMap = findViewById<RelativeLayout>(R.id.rlLightMap)

        imgFoot = findViewById(R.id.imgFoot)
        imgCycle = findViewById(R.id.imgCycle)
        imgScooter = findViewById(R.id.imgScooter)
        imgBike = findViewById(R.id.imgBike)
        imgCar = findViewById(R.id.imgCar)
        imgTruck = findViewById(R.id.imgTruck)
        imgVan = findViewById(R.id.imgVan)
        imgJetSky = findViewById(R.id.imgJetSky)

        etModel = findViewById(R.id.etModel)
        etLicensePlate = findViewById(R.id.etLicensePlate)
        etColor = findViewById(R.id.etColor)

        rlFoot = findViewById(R.id.rlFoot)
        rlCycle = findViewById(R.id.rlCycle)
        rlScooter = findViewById(R.id.rlScooter)
        rlBike = findViewById(R.id.rlBike)
        rlCar = findViewById(R.id.rlCar)
        rlVan = findViewById(R.id.rlVan)
        rlJetSky = findViewById(R.id.rlJetSky)
        rlTrucke = findViewById(R.id.rlTrucke)

        rvLanguageList = findViewById(R.id.rvLanguage)
        rvRingtoneList = findViewById(R.id.rvRingtone)
        rvRights = findViewById(R.id.settings_rv_rights)

        btnSubmitVehicleType = findViewById(R.id.btnSubmitVehicleType)
        imageLong = findViewById(R.id.imageLong)
        imageSystem = findViewById(R.id.imageSystem)
        layoutVibrationSetting = findViewById(R.id.layout_settings_vibration)
        layoutLanguageSetting = findViewById(R.id.layout_settings_language)
        layoutVehicleSetting = findViewById(R.id.layout_settings_vehicle)
        layoutRingtoneSetting = findViewById(R.id.layout_settings_ringtone)
        vOverlay = findViewById(R.id.vOverlay)

        val rlEditVehicle: RelativeLayout = findViewById(R.id.rlEditVehicle)
        vVehicleIcon = findViewById(R.id.vVehicleIcon)
        tvVehicleName = findViewById(R.id.tvVehicleName)
        val rlToggleMapTraffic: RelativeLayout = findViewById(iToggleMapTraffic)
        val rlToggleKeepScreenOn: RelativeLayout = findViewById(R.id.rlToggleKeepScreenOn)
        chkToggleMapTraffic = findViewById(R.id.chkToggleMapTraffic)
        chkToggleKeepScreenOn = findViewById(R.id.chkToggleKeepScreenOn)
        val rlChangeNavigationApp: RelativeLayout = findViewById(iChangeNavigationApp)
        tvNavigationApp = findViewById(R.id.tvNavigationApp)
        // navigationApp was resolved from the stored code in initData; its string resource becomes
        // the row label.
        tvNavigationApp.text = Restring.getString(this, navigationApp!!.res)
        val rlChangeMapStyle: RelativeLayout = findViewById(iChangeMapStyle)
        layoutRights = findViewById(R.id.layout_settings_right)
        tvMapStyleApp = findViewById(R.id.tvMapStyle)
        tvMapStyleApp.text = Restring.getString(this, mapStyleApp!!.styleName)
        val rlToggleNotificationSound: RelativeLayout = findViewById(iToggleNotificationSound)
        tvNotificationsTone = findViewById(R.id.tvNotificationsTone)
        // Falls back to the translated default label when no tone name has been stored.
        tvNotificationsTone.text =
            Utils.assign(notificationTone, Restring.getString(this, R.string.default_text))
        val rlToggleNotificationVibrations: RelativeLayout =
            findViewById(iToggleNotificationVibrations)
        tvNotificationVibrations = findViewById(R.id.tvNotificationVibrations)
        // Throws if the stored level is not a valid index into the VibrationLevel entries.
        tvNotificationVibrations.text = vibrationLevels[vibrationLevel]

        val rlChangeLanguage: RelativeLayout = findViewById(iChangeLanguage)
        tvChangeLanguage = findViewById(R.id.tvChangeLanguage)
        tvChangeLanguage.text = language?.langName

        val rlTogglePowerSaver: RelativeLayout = findViewById(iTogglePowerSaver)
        chkTogglePowerSaver = findViewById(R.id.chkTogglePowerSaver)

        val rlNavHelper: RelativeLayout = findViewById(iNavHelper)
        chkNavHelper = findViewById(R.id.chkNavHelper)
        val vNavHelperSeperator = findViewById<View>(R.id.vNavHelperSeperator)

        chkRepeatNotifications = findViewById(R.id.chkRepeatNotifications)
        chkAlwaysOnNotifications = findViewById(R.id.chkAlwaysOnNotifications)
        val rlRepeatNotifications: RelativeLayout = findViewById(iRepeatNotifications)
        val rlAlwaysOnNotifications: RelativeLayout = findViewById(R.id.rlAlwaysOnNotifications)
        val tvAppVersion = findViewById<TextView>(R.id.tvAppVersion)
        tvAppVersion.text =
            Restring.getString(this, R.string.version_text) + " " + Dependencies.getAppVersionName(this)

        //--------------------------------------------------------
        // Back button
        //--------------------------------------------------------
        val llBack = findViewById<LinearLayout>(iBack)
        rlSendLogs = findViewById(R.id.rlSendLogs)
        rlAutoStart = findViewById(R.id.rlAutoStart)
        rlSendLogs?.visibility = View.GONE
        // The auto-start row is shown only when the helper reports that an auto-start permission
        // screen is available on this device.
        rlAutoStart?.visibility = if (AutoStartPermissionHelper.getInstance()
                .isAutoStartPermissionAvailable(this)
        ) View.VISIBLE else View.GONE
        // Every row, the submit button, the three text fields and the overlay are routed to
        // onClick; the vehicle type tiles are not in this list and go through onSelectVehicleType.
        Utils.setOnClickListener(
            this,
            rlEditVehicle,
            rlToggleMapTraffic,
            rlToggleKeepScreenOn,
            rlChangeNavigationApp,
            rlChangeMapStyle,
            rlToggleNotificationSound,
            rlToggleNotificationVibrations,
            rlChangeLanguage,
            rlTogglePowerSaver,
            rlRepeatNotifications,
            rlAlwaysOnNotifications,
            llBack,
            rlNavHelper,
            rlLongVibration,
            rlSystemVibration,
            btnSubmitVehicleType,
            etColor,
            etLicensePlate,
            etModel,
            vOverlay,
            rlGoogleMap,
            rlWaze,
            rlDarkMap,
            rlLightMap,
            findViewById(R.id.rlRights),
            rlSendLogs,
            rlAutoStart
        )
        // Setting isChecked here happens before the change listeners are attached, so the initial
        // tints have to be applied by the blocks below.
        chkToggleMapTraffic.isChecked = mapTraffic
        chkToggleKeepScreenOn.isChecked = keepScreenOn
        chkTogglePowerSaver.isChecked = powerSaving
        chkRepeatNotifications.isChecked = repeatNotifications
        chkAlwaysOnNotifications.isChecked = alwaysOnNotifications
        // Overlay permission can only be queried from API 23 on, so the navigation helper row is
        // shown only there, with its switch reflecting the current permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rlNavHelper.visibility = View.VISIBLE
            vNavHelperSeperator.visibility = View.VISIBLE
            chkNavHelper.isChecked = Settings.canDrawOverlays(this)
        }
        // Only checked switches are tinted here; an unchecked switch keeps its default track until
        // it is first toggled.
        if (chkToggleMapTraffic.isChecked) {
            val trackDrawable: Drawable? = chkToggleMapTraffic.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        if (chkToggleKeepScreenOn.isChecked) {
            val trackDrawable: Drawable? = chkToggleKeepScreenOn.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        if (chkTogglePowerSaver.isChecked) {
            val trackDrawable: Drawable? = chkTogglePowerSaver.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        if (chkNavHelper.isChecked) {
            val trackDrawable: Drawable? = chkNavHelper.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        if (chkRepeatNotifications.isChecked) {
            val trackDrawable: Drawable? = chkRepeatNotifications.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        if (chkAlwaysOnNotifications.isChecked) {
            val trackDrawable: Drawable? = chkAlwaysOnNotifications.trackDrawable
            if (trackDrawable != null) trackDrawable.setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.green
                ), PorterDuff.Mode.SRC_IN
            )
        }
        // Each listener tints its switch track green when on and with the separator color when
        // off; SRC_IN replaces the track's own colors with the filter color. Because changeSetting
        // and onActivityResult set isChecked directly, these listeners also fire on those changes.
        chkToggleMapTraffic.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkToggleMapTraffic.isChecked) {
                    val trackDrawable: Drawable? = chkToggleMapTraffic.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(this@SettingsActivity, R.color.green),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkToggleMapTraffic.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity, R.color.separator
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
        chkToggleKeepScreenOn.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkToggleKeepScreenOn.isChecked) {
                    val trackDrawable: Drawable? = chkToggleKeepScreenOn.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.green
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkToggleKeepScreenOn.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.separator
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
        chkTogglePowerSaver.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkTogglePowerSaver.isChecked) {
                    val trackDrawable: Drawable? = chkTogglePowerSaver.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.green
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkTogglePowerSaver.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.separator
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
        chkNavHelper.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkNavHelper.isChecked) {
                    val trackDrawable: Drawable? = chkNavHelper.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.green
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkNavHelper.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.separator
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
        chkRepeatNotifications.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkRepeatNotifications.isChecked) {
                    val trackDrawable: Drawable? = chkRepeatNotifications.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity, R.color.green
                        ), PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkRepeatNotifications.trackDrawable
                    if (trackDrawable != null) trackDrawable.setColorFilter(
                        ContextCompat.getColor(
                            this@SettingsActivity,
                            R.color.separator
                        ), PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
        chkAlwaysOnNotifications.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if (chkAlwaysOnNotifications.isChecked) {
                    val trackDrawable: Drawable? = chkAlwaysOnNotifications.trackDrawable
                    trackDrawable?.setColorFilter(
                        ContextCompat.getColor(this@SettingsActivity, R.color.green),
                        PorterDuff.Mode.SRC_IN
                    )
                } else {
                    val trackDrawable: Drawable? = chkAlwaysOnNotifications.trackDrawable
                    trackDrawable?.setColorFilter(
                        ContextCompat.getColor(this@SettingsActivity, R.color.separator),
                        PorterDuff.Mode.SRC_IN
                    )
                }
            }
        })
      // The stored vibration level, navigation app and map style are read again to choose which
      // option in each sheet shows the blue marker; code 0 selects the first option, any other
      // value the second.
      vibrationLevel = appManagerInstance.getNotificationVibration(
          this@SettingsActivity
      )
      // This local Int shadows the navigationApp field of enum type for the rest of init.
      val navigationApp : Int= appManagerInstance.getNavigationApp(this)
        if(vibrationLevel == 0){
            imageLong?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem?.setImageResource(R.drawable.ic_right_triangle_black)
        }else{
            imageSystem?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong?.setImageResource(R.drawable.ic_right_triangle_black)
        }
        if(navigationApp == 0){
            imageGoogleMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze?.setImageResource(R.drawable.ic_right_triangle_black)
        }else{
            imageWaze?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap?.setImageResource(R.drawable.ic_right_triangle_black)
        }
        val mapApp  = appManagerInstance.getMapStyleApp(this)
        if(mapApp ==0){
            imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
            imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
        }else{
            imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
            imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)
        }

        // Runs last so every label it sets already has its view found.
        setStrings()
    }

    /**
     * Applies the translated strings to the screen's labels.
     */
    private fun setStrings() {
        val tvTitle = findViewById<View>(com.RescueMate.Driver.R.id.tvTitle) as TextView
        tvTitle.text = Restring.getString(this, R.string.settings)
        (findViewById<View>(R.id.tvVehicleLabel) as TextView).text =
            Restring.getString(this, R.string.vehicle)
        (findViewById<View>(R.id.tvNotificationText) as TextView).text =
            Restring.getString(this, R.string.notifications_text)
        (findViewById<View>(R.id.tvNotificationsToneText) as TextView).text =
            Restring.getString(this, R.string.notifications_tone_text)
        (findViewById<View>(R.id.tvVibrationLabel) as TextView).text =
            Restring.getString(this, R.string.vibrations_text)
        (findViewById<View>(R.id.tvRepeatLabel) as TextView).text =
            Restring.getString(this, R.string.repeat_text)
        (findViewById<View>(R.id.tvAlwaysOnLabel) as TextView).text =
            Restring.getString(this, R.string.always_on)
        (findViewById<View>(R.id.tvAdvancedLabel) as TextView).text =
            Restring.getString(this, R.string.advanced_text)
        (findViewById<View>(R.id.tvLanguageLabel) as TextView).text =
            Restring.getString(this, R.string.language_text)
        (findViewById<View>(R.id.tvNavigationLabel) as TextView).text =
            Restring.getString(this, R.string.navigation)
        (findViewById<View>(R.id.tvMapStyleLabel) as TextView).text =
            Restring.getString(this, R.string.map_style)
        (findViewById<View>(R.id.tvShowTraffic) as TextView).text =
            Restring.getString(this, R.string.show_traffic_text)
        (findViewById<View>(R.id.tvPowerSaver) as TextView).text =
            Restring.getString(this, R.string.power_saving_mode_text)
        (findViewById<View>(R.id.tvExerciseRights) as TextView).text =
            Restring.getString(this, R.string.exercise_your_rights)
        (findViewById<View>(R.id.tvNavigationHelper) as TextView).text =
            Restring.getString(this, R.string.nav_helper_text)
        (findViewById<View>(R.id.tvChooseLanguage) as TextView).text =
            Restring.getString(this, R.string.choose_language)
        (findViewById<View>(R.id.tvChooseMapStyleLabel) as TextView).text =
            Restring.getString(this, R.string.choose_map_style)
        // tvLightMap and tvDarkMap are lateinit and already assigned in init, so the !! has no
        // effect here.
        tvLightMap!!.text = Restring.getString(this, R.string.day_view)
        tvDarkMap!!.text = Restring.getString(this, R.string.night_view)

        (findViewById<View>(R.id.tvChooseNavigationMap) as TextView).text =
            Restring.getString(this, R.string.choose_navigation_map)
        (findViewById<View>(R.id.tvGoogleMap) as TextView).text =
            Restring.getString(this, R.string.google_map)
        (findViewById<View>(R.id.tvWaze) as TextView).text =
            Restring.getString(this, R.string.waze)
        (findViewById<View>(R.id.tvChooseExerciseRights) as TextView).text =
            Restring.getString(this, R.string.exercise_your_rights)
        (findViewById<View>(R.id.tvChooseRingtone) as TextView).text =
            Restring.getString(this, R.string.choose_notifications_ringtone)
        (findViewById<View>(R.id.tvChooseVehicleType) as TextView).text =
            Restring.getString(this, R.string.choose_vehicle_type)
        etModel?.floatingLabelText = Restring.getString(this, R.string.model_text)
        etLicensePlate?.floatingLabelText = Restring.getString(this, R.string.license_plate_text)
        etColor?.floatingLabelText = Restring.getString(this, R.string.color_text)
        etModel?.hint = Restring.getString(this, R.string.model_text)
        etLicensePlate?.hint = Restring.getString(this, R.string.license_plate_text)
        etColor?.hint = Restring.getString(this, R.string.color_text)
        btnSubmitVehicleType?.text = Restring.getString(this, R.string.submit)
        (findViewById<View>(R.id.tvChooseVibrationStyle) as TextView).text =
            Restring.getString(this, R.string.choose_vibration_style)
        (findViewById<View>(R.id.tvSystemVibration) as TextView).text =
            Restring.getString(this, R.string.system_text)
        (findViewById<View>(R.id.tvLongVibrartion) as TextView).text =
            Restring.getString(this, R.string.long_text)

    }

    /**
     * Saved instance state wins over intent extras, so a recreated activity keeps the vehicle data
     * it had rather than the data it was first opened with; both use the FleetInfo class name as
     * key.
     */
    override fun render(savedInstanceState: Bundle?) {
        var bundle = savedInstanceState
        if (bundle == null) bundle = intent.extras
        if (bundle != null) {
            fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
        }
        // With no FleetInfo nothing vehicle-related is filled, and the vehicle row keeps its
        // layout defaults.
        if (fleetInfo == null) {
            return
        }
        // The transport code is parsed from the stored string with 0 as the fallback passed to
        // Utils.toInt, then mapped to a TransportType that drives tile highlighting and field
        // visibility.
        val transportId = Utils.toInt(fleetInfo?.transport_type, 0)
        val transportType = TransportType.getTransportTypeByCode(transportId)
        manageIconUI(transportType)
        etModel?.setText(Utils.assign(fleetInfo?.transport_desc))
        etColor?.setText(Utils.assign(fleetInfo?.color))
        etLicensePlate?.setText(Utils.assign(fleetInfo?.license))

        // Shows the stored type on the main vehicle row and clears isVehicleInfoSaving.
        onVehicleInfoChange()
    }

    /**
     * Loads every stored setting into fields before any view is touched; isVehicleInfoSaving
     * starts false because no request has been sent from this instance.
     */
    private fun initData() {
        isVehicleInfoSaving = false
        appManagerInstance = appManager
        // One message per VibrationLevel entry, keeping the enum's order so the stored index
        // selects the matching text.
        vibrationLevels = arrayOf(*Constants.VibrationLevel.values().map { it.getMessage(this) }.toTypedArray())
        mapTraffic = appManagerInstance.getSetting(this, Keys.Setting.TRAFFIC_ON_MAP)
        keepScreenOn = appManagerInstance.getSetting(this, Keys.Setting.KEEP_SCREEN_ON)
        powerSaving = appManagerInstance.getSetting(this, Keys.Setting.POWER_SAVING)
       repeatNotifications = appManagerInstance.getSetting(this, Keys.Setting.REPEAT_NOTIFICATIONS);
        alwaysOnNotifications = appManagerInstance.getSetting(this, Keys.Setting.ALWAYS_ON_NOTIFICATIONS);
        // notificationTone is left null when no name is stored, which makes the label fall back to
        // the default text.
        if (appManagerInstance.getNotificationToneName(this) != null) {
            notificationTone = appManagerInstance.getNotificationToneName(this)
        }
        vibrationLevel = appManagerInstance.getNotificationVibration(this)
        val languageCode: String = appManagerInstance.getLanguage(this)
        language = Constants.AppLanguage.getLanguageByCode(languageCode)
        navigationApp = Constants.NavigationApps.getNavigationApp(appManagerInstance.getNavigationApp(this))
        mapStyleApp = Constants.MapStyleApps.getMapStyleApp(appManagerInstance.getMapStyleApp(this))
    }

    /**
     * Logs the hardware back press separately from the on-screen back button, then shares the same
     * handling.
     */
    override fun onBackPressed() {
        appManager.logFirebaseEvent("action_settings_android_back")
        performBackAction()
    }

    /**
     * Closes only the first visible sheet in this fixed order, so with two sheets open one back
     * press closes one of them. Only when no sheet is open does it try to leave the screen, and it
     * stops the ringtone preview in every case except the early return.
     */
    private fun performBackAction() {
        if (layoutVehicleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting)
        } else if (layoutRingtoneSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting)

        } else if (layoutLanguageSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting)

        } else if (layoutVibrationSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting)

        } else if (layoutNavigationAppSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting)

        } else if (layoutMapStyleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting)

        } else if (layoutRights!!.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights)

        } else {
            // While a vehicle update is pending, leaving is refused with a snackbar and the early
            // return also skips stopMediaPlayer.
            if (isVehicleInfoSaving) {
                Utils.snackBar(
                    this,
                    Restring.getString(this, R.string.please_wait_while_updating_data_text),
                    findViewById(R.id.rlParent),
                    Codes.SnackBarType.MESSAGE
                )
                return
            } else {
                // The caller receives the possibly updated FleetInfo and the 0 or 1 map style
                // flag; RESULT_OK is sent even when nothing changed.
                val bundle = Bundle()
                bundle.putParcelable(FleetInfo::class.java.name, fleetInfo)
                bundle.putInt("map_style_changed", isMapStyleChanged)
                setResult(RESULT_OK, Intent().putExtras(bundle))
                Transition.exit(this)
            }
        }
        stopMediaPlayer()
    }

    /**
     * The keyboard is hidden for every click first; taps on the three text fields then reopen it
     * for the tapped field.
     */
    override fun onClick(view: View) {
        Utils.hideSoftKeyboard(this)
        when (view.id) {
            R.id.rlEditVehicle -> openVehicleInfo()

            iBack -> {
                appManager.logFirebaseEvent("action_settings_back")
                performBackAction()
            }

            iToggleMapTraffic -> {
                // Each toggle flips the local flag, persists it through changeSetting, which also
                // moves the switch and so triggers the tint listener, and logs the new value.
                mapTraffic = !mapTraffic
                changeSetting(Keys.Setting.TRAFFIC_ON_MAP, chkToggleMapTraffic, mapTraffic)
                logEvent("hamburger_settings_map_show_traffic", mapTraffic)
            }

            R.id.rlToggleKeepScreenOn -> {
                keepScreenOn = !keepScreenOn
                // Keep-screen-on is applied to this activity immediately as well as stored.
                AppManager.getInstance().keepScreenOnSetting(keepScreenOn, this)
                changeSetting(Keys.Setting.KEEP_SCREEN_ON, chkToggleKeepScreenOn, keepScreenOn)
                logEvent("keep_screen_on_setting", keepScreenOn)
            }

            iToggleNotificationSound -> {
                appManager.logFirebaseEvent("setting_notifications_tone")
                openNotificationSoundChooser()
            }

            iToggleNotificationVibrations -> openVibrationLevelSelector()

            iChangeLanguage -> openLanguageSelector()

            iChangeNavigationApp -> openNavigationAppSelector()

            iChangeMapStyle -> openMapStyleSelector()

            iTogglePowerSaver -> {
                powerSaving = !powerSaving
                changeSetting(Keys.Setting.POWER_SAVING, chkTogglePowerSaver, powerSaving)
                logEvent("hamburger_settings_battery_power_saving", powerSaving)
            }

            iRepeatNotifications -> {
                repeatNotifications = !repeatNotifications
                logEvent("setting_notifications_repeat", repeatNotifications)
                changeSetting(Keys.Setting.REPEAT_NOTIFICATIONS, chkRepeatNotifications, repeatNotifications)
            }

            R.id.rlAlwaysOnNotifications -> {
                alwaysOnNotifications = !alwaysOnNotifications
                logEvent(
                    "setting_notifications_always_on",
                    alwaysOnNotifications
                )
                changeSetting(Keys.Setting.ALWAYS_ON_NOTIFICATIONS, chkAlwaysOnNotifications, alwaysOnNotifications)
            }

            iNavHelper -> openOverlayPermission()

            // The system vibration row maps to index 1 and the long row to index 0; init and
            // selectVibrationLevel use the same mapping for the markers.
            R.id.rlSystemVibration -> selectVibrationLevel(1)

            R.id.rlLongVibration -> selectVibrationLevel(0)

            R.id.btnSubmitVehicleType -> closeVehicleInfo()

            R.id.etColor -> Utils.showSoftKeyboard(this, etColor)

            R.id.etModel -> Utils.showSoftKeyboard(this, etModel)

            R.id.etLicensePlate -> Utils.showSoftKeyboard(this, etLicensePlate)

            R.id.vOverlay -> closeOverlayLayout()

            // Navigation choices and map styles are passed as codes: 0 for the first option in
            // each sheet, 1 for the second.
            irlGoogleMap -> closeNavigationAppSelector(0)

            irlWaze -> closeNavigationAppSelector(1)

            R.id.rlLightMap -> closeMapStyleSelector(0)

            R.id.rlDarkMap -> closeMapStyleSelector(1)

            R.id.rlRights -> openRightsSelector()

            R.id.rlSendLogs -> sendLogFiles()

            R.id.rlAutoStart -> AutoStartPermissionHelper.getInstance()
                .getAutoStartPermission(this)
        }
    }

    /**
     * Opens the system overlay permission screen for this package; the outcome is read back in
     * onActivityResult. Any failure to start it is swallowed, so the tap then does nothing.
     */
    private fun openOverlayPermission() {
        try {
            val appName = getPackageName()
            val intent =
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$appName"))
            // 527 is the request code checked in onActivityResult
            startActivityForResult(intent, Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
            overridePendingTransition(R.anim.right_in, R.anim.left_out)
        } catch (e: Exception) {
            // Ignored
        }
    }

    /**
     * Builds a fresh adapter from fleetInfo's rights list each time the sheet opens; fleetInfo
     * must be non-null here.
     */
    private fun openRightsSelector() {
        val manager = LinearLayoutManager(this)
        rvRights!!.layoutManager = manager
        rvRights!!.adapter = RightsAdapter(this, fleetInfo!!.fleetRights)
        openLayoutWithAnimation(layoutRights)
    }

    /**
     * Sends the boolean under the key "selected" so toggle events share one payload shape.
     */
    private fun logEvent(eventName: String, value: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean("selected", value)
        appManager.logFirebaseEvent(eventName, bundle)
    }

    private fun openVibrationLevelSelector() {
        openLayoutWithAnimation(layoutVibrationSetting)
        appManager.logFirebaseEvent("hamburger_settings_vibration")
    }

    /**
     * Moves the blue marker to the chosen option, updates the row label with the matching
     * vibrationLevels entry, persists the index, logs the label and closes the sheet. For level 1
     * the label is vibrationLevels[1] and the system row gets the marker.
     */
    private fun selectVibrationLevel(level: Int) {
        vibrationLevel = level
        if(level ==0){
            imageLong!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageSystem!!.setImageResource(R.drawable.ic_right_triangle_black)
        }else{
            imageSystem!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageLong!!.setImageResource(R.drawable.ic_right_triangle_black)
        }
        tvNotificationVibrations.text = vibrationLevels[level]
        appManagerInstance.setNotificationVibration(this, level)
        val params = Bundle()
        params.putString("Selected Vibration level", vibrationLevels[level])
        appManager.logFirebaseEvent("hamburger_settings_vibration_selected", params)
        closeLayoutWithAnimation(layoutVibrationSetting)
    }

    /**
     * The language sheet opens only after the list has been fetched; see getAllLanguages.
     */
    private fun openLanguageSelector() {
        getAllLanguages()
    }

    /**
     * Both parameters are non-null String types, so the null checks always pass and the
     * translation request is always sent.
     */
    override fun onLanguageSelected(languageName: String, languageCode: String) {
        if (languageName != null && languageCode != null) {
            getTranslation(languageName, languageCode)
        }
    }

    private fun openNavigationAppSelector() {
        openLayoutWithAnimation(layoutNavigationAppSetting)
        appManager.logFirebaseEvent("hamburger_settings_navigaton")
    }

    /**
     * Unlike the map style sheet, this stores and logs the choice even when it equals the current
     * one. The row label copies the text of the chosen option's TextView.
     */
    private fun closeNavigationAppSelector(navigationAppCode: Int) {
        val bundle = Bundle()
        if (navigationAppCode == 0) {
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageWaze!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvGoogleMap.text
            appManagerInstance.setNavigationApp(this, navigationAppCode)
            bundle.putString("selected_app:", "" + tvGoogleMap.text)
        } else {
            imageWaze!!.setImageResource(R.drawable.ic_right_traingle_blue)
            imageGoogleMap!!.setImageResource(R.drawable.ic_right_triangle_black)
            tvNavigationApp.text = tvWaze.text
            appManagerInstance.setNavigationApp(this, navigationAppCode)
            bundle.putString("selected_app:", "" + tvWaze.text)
        }
        appManager.logFirebaseEvent("hamburger_settings_navigation_selected", bundle)
        closeLayoutWithAnimation(layoutNavigationAppSetting)
    }

    private fun openMapStyleSelector() {
        appManager.logFirebaseEvent("hamburger_settings_map_style")
        openLayoutWithAnimation(layoutMapStyleSetting)
    }

    /**
     * Acts only when the choice differs from the stored style: for example with 0 stored, tapping
     * rlDarkMap stores 1, copies tvDarkMap's text to the row and sets isMapStyleChanged to 1,
     * while tapping rlLightMap only closes the sheet.
     */
    private fun closeMapStyleSelector(mapStyleCode: Int) {
        val bundle = Bundle()
        if (appManagerInstance.getMapStyleApp(this) != mapStyleCode) {
            if (mapStyleCode == 0) {
                imageLightMap?.setImageResource(R.drawable.ic_right_traingle_blue)
                imageDarkMap?.setImageResource(R.drawable.ic_right_triangle_black)
                appManagerInstance.setMapStyleApp(this, mapStyleCode)
                bundle.putString("selected_app:", "" + tvLightMap.text)
                tvMapStyleApp.text = tvLightMap.text
            } else {
                imageLightMap?.setImageResource(R.drawable.ic_right_triangle_black)
                imageDarkMap?.setImageResource(R.drawable.ic_right_traingle_blue)
                bundle.putString("selected_app:", "" + tvDarkMap.text)
                appManagerInstance.setMapStyleApp(this, mapStyleCode)
                tvMapStyleApp.text = tvDarkMap.text
            }
            isMapStyleChanged = 1
            appManager.logFirebaseEvent("hamburger_settings_map_style_selected", bundle)
        }
        closeLayoutWithAnimation(layoutMapStyleSetting)
    }

    /**
     * A new RingtoneAdapter is created on every opening, with this activity as its selection
     * callback.
     */
    private fun openNotificationSoundChooser() {
        rvRingtoneList!!.layoutManager = LinearLayoutManager(this)
        rvRingtoneList!!.adapter = RingtoneAdapter(this)
        openLayoutWithAnimation(layoutRingtoneSetting)
    }

    /**
     * Called when a ringtone is picked; an empty or missing name falls back to the default label,
     * and any preview still playing is stopped.
     */
    override fun closeNotificationSoundChooser(ringtoneName: String) {
        tvNotificationsTone!!.text =
            Utils.assign(ringtoneName, Restring.getString(this, R.string.default_text))
        closeLayoutWithAnimation(layoutRingtoneSetting)
        stopMediaPlayer()
    }

    /**
     * Persists first and then moves the switch, whose change listener updates the tint.
     */
    private fun changeSetting(setting: Keys.Setting, chkIndicator: SwitchCompat?, enabled: Boolean) {
        appManagerInstance.saveSetting(this, setting, enabled)
        chkIndicator!!.isChecked = enabled
    }

    /**
     * The permission screen's result code is not used; the switch instead re-reads the actual
     * overlay permission, so it stays correct even if the user backs out.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Codes.Request.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                chkNavHelper.isChecked = Settings.canDrawOverlays(this)
            }
        }
    }

    /**
     * Refreshes the main vehicle row from fleetInfo's stored type: a type code of 0 hides the
     * icon, any other shows its small icon. It also clears isVehicleInfoSaving, which lets the
     * back action leave again.
     */
    internal fun onVehicleInfoChange() {
        val transportId = Utils.toInt(fleetInfo!!.transport_type, 0)
        val transportType = TransportType.getTransportTypeByCode(transportId)
        if (transportType.code == 0) {
            vVehicleIcon.visibility = View.GONE
        } else {
            vVehicleIcon.visibility = View.VISIBLE
            vVehicleIcon.setBackgroundResource(transportType.smallIconResourceId)
        }
        tvVehicleName.visibility = View.VISIBLE
        tvVehicleName.text = Restring.getString(this, transportType.textResourceId)
        isVehicleInfoSaving = false
    }

    /**
     * Stores fleetInfo so render can restore it after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Shows the vehicle sheet and overlay as the slide starts; once the slide ends, the tiles and
     * fields are reset to the stored type, which discards unsaved picks from an earlier opening.
     */
    private fun openVehicleInfo() {
        YoYo.with(Techniques.SlideInUp).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                layoutVehicleSetting.visibility = View.VISIBLE
                vOverlay.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                val transportId = Utils.toInt(fleetInfo!!.transport_type, 0)
                val transportType = TransportType.getTransportTypeByCode(transportId)
                manageIconUI(transportType)
            }

            override fun onAnimationCancel(animation: Animator) {
                // Not used
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Not used
            }
        }).duration(400).playOn(layoutVehicleSetting)
    }

    /**
     * Copies the highlighted type's name and icon to the main row, showing the icon only for a
     * non-zero resource id, then closes the sheet and saves. The row updates before the server
     * confirms the change.
     */
    private fun closeVehicleInfo() {
        Utils.hideSoftKeyboard(this@SettingsActivity)
        tvVehicleName!!.visibility = View.VISIBLE
        tvVehicleName!!.text = selectedVehicleName
        vVehicleIcon!!.setBackgroundResource(selectedVehicleIcon)
        if (selectedVehicleIcon != 0) {
            vVehicleIcon!!.visibility = View.VISIBLE
        }
        closeLayoutWithAnimation(layoutVehicleSetting)
        saveVehicleInfo()
    }

    /**
     * Resets every tile, then records the chosen type and refills the fields. Saved model, color
     * and plate return only when the chosen type equals the stored one; for example, with CAR
     * stored, picking BIKE clears all three, and picking CAR again restores them. SELECT and FOOT
     * then hide all three fields, BICYCLE keeps only color, and the other types keep all three and
     * focus the model field.
     */
    private fun manageIconUI(transportType: TransportType) {
        resetVehicleIconUI()
        selectedVehicleType = transportType.code
        selectedVehicleIcon = transportType.smallIconResourceId
        selectedVehicleName = Restring.getString(this, transportType.textResourceId)
        // Comparing against the stored type rather than selectedVehicleType is what lets switching
        // back to the saved vehicle restore its details.
        val transportId = Utils.toInt(fleetInfo!!.transport_type, 0)
        if (transportType == TransportType.getTransportTypeByCode(transportId)) {
            etColor?.setText(Utils.assign(fleetInfo!!.color))
            etModel?.setText(Utils.assign(fleetInfo!!.transport_desc))
            etLicensePlate?.setText(Utils.assign(fleetInfo!!.license))
        } else {
            etColor?.setText("")
            etModel?.setText("")
            etLicensePlate?.setText("")
        }

        when (transportType) {
            TransportType.SELECT -> {
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                Utils.setVisibility(View.GONE, etColor, etModel, etLicensePlate)
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }

            TransportType.FOOT -> {
                imgFoot!!.setBackgroundResource(R.drawable.walk_large_selected)
                rlFoot!!.setBackgroundResource(R.drawable.green_rounded_border)
                etColor!!.visibility = View.GONE
                etColor!!.setText("")
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                Utils.hideSoftKeyboard(this, etModel, etColor, etLicensePlate)
            }
            TransportType.BICYCLE -> {
                etModel!!.setText("")
                etLicensePlate!!.setText("")
                rlCycle!!.setBackgroundResource(R.drawable.green_rounded_border)
                etModel!!.visibility = View.GONE
                etLicensePlate!!.visibility = View.GONE
                imgCycle!!.setBackgroundResource(R.drawable.cycle_large_selected)
                Utils.showSoftKeyboard(this, etColor)
            }
            TransportType.SCOOTER -> {
                rlScooter!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgScooter!!.setBackgroundResource(R.drawable.scooter_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            TransportType.BIKE -> {
                rlBike!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgBike!!.setBackgroundResource(R.drawable.bike_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            TransportType.CAR -> {
                rlCar!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgCar!!.setBackgroundResource(R.drawable.car_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            TransportType.VAN -> {
                rlVan!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_white)
                Utils.showSoftKeyboard(this, etModel)
            }

            TransportType.TRUCK -> {
                rlTrucke!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgTruck!!.setBackgroundResource(R.drawable.truck_large_selected)
                Utils.showSoftKeyboard(this, etModel)
            }
            TransportType.JETSKY -> {
                rlJetSky!!.setBackgroundResource(R.drawable.green_rounded_border)
                imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_white)
                Utils.showSoftKeyboard(this, etModel)
            }
            else -> {
            }
        }
    }

    /**
     * Puts every tile back to its grey, unselected look and makes all three fields visible again,
     * so manageIconUI only has to mark the chosen tile and hide fields.
     */
    private fun resetVehicleIconUI() {
        rlFoot!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCycle!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlScooter!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlBike!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlVan!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlJetSky!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlCar!!.setBackgroundResource(R.drawable.grey_rounded_border)
        rlTrucke!!.setBackgroundResource(R.drawable.grey_rounded_border)
        imgCar!!.setBackgroundResource(R.drawable.car_large)
        imgBike!!.setBackgroundResource(R.drawable.bike_large)
        imgScooter!!.setBackgroundResource(R.drawable.scooter_large)
        imgCycle!!.setBackgroundResource(R.drawable.cycle_large)
        imgFoot!!.setBackgroundResource(R.drawable.walk_large)
        imgVan!!.setBackgroundResource(R.drawable.ic_mini_van_black)
        imgJetSky!!.setBackgroundResource(R.drawable.ic_jetsky_black)
        imgTruck!!.setBackgroundResource(R.drawable.truck_large)
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etLicensePlate!!.visibility = View.VISIBLE
        etColor!!.visibility = View.VISIBLE
        etModel!!.visibility = View.VISIBLE
        etColor!!.clearFocus()
    }

    /**
     * Sends nothing when the type and all three texts match the stored values; for example, with
     * the type unchanged and the color edited from "red" to "blue", only isColorChanged is true
     * and the request is sent. Missing stored values are compared after Utils.assign, the same
     * helper used to fill the fields.
     */
    internal fun saveVehicleInfo() {
        val isTypeChanged = (selectedVehicleType != Utils.toInt(fleetInfo!!.transport_type, 0))
        val isDescChanged = Utils.get(etModel) != Utils.assign(fleetInfo!!.transport_desc)
        val isColorChanged = Utils.get(etColor) != Utils.assign(fleetInfo!!.color)
        val isLicenceChanged = Utils.get(etLicensePlate) != Utils.assign(fleetInfo!!.license)
        if (!isTypeChanged && !isDescChanged && !isColorChanged && !isLicenceChanged) {
            return
        }
        // Set before the request so back navigation is blocked until the response path calls
        // onVehicleInfoChange.
        isVehicleInfoSaving = true

        // Fields the chosen type does not use are emptied before they are read, so FOOT or SELECT
        // send empty strings for all three fields and BICYCLE sends only a color.
        when (TransportType.getTransportTypeByCode(selectedVehicleType)) {
            TransportType.SELECT, TransportType.FOOT -> {
                etLicensePlate!!.setText("")
                etModel!!.setText("")
                etColor!!.setText("")
            }
            TransportType.BICYCLE -> {
                etLicensePlate!!.setText("")
                etModel!!.setText("")
            }
            else -> {
            }
        }

        val vehicleLicense = Utils.get(etLicensePlate)
        val vehicleColor = Utils.get(etColor)
        val vehicleModel = Utils.get(etModel)

        // The timezone is sent as the negated value from Dependencies.getTimeZoneInMinutes; the
        // vehicle fields follow the device identifiers.
        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("timezone", -Dependencies.getTimeZoneInMinutes())
            .add("device_type", Dependencies.getDeviceType(this))
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("transport_type", selectedVehicleType).add("transport_desc"
                , vehicleModel).add("license", vehicleLicense)
            .add("color", vehicleColor)
            .build()

        val restClient: ApiInterface = RestClient.getApiInterface(this)
        // The response is handled by SettingsActivitySaveVehicleInfoClosure, which receives the
        // values sent so they can be compared or applied when the reply arrives.
        restClient.editProfile(commonParams.map).enqueue(
            SettingsActivitySaveVehicleInfoClosure(this, vehicleModel, vehicleColor, vehicleLicense, this)
        )
    }

    /**
     * Public with a single View parameter, the form Android requires for a layout onClick handler;
     * these tiles are not registered in init. Tapping the already-selected tile does nothing,
     * except for the cycle tile.
     */
    fun onSelectVehicleType(view: View) {
        when (view.id) {
            R.id.rlCar -> {
                if (selectedVehicleType != TransportType.CAR.code) {
                    manageIconUI(TransportType.CAR)
                }
            }

            R.id.rlBike -> {
                if (selectedVehicleType != TransportType.BIKE.code) {
                    manageIconUI(TransportType.BIKE)
                }
            }

            R.id.rlScooter -> {
                if (selectedVehicleType != TransportType.SCOOTER.code) {
                    manageIconUI(TransportType.SCOOTER)
                }
            }

            R.id.rlFoot -> {
                if (selectedVehicleType != TransportType.FOOT.code) {
                    manageIconUI(TransportType.FOOT)
                }
            }

            // For the cycle tile manageIconUI always runs, and the color keyboard is shown only
            // when switching from another type.
            R.id.rlCycle -> {
                if (selectedVehicleType != TransportType.BICYCLE.code) {
                    Utils.showSoftKeyboard(this, etColor)
                }
                manageIconUI(TransportType.BICYCLE)
            }
            R.id.rlJetSky -> {
                if (selectedVehicleType != TransportType.JETSKY.code) {
                    manageIconUI(TransportType.JETSKY)
                }
            }
            R.id.rlVan -> {
                if (selectedVehicleType != TransportType.VAN.code) {
                    manageIconUI(TransportType.VAN)
                }
            }
            R.id.rlTrucke -> {
                if (selectedVehicleType != TransportType.TRUCK.code) {
                    manageIconUI(TransportType.TRUCK)
                }
            }
        }
    }

    /**
     * Slides the view down for 400 ms and hides both it and the overlay only when the slide ends,
     * so the overlay keeps blocking taps during the animation. The view must be non-null by then.
     */
    internal fun closeLayoutWithAnimation(view: View?) {
        YoYo.with(Techniques.SlideOutDown).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                // Not used
            }

            override fun onAnimationEnd(animation: Animator) {
                vOverlay.visibility = View.GONE
                view!!.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
                // Not used
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Not used
            }
        }).duration(400).playOn(view)
    }

    /**
     * Makes the sheet and overlay visible at the start of the slide so the upward motion can be
     * seen; nothing happens at the end.
     */
    private fun openLayoutWithAnimation(view: View?) {
        YoYo.with(Techniques.SlideInUp).withListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                view!!.visibility = View.VISIBLE
                vOverlay.visibility = View.VISIBLE
            }

            override fun onAnimationEnd(animation: Animator) {
                // Not used
            }

            override fun onAnimationCancel(animation: Animator) {
                // Not used
            }

            override fun onAnimationRepeat(animation: Animator) {
                // Not used
            }
        }).duration(400).playOn(view)
    }

    /**
     * Same priority order as performBackAction but never leaves the screen, and always stops the
     * ringtone preview.
     */
    private fun closeOverlayLayout() {
        if (layoutVehicleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVehicleSetting)
        } else if (layoutRingtoneSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRingtoneSetting)
        } else if (layoutLanguageSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutLanguageSetting)
        } else if (layoutVibrationSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutVibrationSetting)
        } else if (layoutNavigationAppSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutNavigationAppSetting)
        } else if (layoutMapStyleSetting.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutMapStyleSetting)
        } else if (layoutRights!!.visibility == View.VISIBLE) {
            closeLayoutWithAnimation(layoutRights)
        }
        stopMediaPlayer()
    }

    /**
     * The rights sheet slides down and SettingsActivityOnFleetRightSelectedClosure gets the chosen
     * right code to act on once the animation runs.
     */
    override fun onFleetRightSelected(rightCode: Int) {
        YoYo.with(Techniques.SlideOutDown).withListener(
            SettingsActivityOnFleetRightSelectedClosure(this, rightCode)
        ).duration(400).playOn(layoutRights)
    }

    /**
     * Sends the comment and right code with the access token; on success the server's message is
     * shown as a snackbar, and failures get no extra handling here.
     */
    internal fun submitFleetRights(reason: String?, rightCode: Int) {
        val commonParams = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("comments", reason)
            .add("right_type", rightCode)
            .build()
        val restClient: ApiInterface = RestClient.getApiInterface(this)
        restClient.submitFleetRight(commonParams.map).enqueue(
            object : ResponseResolver<CommonResponse>(this, false, true) {
                override fun success(commonResponse: CommonResponse?) {
                    Utils.snackBar(this@SettingsActivity, commonResponse?.message, Codes.SnackBarType.SUCCESS)
                }

                override fun failure(error: APIError<*>?) {
                    // Not used
                }
            }
        )
    }

    /**
     * Fetches the language list with offering 1 and only then fills the list and opens the sheet,
     * so the sheet stays closed if the request fails. The response is cast to UniversalPojo and
     * its languages list must be non-null.
     */
    private fun getAllLanguages() {
        val commonParams = CommonParams.Builder()
            .add("offering", 1)
            .build()

        val apiInterface: ApiInterface = RestClient.getApiInterface(this)
        apiInterface.getAllLanguages(commonParams.map)
            .enqueue(object : ResponseResolver<CommonResponse>(this, true, true) {
                override fun success(commonResponse: CommonResponse?) {
                    val pojo = commonResponse?.toResponseModel(UniversalPojo::class.java) as UniversalPojo
                    rvLanguageList!!.layoutManager = LinearLayoutManager(this@SettingsActivity)
                    rvLanguageList!!.adapter = LanguageAdapter(this@SettingsActivity, pojo.languages!!)
                    openLayoutWithAnimation(layoutLanguageSetting)
                    appManager.logFirebaseEvent("hamburger_settings_language")
                }

                override fun failure(error: APIError<*>?) {
                    // Not used
                }
            })
    }

    /**
     * Requests translations for the chosen code with app_type 0 and offering 1;
     * SettingsActivityGetTranslationClosure receives the code and name to apply once the strings
     * arrive.
     */
    private fun getTranslation(languageName: String, languageCode: String) {
        val commonParams = CommonParams.Builder()
            .add("app_type", 0)
            .add("offering", 1)
            .add("lang", languageCode)
            .build()

        val apiInterface: ApiInterface = RestClient.getApiInterface(this)
        apiInterface.getTranslations(commonParams.map)
            .enqueue(SettingsActivityGetTranslationClosure(this, languageCode, languageName, this, true, true))
    }

    /**
     * Shares every file in the log directory through a multi-file send intent, returning silently
     * if the directory or its listing is null. Any other exception shows the generic error
     * snackbar.
     */
    private fun sendLogFiles() {
        try {
            Utils.hideSoftKeyboard(this)
            val i = Intent(Intent.ACTION_SEND_MULTIPLE)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val filesToBeSent = Utils.getDirectory(Constants.FileType.LOG_FILE)?.listFiles() ?: return
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf("log-recipient-one@mail.example", "log-recipient-two@mail.example"))
            i.putExtra(Intent.EXTRA_SUBJECT, "Location Logs :: Agent ID :: " + Dependencies.getFleetId(this))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val uris = ArrayList<Uri>()
            for (file in filesToBeSent) {
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", file)
                } else {
                    Uri.fromFile(file)
                }
                uris.add(uri)
            }
            i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            startActivity(Intent.createChooser(i, "Send mail using..."))
        } catch (e: Exception) {
            Utils.snackBar(this, Restring.getString(this, R.string.some_error_occurred))
            e.printStackTrace()
        }
    }

    /**
     * Raises the music stream to half its maximum only when it is below that, using integer
     * division: with a maximum of 15 and a current volume of 4 it sets 7, while a current volume
     * of 8 is left alone. Errors are printed and the manager is still returned.
     */
    private fun setVolumeSetting(context: Context): AudioManager {
        val audioManager: AudioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        try {
            val currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            if (currentVolume < maxVolume / 2) {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC, maxVolume / 2,
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return audioManager
    }

    /**
     * Plays a preview of the chosen tone after updating the label and making sure the music stream
     * is at least half volume. Playback is posted to the main looper, where any previous player is
     * released first so only one preview sounds.
     */
    fun ringtone(ringtoneName: String?, sound: String, context: Context) {
        try {
            tvNotificationsTone!!.text =
                Utils.assign(ringtoneName, Restring.getString(this, R.string.default_text))
            setVolumeSetting(context)
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    try {
                        stopMediaPlayer()
                        // MediaPlayer.create returns null when the sound cannot be loaded; the !!
                        // then throws, which the surrounding catch prints.
                        mediaPlayer = MediaPlayer.create(context, Uri.parse(sound))
                        mediaPlayer!!.start()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Stops the preview whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        stopMediaPlayer()
    }

    /**
     * Stops only a playing player but always releases and clears it, so repeated calls are
     * harmless and a later preview starts with a fresh player.
     */
    private fun stopMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer!!.isPlaying) {
                mediaPlayer!!.stop()
            }
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Ids compared in onClick and passed to findViewById; as property initializers they are set
     * when the instance is constructed, before init runs.
     */
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private val iToggleMapTraffic = R.id.rlToggleMapTraffic
    private val iChangeNavigationApp = R.id.llSelectApp
    private val iToggleNotificationSound = R.id.rlToggleNotificationSound
    private val iToggleNotificationVibrations = R.id.rlToggleNotificationVibrations
    private val iChangeLanguage = R.id.llChangeLanguage
    private val iTogglePowerSaver = R.id.rlTogglePowerSaver
    private val iRepeatNotifications = R.id.rlRepeatNotifications
    private val iNavHelper = R.id.rlNavHelper
    private val iChangeMapStyle = R.id.llMapStyle
    private val irlGoogleMap = R.id.rlGoogleMap
    private val irlWaze = R.id.rlWaze
}
