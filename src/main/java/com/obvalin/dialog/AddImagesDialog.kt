/*
 * Shows a full-screen dimmed dialog that pages through a list of image strings with optional
 * captions, starting at a chosen index. The nested Builder sets fields on one private instance.
 * Then build() fills in the title and calls init(), which inflates the layout, wires the pager and
 * back button, and returns the instance. show() only acts once init() has created the Dialog.
 * Right after the title is applied, init() overwrites tvTitle with a page counter, and each page
 * change rewrites that counter.
 */
package com.obvalin.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.obvalin.R
import com.obvalin.adapter.ViewAddedImagesAdapter
import com.obvalin.appdata.Restring
import com.obvalin.utility.Log
import com.obvalin.utility.Utils

class AddImagesDialog {
    private var mDialog: Dialog? = null
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var title: String? = null
    private var tvTitle: TextView? = null
    private var rlActionBar: RelativeLayout? = null
    private var purpose = 0
    private var backpack: Bundle? = null
    private var imagesList = ArrayList<String>()
    private var captionList: ArrayList<String>? = null
    /**
     * Zero-based index of the visible page: the Builder sets the start page, and each page
     * selection updates it.
     */
    private var currentItem = 0

    private fun init(): AddImagesDialog {
        // Any exception here is logged and swallowed; if the Dialog constructor is what fails,
        // mDialog stays null and show() then does nothing.
        try {
            mDialog = Dialog(activity!!, android.R.style.Theme_Translucent_NoTitleBar)
            mDialog!!.setContentView(R.layout.dialog_view_images)

            val window = mDialog!!.window
            window!!.attributes.dimAmount = 0.6f
            window.attributes.windowAnimations = R.style.CustomDialogStyle
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            mDialog!!.setCancelable(true)

            tvTitle = mDialog!!.findViewById(R.id.tvTitle)
            if (tvTitle != null) {
                tvTitle!!.text = title
            }
            rlActionBar = mDialog!!.findViewById(R.id.rlActionBar)

            mDialog!!.findViewById<View>(R.id.llBack).setOnClickListener { dismiss() }

            // Runs before the adapter is attached, so it replaces the title set above; with
            // currentItem 2 and five images the text becomes 3, the of_text string, then 5.
            inflateIndicators(currentItem)
            val vpImages = mDialog!!.findViewById<View>(R.id.vpImages) as ViewPager
            vpImages.adapter = ViewAddedImagesAdapter(activity!!, imagesList, captionList)
            vpImages.currentItem = currentItem
            vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    inflateIndicators(position)
                    currentItem = position
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageScrollStateChanged(position: Int) {}
            })
        } catch (e: Exception) {
            Log.e(TAG, "init(): $e")
        }
        return this
    }

    /**
     * The pager's position is zero-based, so the counter shows position + 1 against the current
     * size of imagesList.
     */
    private fun inflateIndicators(position: Int) {
        if (activity != null) {
            val s = (position + 1).toString() + " " + Restring.getString(activity!!, R.string.of_text) + " " + imagesList.size
            tvTitle!!.text = s
        }
    }

    fun show() {
        if (activity != null && mDialog != null) {
            try {
                mDialog!!.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Clears mDialog after dismissing, so a later show() on this same instance does nothing; a new
     * Builder is needed to show it again.
     */
    private fun dismiss() {
        if (activity != null && mDialog != null) {
            if (mDialog!!.isShowing) {
                try {
                    mDialog!!.dismiss()
                    mDialog = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Toggles the header while not zoomed, hides it while zoomed
    fun setHeaderVisibility(isZoomed: Boolean) {
        // rlActionBar is only found in init(), so calling this before build() has run init()
        // throws on the !! dereference.
        if (!isZoomed) {
            rlActionBar!!.visibility = if (rlActionBar!!.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        } else {
            rlActionBar!!.visibility = if (isZoomed) View.GONE else View.VISIBLE
        }
    }

    interface Listener {
        fun onBackPressed(purpose: Int, backpack: Bundle?)
    }

    /**
     * Both constructors store the activity and take the host as listener when it implements
     * Listener; a later listener() call replaces that choice.
     */
    class Builder {
        private val viewImagesDialog: AddImagesDialog = AddImagesDialog()

        constructor(activity: Activity?) {
            viewImagesDialog.activity = activity
            if (activity is Listener) {
                viewImagesDialog.listener = activity
            }
        }

        constructor(fragment: Fragment) {
            // fragment.activity is null for a detached fragment, which makes init() fail on
            // activity!! and leaves a dialog whose show() does nothing.
            viewImagesDialog.activity = fragment.activity
            if (fragment is Listener) {
                viewImagesDialog.listener = fragment
            }
        }

        fun title(title: String?): Builder {
            viewImagesDialog.title = title
            return this
        }

        fun purpose(purpose: Int): Builder {
            viewImagesDialog.purpose = purpose
            return this
        }

        fun position(currentItem: Int): Builder {
            viewImagesDialog.currentItem = currentItem
            return this
        }

        fun listener(listener: Listener?): Builder {
            viewImagesDialog.listener = listener
            return this
        }

        fun backpack(backpack: Bundle?): Builder {
            viewImagesDialog.backpack = backpack
            return this
        }

        fun build(): AddImagesDialog {
            // Resolves the title through Utils.assign against the view_images_text string before
            // init() runs, because init() reads title when it fills tvTitle.
            viewImagesDialog.title = Utils.assign(viewImagesDialog.title, Restring.getString(viewImagesDialog.activity, R.string.view_images_text))
            return viewImagesDialog.init()
        }

        /**
         * Stores the caller's list reference rather than a copy; its size is what the page counter
         * reports as the total.
         */
        fun images(imagesList: ArrayList<String>): Builder {
            viewImagesDialog.imagesList = imagesList
            return this
        }

        fun caption(imageListCaption: ArrayList<String>?): Builder {
            viewImagesDialog.captionList = imageListCaption
            return this
        }
    }

    companion object {
        private val TAG = AddImagesDialog::class.java.simpleName
    }
}
