/*
 * Shows a collapsible checklist for one sign-up custom field. Construction inflates the layout,
 * prepares slide and rotate animations and wires the header row to onClick, which slides the list
 * open or shut and turns the arrow. render registers this object as the field's listener and draws
 * the label, with a red asterisk when the field is mandatory. setAdapter then parses the items,
 * writes them back as JSON into fleet_data and hands them to SignupTemplateChecklistAdapter.
 * Parsing prefers fleet_data over data, so a saved checklist is what later renders show.
 */
package com.obvalin.customview

import android.content.ContentValues
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.VerificationActivity
import com.obvalin.adapter.SignupTemplateChecklistAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.model.CustomField
import com.obvalin.model.CustomFieldCheckListItem
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

/**
 * Implements CustomField.Listener, and render registers this instance on the field it draws.
 */
class SignupTemplateChecklist(private val activity: VerificationActivity) : View.OnClickListener, CustomField.Listener {

    private val view: View
    private val rlCheckList: RelativeLayout
    private val ivCheckList: ImageView
    private val tvCustomFieldLabel: TextView
    private val rvCheckList: RecyclerView
    private var checkListItems: ArrayList<CustomFieldCheckListItem>? = null
    private var customField: CustomField? = null
    private var animationUp: Animation? = null
    private var animationDown: Animation? = null
    private var rotateAnimation: RotateAnimation? = null

    init {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        view = inflater.inflate(R.layout.layout_signup_template_checklist, null)
        rlCheckList = view.findViewById(R.id.rlCheckList)
        ivCheckList = view.findViewById(R.id.ivChecklist)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        rvCheckList = view.findViewById(R.id.rvCheckList)
        setAnimations()
        Utils.setOnClickListener(this, rlCheckList)
    }

    private fun setAnimations() {

        animationUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up)
        animationDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down)
        // Slide-up is the collapse animation, so the list is hidden only once it finishes rather
        // than when it starts.
        animationUp!!.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                rvCheckList!!.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        // A half turn about the arrow's centre over 250 ms at constant speed.
        rotateAnimation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotateAnimation!!.duration = 250
        rotateAnimation!!.interpolator = LinearInterpolator()
        rotateAnimation!!.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            // The animation leaves no lasting rotation, so its end handler flips the stored
            // rotation between 0 and 180 degrees, keeping the arrow's resting pose in step with
            // the list state.
            override fun onAnimationEnd(animation: Animation) {
                if (ivCheckList!!.rotation == 180f) {
                    ivCheckList!!.rotation = 0f
                } else {
                    ivCheckList!!.rotation = 180f
                }

            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }


    override fun render(instance: CustomField): View {
        this.customField = instance
        // customField is stored before setAdapter runs, because setAdapter and performSaveAction
        // read it with !!.
        instance.setListener(this)
        val mandatoryCreator = SpannableStringBuilder()
        mandatoryCreator.append(instance.getLabelName(activity))
        if (this.customField!!.isMandatory) {
            val start = mandatoryCreator.length
            mandatoryCreator.append("*")
            val end = mandatoryCreator.length
            mandatoryCreator.setSpan(ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tvCustomFieldLabel.text = mandatoryCreator
        rvCheckList.layoutManager = LinearLayoutManager(activity)
        setAdapter()
        return view
    }



    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this wrapper rather than the inflated view, which getItemView returns.
     */
    override fun getView(): Any {
        return this
    }

    /**
     * Does nothing, so calls to reflect leave the shown checklist as it is.
     */
    override fun reflect(customField: CustomField) {

    }

    private fun setAdapter() {
        try {
            // Any parse or adapter failure lands in the catch below and shows a parse-problem
            // snackbar instead of a list.
            checkListItems = getChecklist(customField)

            if (checkListItems != null) {
                // Saving before the adapter is built means fleet_data holds the list even if no
                // item is changed, so the next getChecklist reads it from there.
                performSaveAction()
                val adapter = SignupTemplateChecklistAdapter(activity, checkListItems!!, customField!!)
                rvCheckList!!.adapter = adapter
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Utils.snackBar(activity, Restring.getString(activity, R.string.parse_problem), rlCheckList, Toast.LENGTH_SHORT)
        }

    }

    private fun performSaveAction() {
        val gson = Gson()
        // The TypeToken keeps the element type, so the same JSON parses back into
        // CustomFieldCheckListItem objects.
        val jsonObject = gson.toJson(checkListItems, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {

        }.type)
        customField!!.fleet_data = jsonObject
    }

    /**
     * Always null: this view reports no action event.
     */
    override fun getStatus(): Constants.ActionEvent?
        {
            return null

        }


    // Uses the saved fleet data when present, otherwise the field's template data
    private fun getChecklist(customField: CustomField?): ArrayList<CustomFieldCheckListItem> {
        val items: ArrayList<CustomFieldCheckListItem>
        Log.e(ContentValues.TAG, "CustomField: $customField")

        Log.e(ContentValues.TAG, "CustomField Data: " + customField!!.data)

        // Both a null and an empty fleet_data count as nothing saved, and only non-empty
        // fleet_data replaces the template JSON in data.
        if (customField.fleet_data == null) {
            items = Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.type)
        } else if ("".equals(customField.fleet_data, true)) {
            items = Gson().fromJson(customField.data, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.type)
        } else {
            items = Gson().fromJson(customField.fleet_data, object : TypeToken<ArrayList<CustomFieldCheckListItem>>() {
            }.type)
        }
        return items
    }

    override fun onClick(view: View) {
        if (view.id == R.id.rlCheckList) {
            // A tap that Utils.isClickable rejects starts no animation.
            if (Utils.isClickable()) {
                // A shown list collapses with slide-up and is hidden by that animation's end
                // handler; a hidden list is made visible first so slide-down has something to
                // draw.
                if (rvCheckList!!.isShown) {
                    rvCheckList!!.startAnimation(animationUp)
                } else {
                    rvCheckList!!.visibility = View.VISIBLE
                    rvCheckList!!.startAnimation(animationDown)
                }
                ivCheckList!!.startAnimation(rotateAnimation)
            }
        }
    }
}
