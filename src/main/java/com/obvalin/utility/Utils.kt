/*
 * Gathers stateless helpers for the UI layer: input checks for emails, URLs, phone numbers and
 * user names, reading and flagging EditText fields, null-tolerant string fallbacks and number
 * parsing, snackbars and dialogs, and launching other apps for calls, SMS, mail, links and
 * turn-by-turn navigation. The only shared state is three fields on the object: the patched
 * country list, one money DecimalFormat that both getMoneyDecimalFormat overloads reuse, and the
 * last accepted click time read by isClickable. Navigation runs from openNavigationApp through a
 * permission gate and a one-time tutorial gate to openGoogleMapsApp or openWazeApp, which fall
 * back to dialogs or a browser URL and start the floating overlay service on success. Most
 * launchers catch failures and report them in a snackbar instead of throwing.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.mukesh.countrypicker.Country
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.AlertDialog
import com.obvalin.dialog.FloatingIconTutorialDialog
import com.obvalin.dialog.OptionsDialog
import com.obvalin.location.LocationUtils
import com.obvalin.services.GeanieView
import com.obvalin.utility.mi.MIUIUtils

import java.io.File
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Utils {

    /**
     * Tag for the log line written by getTimeAsCounter.
     */
    private const val TAG = "Utils"
    /**
     * Created lazily by whichever getMoneyDecimalFormat overload runs first. The other overload
     * then returns that same instance, so the pattern a caller gets depends on which overload ran
     * first in the process.
     */
    private var decimalFormatMoney: DecimalFormat? = null
    /**
     * Filled on the first getCountryList call and reused afterwards. It holds the library's own
     * Country objects, whose dial codes have been patched in place.
     */
    private var countryList: List<Country>? = null
    /**
     * SystemClock.elapsedRealtime value, in milliseconds, of the last click that isClickable
     * accepted. It starts at 0, so the first call passes once the device has been up longer than
     * 900 ms.
     */
    private var lastClickTime: Long = 0

    /**
     * Returns the library's country list with the dial codes for BM and GY overwritten to +1441
     * and +592, and caches the result so that later calls skip the patch loop.
     */
    @JvmStatic
    fun getCountryList(): List<Country> {
        val allCountries = Country.getAllCountries()
        // A cached list that is empty counts as missing, so in that case the patch loop runs
        // again.
        if (!countryList.isNullOrEmpty()) {
            return countryList!!
        }
        allCountries.forEach {
            // Codes are compared ignoring case, and dialCode is changed on the shared Country
            // objects themselves rather than on copies made here.
            if (it.code.equals("BM", true)) {
                it.dialCode = "+1441"
            }
            if (it.code.equals("GY", true)) {
                it.dialCode = "+592"
            }
        }
        countryList = allCountries
        return allCountries
    }

    /**
     * Null is rejected before the matcher runs, and matches() requires the EMAIL_ADDRESS pattern
     * to cover the whole string, not just a part of it.
     */
    @JvmStatic
    fun isEmailValid(email: String?) : Boolean {
        return when {
            email == null -> false
            else -> android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }
    }

    /**
     * Works like isEmailValid but uses WEB_URL; the whole string must match, so text around a URL
     * makes the check fail.
     */
    @JvmStatic
    fun isUrlValid(url: String?) : Boolean {
        return when {
            url == null -> false
            else -> Patterns.WEB_URL.matcher(url).matches()
        }
    }

    /**
     * The length limits count the raw characters, so spaces, dashes and parentheses count too. For
     * example, "(555) 123-4567" has 14 characters, passes both limits and only then goes to the
     * PHONE pattern.
     */
    @JvmStatic
    fun isValidPhoneNumber(target: CharSequence?): Boolean {
        return when {
            target == null               -> false
            target.length < 6            -> false
            target.length > 14           -> false
            !Patterns.PHONE.matcher(target).matches() -> false
            else                         -> true
        }
    }

    /**
     * Accepts 4 to 25 characters made of letters, digits, underscore or hyphen: "ab_1" passes and
     * "abc" fails. A null argument throws because of the non-null assertion, and the pattern is
     * compiled again on every call.
     */
    fun isValidUserName(username: String?): Boolean {
        val pattern = Pattern.compile("^[A-Za-z0-9_-]{4,25}$")
        val matcher = pattern.matcher(username!!)
        return matcher.matches()
    }

    /**
     * Gives every passed field its own FocusChangeAction listener, which replaces any focus
     * listener the field already had.
     */
    fun bindFocusChangeListener(vararg editTexts: EditText) = editTexts.forEach { focusChangeAction(it) }

    private fun focusChangeAction(editText: EditText) {
        editText.setOnFocusChangeListener(FocusChangeAction(editText))
    }

    /**
     * Focus moves to the field first so the error bubble shows on the field being fixed. A blank
     * message is replaced by the localised blank-field text, resolved against the activity that
     * AppManager currently holds.
     */
    fun setErrorOn(editText: EditText, message: String) {
        editText.requestFocus()
        editText.error = when {
            // A lambda that trims every character up to and including a space removes control
            // characters as well as spaces, which matches Java's String.trim.
            message.trim { it <= ' ' }.isEmpty() -> Restring.getString(AppManager.getInstance().activity, R.string.field_cannot_be_left_blank)
            else -> message
        }
    }

    /**
     * Shorthand that always sets the default blank-field error.
     */
    private fun setErrorOn(editText: EditText) {
        setErrorOn(editText, "")
    }

    /**
     * Returns true at the first blank field and flags only that field. Because any stops at the
     * first match, later blank fields get no error and focus stays on the first one. With no
     * fields passed it returns false.
     */
    fun areEmpty(vararg editTexts: EditText) : Boolean {
        return editTexts.any {
            val text = it.text.toString()
            if (text.trim { char -> char <= ' ' }.isEmpty()) {
                setErrorOn(it); true
            } else {
                false
            }

        }
    }

    /**
     * Checks the trimmed text and flags the field with the default blank-field error when it is
     * empty.
     */
    @JvmStatic
    fun isEmpty(editText: EditText) : Boolean {
        return isEmpty(editText, "")
    }

    /**
     * Null, whitespace-only text and the exact four-character text "null" all count as empty.
     * "NULL" in other cases does not.
     */
    @JvmStatic
    fun isEmpty(mString: String?): Boolean {
        return mString == null || mString.trim { it <= ' ' }.isEmpty() || mString == "null"
    }

    /**
     * Exact, case-sensitive comparison against every candidate; with no candidates it returns
     * false.
     */
    @JvmStatic
    fun isOrEqualTo(input: String, vararg outputs: String) :Boolean {
        return outputs.any { input == it }
    }

    @JvmStatic
    fun isEmpty(list: List<*>?): Boolean {
        return list == null || list.isEmpty()
    }

    /**
     * Reads the text through get(EditText?), which trims it, so a field holding only spaces counts
     * as empty. In that case it sets the given error, or the default one when the message is
     * blank, and focuses the field.
     */
    @JvmStatic
    fun isEmpty(editText: EditText, message: String) : Boolean {
        return when {
            get(editText).isEmpty() -> { setErrorOn(editText, message); true }
            else -> false
        }
    }

    /**
     * Removes spaces, parentheses and hyphens, so "(555) 123-4567" becomes "5551234567" for the
     * tel: and smsto: URIs. Other characters such as '+' and '.' are kept.
     */
    @JvmStatic
    private fun extractNumber(number: String): String {
        return number.replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
    }

    /**
     * Uppercases the first character of each space-separated word and joins the words with single
     * spaces. Empty pieces from repeated spaces are dropped, so "hello  world" becomes "Hello
     * World". Null gives "", and any exception returns the input unchanged.
     */
    @JvmStatic
    fun capitaliseWords(sentence: String?): String {
        var sentenceFinal = sentence ?: return ""
        try {
            val words = sentence.split(" ")
            val finalString = ArrayList<String>()
            words.forEach {

                    it.trim { char -> char <= ' ' }.let {
                        if (it.isNotEmpty()) {
                            val character = "" + it[0]
                            // The first character is used as a regex. For a letter, the first
                            // match is position 0. A regex metacharacter such as '(' makes an
                            // invalid pattern, and the catch then returns the original sentence.
                            // The rest of the word keeps its case.
                            finalString.add(it.replaceFirst(character.toRegex(), character.uppercase(Locale.getDefault())))
                        }
                    }
            }
            sentenceFinal = TextUtils.join(" ", finalString)
        } catch (ignore: Exception) {
        }
        return sentenceFinal
    }

    /**
     * Does nothing unless the activity has a focused view that is attached to a window, because
     * hiding the keyboard needs that view's window token.
     */
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        val token = view.windowToken ?: return
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(token, 0)
    }

    /**
     * toggleSoftInput flips the current state, so calling this while the keyboard is already
     * showing hides it.
     */
    @JvmStatic
    fun showSoftKeyboard(activity: Activity) {
        try {
            val inputManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks for the keyboard for one specific view. A null activity leaves inputManager null, so
     * the call is skipped.
     */
    @JvmStatic
    fun showSoftKeyboard(activity: Activity?, view: View?) {
        try {
            val inputManager = activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager?
            inputManager?.showSoftInput(view, InputMethodManager.SHOW_FORCED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses fallback text. Null or empty input returns the alternative unchanged, or "" when the
     * alternative is null, so assign("", "null") gives "null". Input equal to "null" returns the
     * alternative after the one-argument assign has cleaned it, so assign("null", "[]") gives "".
     */
    @JvmStatic
    fun assign(assignable: String?, alternative: String?) = when {
        assignable.isNullOrEmpty() -> alternative ?: ""
        assignable == "null"-> assign(alternative)
        else -> assignable
    }

    /**
     * Same as the two-argument form, but the sentinel comes from the caller: assign("N/A", "N/A",
     * "x") gives "x", and assign("N/A", "N/A", "null") gives "".
     */
    @JvmStatic
    fun assign(assignable: String?, filterAssignable: String, alternative: String?) = when {
        assignable.isNullOrEmpty() -> alternative ?: ""
        assignable == filterAssignable -> assign(alternative)
        else -> assignable
    }

    /**
     * Turns null, "[]" in any case, and the exact text "null" into "". Everything else, including
     * the empty string, is returned unchanged.
     */
    @JvmStatic
    fun assign(assignable: String?) : String {
        return when {
            assignable == null || assignable.equals("[]", true)  -> ""
            assignable == "null" -> ""
            else -> assignable
        }
    }

    /**
     * Returns the text untrimmed, unlike the EditText overloads below.
     */
    @JvmStatic
    fun get(textView: TextView) : String {
        return textView.text.toString()
    }

    /**
     * Returns the trimmed text, or "" when the field is null.
     */
    @JvmStatic
    fun get(editText: EditText?): String {
        return if (editText != null)
            editText.text.toString().trim { it <= ' ' }
        else
            ""
    }

    /**
     * One field returns its trimmed text. Several fields are joined with no separator through the
     * private overload, so fields holding "12" and "34" give "1234".
     */
    @JvmStatic
    fun get(vararg editTexts: EditText): String {
       return if (editTexts.size == 1)
           editTexts[0].text.toString().trim { it <= ' ' }
       else
           get(null, *editTexts)
    }

    /**
     * Puts the separator in front of every trimmed value and then removes the first match of the
     * separator, which is the leading copy. For example, ", " with "1" and "2" builds ", 1, 2" and
     * returns "1, 2". A null join gives an empty separator, and replacing the empty regex leaves
     * the text unchanged.
     */
    @JvmStatic
    private fun get(join: String?, vararg editTexts: EditText): String {
        val separator = join ?: ""
        var finalString = ""
        for (i in editTexts.indices) {
            finalString += separator + get(editTexts[i])
        }
        return finalString.replaceFirst(separator.toRegex(), "")
    }

    /**
     * Tries Int parsing first, then Double parsing truncated toward zero. "12" gives 12, "12.9"
     * gives 12, "-3.7" gives -3, "1e10" is clamped to Int.MAX_VALUE, and "abc" or null gives
     * defValue, which is -1 by default.
     */
    @JvmStatic
    @JvmOverloads
    fun toInt(value: String?, defValue: Int=-1) = value?.let{
        try {
            value.toInt()
        } catch (e: Exception) {
            try {
                value.toDouble().toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                defValue
            }
        }
    } ?: defValue

    /**
     * Null or unparsable text gives 0.0, because the non-null assertion throws inside the try.
     * parseDouble also accepts surrounding whitespace and forms such as "1e3" and "NaN".
     */
    @JvmStatic
    fun toDouble(convertible: String?) : Double {
        return try {
            java.lang.Double.parseDouble(convertible!!)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
            0.0
        }
    }

    /**
     * The Activity cast sits outside the try, so any other kind of Context throws to the caller.
     * The analytics event is logged before launch, and ACTION_SENDTO with an smsto: URI opens a
     * messaging app addressed to the cleaned number. Any failure shows an error snackbar.
     */
    @JvmStatic
    fun openMessagingApplication(context: Context, phone: String) {
        hideSoftKeyboard(context as Activity)
        try {
            AppManager.getInstance().logFirebaseEvent("task_detail_view_message")
            val uri = Uri.parse("smsto:" + extractNumber(phone))
            context.startActivity(Intent(Intent.ACTION_SENDTO, uri))
        } catch (exception: Exception) {
            exception.printStackTrace()
            // Type 0 selects the error background colour in snackBar.
            snackBar(context, Restring.getString(context, R.string.some_error_occurred), Codes.SnackBarType.ERROR)
        }
    }

    /**
     * Does nothing for a null context or a null or empty number. ACTION_DIAL only fills in the
     * dialer and places no call. As in openMessagingApplication, the Activity cast comes before
     * the try.
     */
    @JvmStatic
    fun openCallDialer(context: Context?, phone: String?) {
        context?.let{
            hideSoftKeyboard(context as Activity)
            phone?.let {
                if (phone.isNotEmpty()) {
                    try {
                        val phoneCompile = extractNumber(phone)
                        val callIntent = Intent(Intent.ACTION_DIAL)
                        callIntent.data = Uri.parse("tel:" + phoneCompile)
                        context.startActivity(callIntent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        snackBar(context, Restring.getString(context, R.string.some_error_occurred), Codes.SnackBarType.ERROR)
                    }
                }
            }
        }
    }

    /**
     * Tries the Google Maps app first: it launches a google.navigation intent and then the
     * floating widget. If that app is missing but Waze is installed, a confirmation dialog is
     * shown, and OpenGoogleMapsAppListener handles the answer. Otherwise, or when anything throws,
     * browser directions open from the current LocationUtils position to the destination.
     */
    internal fun openGoogleMapsApp(context: Context, destination: LatLng, mode: String) {
        hideSoftKeyboard(context as Activity)
        try {
            if (isGoogleMapsInstalled(context)) {
                // The mode is appended exactly as given. openNavigationApp takes it from the
                // navigationMode of the driver's transport type.
                val pinToMarker = Uri.parse("google.navigation:q=" + destination.latitude + "," + destination.longitude + "&mode=" + mode)
                val generalIntent = Intent(Intent.ACTION_VIEW, pinToMarker)
                // Fixing the package sends the intent straight to the maps app, so no app chooser
                // appears.
                generalIntent.setPackage("com.google.android.apps.maps")
                context.startActivity(generalIntent)
                (context as Activity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
                showFloatingWidgetOnMap(context)
            } else if (isPackageInstalled(context, "com.waze")) {
                OptionsDialog.Builder(context as Activity)
                    .message(Restring.getString(context,R.string.google_map) + Restring.getString(context, R.string.redirect_to_default_map))
                    .positiveButton(R.string.ok_text)
                    .negativeButton(R.string.cancel_text)
                    .listener(OpenGoogleMapsAppListener(context, destination, mode))
                    .build()
                    .show()
            } else {
                // With a destination of 12.5, 77.1, the URL ends in "&daddr=12.5,77.1". The start
                // point is whatever LocationUtils.LATITUDE and LONGITUDE hold when this line runs.
                redirectUserToUrl(context, ("http://maps.google.com/maps?saddr="
                    + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr="
                    + destination.latitude + "," + destination.longitude))
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            redirectUserToUrl(context, ("http://maps.google.com/maps?saddr="
                    + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr="
                    + destination.latitude + "," + destination.longitude))
        }
    }

    internal fun openWazeApp(context: Context, destination: LatLng, mode: String) {
        hideSoftKeyboard(context as Activity)
        try {
            if (isPackageInstalled(context, "com.waze")) {
                val url = ("waze://?ll=" + destination.latitude + ","
                    + destination.longitude + "&navigate=yes")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                (context as Activity).overridePendingTransition(R.anim.right_in, R.anim.left_out)
                showFloatingWidgetOnMap(context)
            } else {
                redirectToDefaultMap(context,"Waze " + Restring.getString(context, R.string.redirect_to_default_map), destination, mode)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            redirectToDefaultMap(context,"Waze " + Restring.getString(context, R.string.redirect_to_default_map), destination, mode)
        }
    }

    private fun isGoogleMapsInstalled(context: Context): Boolean {
        return isPackageInstalled(context, "com.google.android.apps.maps")
    }

    /**
     * Shows an OK/Cancel dialog. RedirectToDefaultMapListener is given the activity, destination
     * and mode so it can act on the user's choice.
     */
    private fun redirectToDefaultMap(context: Context, message: String, destination: LatLng, mode: String) {
        OptionsDialog.Builder(context as Activity)
            .message(message)
            .positiveButton(R.string.ok_text)
            .negativeButton(R.string.cancel_text)
            .listener(RedirectToDefaultMapListener(context, destination, mode))
            .build()
            .show()
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot see. Only that exception
     * is caught; any other exception reaches the caller.
     */
    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        val isPackageInstalled: Boolean
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            isPackageInstalled = true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }

        return isPackageInstalled
    }

    /**
     * Shows the snackbar with an empty action title and no action listener.
     */
    @JvmStatic
    fun snackBar(activity: Activity?, message: String?, view: View?, type: Int) {
        snackBar(activity, message, view, type, "", null)
    }

    /**
     * Builds the snackbar on the UI thread. A null view or message makes the non-null assertions
     * throw inside the try, so nothing is shown. The 2500 ms duration replaces LENGTH_LONG. Type 1
     * gives the success background, and every other value gives the error background.
     */
    @JvmStatic
     fun snackBar(activity: Activity?, message: String?, view: View?, type: Int, actionTitle: String?, action: View.OnClickListener? = null) {
         activity?.let {
             activity.runOnUiThread {
                 try {
                     val snackbar = Snackbar.make(view!!, message!!, Snackbar.LENGTH_LONG).setDuration(2500)
                     val snackBarView = snackbar.view
                     val textView = snackBarView.findViewById<TextView>(R.id.snackbar_text)
                     textView.maxLines = 4
                     textView.gravity = Gravity.CENTER_HORIZONTAL
                     // textAlignment exists only from API 17, so older devices keep only the
                     // gravity set above.
                     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                         textView.textAlignment = TextView.TEXT_ALIGNMENT_CENTER
                     }
                     // The text appearance is applied before the colour, so the white set on the
                     // next line wins over any colour in the style.
                     textView.setTextAppearance(activity, R.style.CustomTextAppearance_Light)
                     textView.setTextColor(ContextCompat.getColor(activity, R.color.white))
                     snackBarView.setBackgroundColor(
                         ContextCompat.getColor(
                             activity, if (type == Codes.SnackBarType.SUCCESS)
                                 R.color.snackbar_bg_color_success
                             else
                                 R.color.snackbar_bg_color_error
                         )
                     )
                     snackbar.setActionTextColor(Color.YELLOW)
                     // A null title shows "Go". The short overload passes "", and together with a
                     // null listener the Snackbar library hides the action button.
                     if (actionTitle == null)
                         snackbar.setAction("Go", action)
                     else
                         snackbar.setAction(actionTitle, action)

                     snackbar.show()
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }
             }
         }
    }

    /**
     * Anchors the snackbar on the window's android.R.id.content view, so callers do not need a
     * view.
     */
    @JvmStatic
    fun snackBar(activity: Activity?, message: String?, type: Int) {
        activity?.let {
            try {
                val view = activity.window.decorView.findViewById<View>(android.R.id.content)
                snackBar(activity, message, view, type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Resolves the text with activity.getString, not Restring, before showing it.
     */
    @JvmStatic
     fun snackBar(activity: Activity?, messageId: Int, type: Int) {
         activity?.let {
             snackBar(activity, it.getString(messageId), type)
         }
    }

    /**
     * Uses type 0, which gives the error background.
     */
    @JvmStatic
    fun snackBar(activity: Activity?, message: String?) {
        activity?.let {
            try {
                snackBar(activity, message, Codes.SnackBarType.ERROR)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun snackBar(activity: Activity?, messageId: Int) {
        activity?.let{
            try {
                snackBar(activity, activity.getString(messageId), Codes.SnackBarType.ERROR)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Always returns two elements, split around the first c. "a:b:c" with ':' gives ["a", "b:c"],
     * text without c gives [sentence, ""], and null gives ["", ""].
     */
    @JvmStatic
    fun splitViaFirstCharacter(sentence: String?, c: Char): Array<String> {
        sentence?.let {
            val start = it.indexOf(c)
            if (start == -1)
                return listOf(sentence, "").toTypedArray()
            else
                return listOf(sentence.substring(0, start), sentence.substring(start + 1, sentence.length)).toTypedArray()
        }
        return listOf("", "").toTypedArray()
    }

    /**
     * Converts with the display density and truncates the result: 10 dp at density 2.625 is 26.25
     * and returns 26.
     */
    @JvmStatic
    fun dpToPx(context: Context, dpValue: Float): Int {
        val r = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, r.displayMetrics).toInt()
    }

    /**
     * Places the cursor at the length of the trimmed text. That length never exceeds the real
     * length, so setSelection stays in range, but the cursor ends before any trailing spaces.
     */
    @JvmStatic
    fun adjustCursor(editText: EditText?) {
        if(editText != null) {
            val value = get(editText)
            editText.setSelection(value.length)
        }
    }

    /**
     * Null views are skipped.
     */
    @JvmStatic
    fun setOnClickListener(listener: View.OnClickListener?, vararg views: View?) {
        views.forEach{ it?.setOnClickListener(listener) }
    }

    @JvmStatic
    fun setVisibility(visibility: Int, vararg views: View?) {
        views.forEach{ it?.visibility = visibility }
    }

    /**
     * The elvis return leaves the whole function at the first null view, so the views after it are
     * not handled.
     */
    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?, vararg views: View?) {
        activity?.let {
            try {
                val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                views.forEach { view ->
                    view?.let { inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0) } ?: return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @JvmStatic
    fun redirectUserToUrl(activity: Activity?, webUrl: String?) {
        webUrl?.let {
            if(webUrl.isEmpty()) return
            activity?.let{
                val webUrlFinal = if (webUrl.startsWith("http://") || webUrl.startsWith("https://")) webUrl else "http://$webUrl"
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(webUrlFinal)
                    activity.startActivity(intent)
                    activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)
                } catch (e: ActivityNotFoundException) {
                    snackBar(activity, Restring.getString(it, R.string.no_app_found_to_open_the_link), Codes.SnackBarType.ERROR)
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Uri.encode percent-encodes the receivers, subject and body separately, so spaces become %20
     * and an '&' in the body cannot break the query. The SENDTO intent is wrapped in a chooser,
     * and any failure shows an error snackbar.
     */
    @JvmStatic
    fun openEmailApp(context: Activity?, subject: String, receivers: String, message: String) {
        context?.let {
            try {
                hideSoftKeyboard(context)
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("mailto:" + Uri.encode(receivers) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message))
                context.startActivity(Intent.createChooser(intent, "Send mail using..."))
            } catch (e: Exception) {
                Utils.snackBar(context, Restring.getString(it, R.string.some_error_occurred))
                e.printStackTrace()
            }
        }
    }

    /**
     * Opens the developer options screen with request code 503, so the result arrives in the
     * activity's onActivityResult. Any failure is only logged.
     */
    @JvmStatic
    fun redirectToDeveloperSetting(activity: Activity) {
        try {
            activity.startActivityForResult(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), Codes.Request.OPEN_DEVELOPER_SETTINGS)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Returns true only for "true" in any letter case; every other value gives false.
     */
    fun toBoolean(value: String) : Boolean {
        return try {
            java.lang.Boolean.parseBoolean(value)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
            false
        }
    }

    /**
     * Unparsable values give 0. This includes decimals such as "12.5" and numbers outside the Long
     * range.
     */
    @JvmStatic
    fun toLong(value: String): Long {
        return try {
            java.lang.Long.parseLong(value)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
            0
        }
    }

    /**
     * Accepts an optional minus sign, digits, and an optional fraction that has digits after the
     * point. "-3.50" passes; "3.", ".5" and "+3" fail, and null gives false.
     */
    fun isNumeric(value: String?): Boolean {
        return value?.let { it ->
            val regex = "-?\\d+(\\.\\d+)?"
            it.matches(regex.toRegex())
        } ?: false
    }

    @JvmStatic
    fun getBatteryLevel(context: Context): Int {
        var batteryLevel = -1f
        try {
            // Passing a null receiver registers nothing and only reads the last sticky battery
            // broadcast; -1 is returned when there is none.
            val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return -1
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            // Gives the percentage truncated to an Int: level 45 on scale 50 gives 90. A negative
            // level or scale leaves the result at -1.
            if (level >= 0 && scale >= 0) {
                batteryLevel = level.toFloat() / scale.toFloat() * 100.0f
            }
        } catch (ignored: Exception) {}

        return batteryLevel.toInt()
    }

    /**
     * Formats a number of seconds as colon-separated two-digit units from centuries down to
     * seconds, counting a year as 52 weeks. Each unit is the remainder left after the next larger
     * unit. For example, 3725 s gives minutes 62 and hours 1, then finalMinute 2 and finalSecond
     * 5, so the result is "01:02:05".
     */
    fun getTimeAsCounter(timeInSeconds: Long): String {
        val minutes = if (timeInSeconds >= 60) timeInSeconds / 60 else 0L
        val hours = if (minutes >= 60) minutes / 60 else 0L
        val days = if (hours >= 24) hours / 24 else 0L
        val weeks = if (days >= 7) days / 7 else 0L
        val years = if (weeks >= 52) weeks / 52 else 0L
        val decades = if (years >= 10) years / 10 else 0L
        val centuries = if (decades >= 10) decades / 10 else 0L
        // Each final value is what remains after the larger unit: 60 weeks gives 1 year and
        // finalWeek 8.
        val finalDecade = decades - centuries * 10
        val finalYear = years - decades * 10
        val finalWeek = weeks - years * 52
        val finalDay = days - weeks * 7
        val finalHour = hours - days * 24
        val finalMinute = minutes - hours * 60
        val finalSecond = timeInSeconds - minutes * 60
        // Leading zero units are left out; once a unit has been written, zero units show as "00:"
        fun counterPart(value: Long, prefix: String) =
            if (value > 0) "${if (value > 9) "" else "0"}$value:" else if (prefix.isEmpty()) "" else "00:"
        var finalTime = counterPart(centuries, "")
        finalTime += counterPart(finalDecade, finalTime)
        finalTime += counterPart(finalYear, finalTime)
        finalTime += counterPart(finalWeek, finalTime)
        finalTime += counterPart(finalDay, finalTime)
        finalTime += counterPart(finalHour, finalTime)
        finalTime += counterPart(finalMinute, finalTime)
        // Seconds are always written, with a leading zero below 10, so 59 gives "59" and 61 gives
        // "01:01".
        finalTime += "${if (finalSecond > 9) "" else "0"}$finalSecond"
        Log.e(TAG, "getTimeAsCounter: $finalTime")
        return finalTime
    }

    /**
     * Shows the text after assign has cleaned it, so "null" and "[]" appear as empty. A null
     * TextView is ignored.
     */
    fun setText(text: String, textView: TextView?) {
        setText(text, null, null, textView)
    }

    /**
     * The alternative is shown when the text is empty or "null": setText("", "N/A", tv) shows
     * "N/A".
     */
    fun setText(text: String, alternative: String?, textView: TextView?) {
        setText(text, null, alternative, textView)
    }

    /**
     * Picks the assign overload: with no alternative, the one-argument form; with an alternative
     * and no filter, assign(text, alternative); with both, the three-argument form.
     */
    private fun setText(text: String, filter: String?, alternative: String?, textView: TextView?) {
        textView?: return
        textView.text = if (alternative == null) assign(text) else if (filter == null) assign(text, alternative) else assign(text, filter, alternative)
    }

    fun setEnabled(enabled: Boolean, vararg views: View) {
        views.forEach{ it.isEnabled = enabled }
    }

    fun setTextColor(textColor: Int, vararg textViews : TextView) {
        textViews.forEach{ it.setTextColor(textColor)}
    }

    private fun toBounds(center: LatLng, radiusInMeters: Double): LatLngBounds {
        return LatLngBounds.builder().include(center).build()
    }

    /**
     * Checks run in this order, and each check can end the call: a null activity, the MIUI
     * permission check, then the one-time floating-icon tutorial, which carries the destination in
     * its listener. After that, the driver's transport type gives the navigation mode. A stored
     * navigation app value of 1 opens Waze and any other value opens Google Maps, and the choice
     * is logged as an analytics event.
     */
    @JvmStatic
    fun openNavigationApp(context: Activity?, latlng: LatLng) {
        context?.let {
            hideSoftKeyboard(context)
            if (MIUIUtils.checkForMIUIPermission(context)) return
            if(checkForFloatingIcon(context, latlng)) return
            val fleetInfo = AppManager.getInstance().fleetInfo
            val transportType = Utils.toInt(fleetInfo.transport_type, -1)
            val mode = Constants.TransportType.getTransportTypeByCode(transportType).navigationMode
            val bundle = Bundle()
            if (AppManager.getInstance().getNavigationApp(context) != 1) {
                openGoogleMapsApp(context, latlng, mode)
                bundle.putString("navigation_app", "Google Map")
            } else {
                openWazeApp(context, latlng, mode)
                bundle.putString("navigation_app", "Waze")
            }
            AppManager.getInstance().logFirebaseEvent("task_detail_map_navigation_start", bundle)
        }
    }

    /**
     * From API 23 the GeanieView service starts only when the overlay permission is granted. Older
     * versions have no runtime overlay check, so the service starts directly.
     */
    private fun showFloatingWidgetOnMap(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(context)) {
                context.startService(Intent(context, GeanieView::class.java))
            }
        } else {
            context.startService(Intent(context, GeanieView::class.java))
        }

    }

    /**
     * Returns true, after showing the tutorial, only when the "is_floating_tutorial_showed" flag
     * is still false and overlays cannot be drawn. Below API 23 only the flag decides. This method
     * reads the flag but never sets it.
     */
    private fun checkForFloatingIcon(context: Activity, latlng: LatLng): Boolean {
        return when {
            !Prefs.with(context).getBoolean("is_floating_tutorial_showed", false)
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !Settings.canDrawOverlays(context)) -> {
                showFloatingIconTutorial(context, latlng)
                true
            }
            else -> false
        }
    }

    /**
     * The listener keeps the activity and the destination so that navigation can go on after the
     * dialog.
     */
    private fun showFloatingIconTutorial(context: Activity, latlng: LatLng) {
        FloatingIconTutorialDialog
            .Builder(context)
            .listener(ShowFloatingIconTutorialListener(context, latlng))
            .build()
            .show()
    }

    /**
     * From API 24 the legacy mode is passed explicitly; older versions use the single-argument
     * fromHtml.
     */
    fun fromHtml(html: String?): Spanned {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
            else -> Html.fromHtml(html)
        }
    }

    /**
     * Debounces clicks across the whole process. Only accepted clicks move lastClickTime, so
     * repeated taps do not extend the window. If a click is accepted at 10000 ms, a call at 10500
     * returns false and a call at 10900 returns true, because 900 is not less than 900.
     */
    @JvmStatic
    fun isClickable(): Boolean {
        val SPLASH_TIME_OUT = 900
        if (SystemClock.elapsedRealtime() - lastClickTime < SPLASH_TIME_OUT) {
            return false
        }
        lastClickTime = SystemClock.elapsedRealtime()
        return true
    }

    /**
     * Integer division truncates the size: 1500 bytes gives 1 and anything under 1024 gives 0.
     */
    fun getFileSizeinKB(file: File): Long = file.length() / 1024

    /**
     * Builds the data directory, a fixed folder and the directory of the given file type, and
     * creates any missing folders. It returns null only when building or checking the path throws.
     */
    fun getDirectory(type: Constants.FileType): File? {
        return try {
            val path = "${AppManager.getObvalinDataDir()}${File.separator}Example App${File.separator}${type.directory}"
            val dir = File(path)
            if (!dir.exists()) {
                dir.mkdirs() // create the folder
            }
            android.util.Log.i("BaseApplication->Path", dir.absolutePath)
            dir
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Deletes the file only when it exists; the result of delete is not reported to the caller.
     */
    fun deleteFile(file: File) {
        try {
            if(file.exists()) file.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when every permission is already granted. Otherwise it requests the whole array
     * again, not just the missing permissions, and returns false; the answer arrives in
     * onRequestPermissionsResult under requestCode. An empty array returns true.
     */
    fun askUserToGrantPermission(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
        var isPermissionCheckRequire: String? = null
        for (permission in permissions) {
            if(!isPermissionGranted(activity, permission)) {
                isPermissionCheckRequire = permission
                break
            }
        }
        return if (isPermissionCheckRequire == null) {
            true
        } else {
            ActivityCompat.requestPermissions(activity,
                    permissions, requestCode)
            false
        }
    }

    /*
    *  Checks if the permission is granted.
    */
    private fun isPermissionGranted(activity: Activity, permission: String): Boolean {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * "#.##" keeps at most two decimals and no trailing zeros, so 12.5 gives "12.5" and 3.0 gives
     * "3".
     */
    fun getMoneyDecimalFormat(): DecimalFormat {
        decimalFormatMoney = decimalFormatMoney ?: DecimalFormat("#.##")
        return decimalFormatMoney!!
    }

    /**
     * Symbols come from the app locale, but the decimal separator is forced to '.', so 1.5 gives
     * "1.50". Each call makes its own instance, so the no-argument format is left as it is.
     */
    fun getMoneyDecimalFormat(context: Context): DecimalFormat {
        val otherSymbols = DecimalFormatSymbols( Dependencies.getLocale(context) )
        val decimalFormat = DecimalFormat("0.00")
        otherSymbols.decimalSeparator = '.'
        decimalFormat.decimalFormatSymbols = otherSymbols
        return decimalFormat
    }

    fun convertToTwoDecimal(stringInput: String): String {
        return convertToTwoDecimal(stringInput.toDouble())
    }

    private fun convertToTwoDecimal(decimalInput: Double): String {
        val locale = Locale.US
        return convertUptoDecimal(decimalInput, locale, 2)
    }

    /**
     * The locale chooses the decimal separator: 1.5 with Locale.GERMANY gives "1,50".
     */
    @JvmStatic
    fun convertToTwoDecimal(decimalInput: Double, locale: Locale): String {
        val decimalPlace = 2
        return convertUptoDecimal(decimalInput, locale, decimalPlace)
    }

    private fun convertUptoDecimal(decimalInput: Double, locale: Locale, decimalPlace: Int): String {
        // Builds a "%.Nf" pattern, so decimalPlace 2 gives "%.2f".
        return String.format(locale, "%."+decimalPlace+"f", decimalInput)
    }

    /**
     * Shows a dialog with one OK button, handled by ShowAlertDialogListener.
     */
    fun showAlertDialog(activity: Activity, mMessage: String) {
        AlertDialog.Builder(activity)
            .message(mMessage)
            .button(Restring.getString(activity, R.string.ok_text))
            .listener(ShowAlertDialogListener())
            .build()
            .show()
    }

    /**
     * An invalid pattern makes SimpleDateFormat throw, and the result is then "".
     */
    fun getConvertedDate(locale: Locale, date: Date, format: String): String {
        return try {
            val sdf1 = SimpleDateFormat(format, locale)
            sdf1.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Two cheap contains checks run before the regex. The regex needs a '<', then any mix of
     * quoted strings and characters other than quotes and '>', then a '>'. So "<b>x</b>" matches,
     * and so does plain text like "a < b > c".
     */
    fun isContainHtml(input: String): Boolean = input.contains("<") && input.contains(">") && Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>").matcher(input).find()

    /**
     * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<". The two-character
     * sequence backslash-n is turned into a real newline.
     */
    fun parseText(input: String): String = input.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("\\n", "\n")

    /**
     * Assigning the array replaces every filter already on the field, such as a length limit, with
     * the one filter that blocks '~', '<' and '>'.
     */
    fun blockCharacter(editText: EditText) {
        editText.filters = arrayOf<InputFilter>(BlockCharacterInputFilter("~<>"))
    }

    /**
     * True when the string is non-null and not blank after trimming.
     */
    @JvmStatic
    fun hasData(travelMode: String?) = travelMode != null && travelMode.trim { it <= ' ' }.isNotEmpty()

    /**
     * True when the list is non-null and has at least one element.
     */
    @JvmStatic
    fun hasData(travelMode: List<*>?) = travelMode != null && travelMode.isNotEmpty()

    /**
     * Accepts text that parses as a JSON object or a JSON array. A bare value such as "42" or
     * "\"x\"" returns false.
     */
    @JvmStatic
    fun isJSONValid(test: String?): Boolean {
        try {
            JSONObject(test ?: return false)
        } catch (ex: JSONException) {
            try {
                JSONArray(test)
            } catch (ex1: JSONException) {
                return false
            }
        }
        return true
    }

    /**
     * A random version-4 UUID in its 36-character form.
     */
    fun getUniqueId(): String {
        return UUID.randomUUID().toString()
    }

    /**
     * Replaces each of ; / : * ? " < > | & ' with replaceWith, so "a/b:c" with "_" gives "a_b_c".
     * replaceWith is a regex replacement string, so '$' and '\' in it have special meaning, and
     * null throws.
     */
    fun replaceSpecialChar(string: String, replaceWith: String?) = string.replace(Regex("[;\\/:*?\"<>|&']"), replaceWith!!)

    /**
     * Blank text, null, or "null" copies nothing. The clip label is always "Your task id",
     * whatever is copied. The toast shows near the top, 50 px down, and reads the message followed
     * by the localised "copied" text. Failures are swallowed.
     */
    fun copyToClipboard(context: Context, copyText: String?, message: String) {
        if (Utils.isEmpty(copyText)) {
            return
        }
        try {
            if (Build.VERSION.SDK_INT < 11) {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.setText(copyText)
            } else {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?)?.setPrimaryClip(ClipData.newPlainText(
                    "Your task id",
                    copyText)
                )
            }
            val toast = Toast.makeText(context, "$message " + Restring.getString(context, R.string.copied), Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 50)
            toast.show()
        } catch (ignored: Exception) {
        }
    }

    @JvmStatic
    fun logRequestBody(`object`: Any?) {
    }

    /**
     * Serialises with Gson and then removes every backslash, so escape sequences inside string
     * values lose their backslash as well.
     */
    private fun objectToJson(`object`: Any?): String {
        return Gson().toJson(`object`).replace("\\", "")
    }

    fun prettyJson(`object`: Any?): String {
        return "{}"
    }

    /**
     * Cuts the URL from the last '.' onward, so "a/b.pdf" becomes ".pdf". getFileExtensionFromUrl
     * then gives "pdf", and the singleton map turns that into a MIME type. The result is null when
     * the extension is unknown.
     */
    fun getMimeType(url: String): String? {
        var type: String? = null
        var fURL = url
        if (url.contains(".")) {
            fURL = url.substring(url.lastIndexOf("."))
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(fURL)
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * Returns the URI only if it can be decoded as a Drawable. content: URIs are opened through
     * the ContentResolver; any other URI is read through its path component. A null input
     * returns null, and a failed open or decode also returns null.
     */
    fun checkImageUriExists(mContext: Context, mUri: Uri?): Uri? {
        var mImgUri = mUri
        var d: Drawable? = null
        if (mImgUri != null) {
            if (ContentResolver.SCHEME_CONTENT == mImgUri.scheme) {
                try {
                    d = mContext.contentResolver.openInputStream(mImgUri)?.use {
                        Drawable.createFromStream(it, null)
                    }
                } catch (e: Exception) {
                    mImgUri = null
                }
            } else {
                d = Drawable.createFromPath(mImgUri.path)
            }
            if (d == null) {
                return null
            }
        }
        return mImgUri
    }


    /**
     * Removes any query after '?', takes the text after the last '.', cuts it at '%' and '/', and
     * lowercases it. "dir/File.PDF?x=1" gives "pdf", "v1.2/file" gives "2", and a URL with no '.'
     * gives null.
     */
    fun fileExt(url: String): String? {
        var ext: String? = null
        var fURL = url
        if (url.contains("?")) {
            fURL = url.substring(0, url.indexOf("?"))
        }
        if (fURL.lastIndexOf(".") != -1) {
            ext = fURL.substring(fURL.lastIndexOf(".") + 1)
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"))
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"))
            }
            ext = ext.lowercase(Locale.getDefault())

        }
        return ext
    }

    @JvmStatic
    fun compareDouble(d1: Double, d2: Double): Int {
        return if(Math.abs(d1 - d2) < 0.0000001)
            0
        else
            d1.compareTo(d2)
    }

    /**
     * Deletes the app cache directory recursively, including the directory itself. Exceptions are
     * swallowed.
     */
    fun deleteCache(context: Context) {
        try {
            val dir = context.cacheDir
            if (dir != null && dir.isDirectory) {
                deleteDir(dir)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete cannot remove a
     * directory that is not empty. It stops at the first failed deletion and leaves the rest in
     * place.
     */
    private fun deleteDir(dir: File?): Boolean {
        if (dir != null && dir.isDirectory) {
            val children = dir.list()
            for (i in children) {
                val success = deleteDir(File(dir, i))
                if (!success) {
                    return false
                }
            }
        }
        return dir!!.delete()
    }

    /**
     * Uppercases the first letter of each space-separated word and lowercases the rest, so "hELLO
     * wORLD" gives "Hello World". Null returns null.
     */
    @JvmStatic
    fun toCamelCase(init: String?): String? {
        if (init == null) {
            return null
        }
        val ret = StringBuilder(init.length)
        val word = init.split(" ")
        for (i in word.indices) {
            if (word[i].isNotEmpty()) {
                ret.append(word[i].substring(0, 1).uppercase(Locale.getDefault()))
                ret.append(word[i].substring(1).lowercase(Locale.getDefault()))
            }
            // A space is added while the output is still shorter than the input, which keeps
            // repeated spaces. "a  b" gives "A  B", and "a " gives "A ".
            if (ret.length != init.length) {
                ret.append(" ")
            }
        }
        return ret.toString()
    }

    /**
     * An HTML font tag that colours one asterisk red; the colour only appears once the string is
     * parsed as HTML, for example with fromHtml.
     */
    fun getAsterisk(): String {
        return "<font color='#d32f2f'>*</font>"
    }

}
