/*
 * Shows the images passed in "image_list_items" in a swipe pager, one page fragment per item with
 * a caption field, and on send returns the items with their trimmed captions as the activity
 * result. onCreate builds the fragments list once, and the adapter hands out entries from that
 * list by position, so the send handler reads captions from the same fragment instances the pager
 * displays. When the "required" extra is true, the first empty caption stops the send, pages to
 * that image, focuses its field and shows an error snackbar. Back finishes without setting a
 * result here.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obvalin.R
import com.obvalin.appdata.Codes
import com.obvalin.appdata.Restring
import com.obvalin.model.ImageListItem
import com.obvalin.plugin.ZoomOutPageTransformer
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

class EditImageActivity : BaseActivity(), View.OnClickListener {

    /**
     * View ids that onClick compares against the clicked view's id to choose between closing and
     * sending.
     */
    private val iBack = com.RescueMate.Driver.R.id.llBack
    private val iSend = R.id.fabSend

    private var fabSend: FloatingActionButton? = null
    private lateinit var viewPager: ViewPager2
    /**
     * Filled from the intent extra in onCreate, or an empty list when the extra is absent.
     */
    private lateinit var imageListItems: ArrayList<ImageListItem>
    private var isCaptionMandatory = false
    /**
     * Index i holds the page for imageListItems[i] and pager position i, and the adapter returns
     * these instances rather than building new ones.
     */
    private val fragments = ArrayList<EditImageFragment>()

    /**
     * The item count is fixed at construction, and page creation is delegated to createFrag, so
     * the caller decides whether a page is fresh or reused.
     */
    class ImageSlideAdapter(
        fragmentActivity: FragmentActivity,
        private val listSize: Int,
        val createFrag: (Int) -> Fragment
    ) :
        FragmentStateAdapter(fragmentActivity) {
        override fun getItemCount(): Int = listSize

        override fun createFragment(position: Int): Fragment {
            return createFrag(position)
        }
    }

    /**
     * The no-argument constructor lets the system recreate the page, and the secondary constructor
     * stores the item in the arguments bundle.
     */
    class EditImageFragment() : Fragment() {
        constructor(imageListItem: ImageListItem) : this() {
            arguments = Bundle().apply { putParcelable("image_list_item", imageListItem) }
        }

        // in the arguments, so that a fragment the system makes again after a restart has it too
        val imageListItem: ImageListItem get() = requireArguments().getParcelable("image_list_item")!!
        /**
         * Assigned only in onCreateView, so it stays null for a page whose view has not been
         * created.
         */
        var etCaption: EditText? = null
        var caption = ""

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View {
            val v = inflater.inflate(R.layout.edit_image_item, container, false)
            val ivImage: ImageView = v.findViewById(R.id.ivImage)
            etCaption = v.findViewById(R.id.etCaptions)
            etCaption!!.hint = Restring.getString(context, R.string.add_a_caption)
            // Loads the image into ivImage from the URL that Utils.assign yields for the item's
            // imageUrl and serverUrl pair.
            PicassoUtils.loadImage(
                Utils.assign(imageListItem.imageUrl, imageListItem.serverUrl),
                ivImage,
                null
            )
            return v
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image)
        viewPager = findViewById(R.id.pagerImages)
        val llBack: LinearLayout? = findViewById(iBack)
        // The !! throws if the intent carries no extras at all.
        isCaptionMandatory = intent.extras!!.getBoolean("required")
        imageListItems = intent.getParcelableArrayListExtra("image_list_items") ?: ArrayList()

        if (imageListItems.isEmpty()) // Close if required data not provided
            finish()
        // after a restart the pager keeps the fragments it restored (tagged "f" + position): read those
        for ((index, item) in imageListItems.withIndex())
            fragments.add(supportFragmentManager.findFragmentByTag("f$index") as? EditImageFragment ?: EditImageFragment(item))
        viewPager.setPageTransformer(ZoomOutPageTransformer())
        // Keeps up to four pages on each side of the current one alive, so their views and typed
        // captions persist while the user swipes.
        viewPager.offscreenPageLimit = 4
        // The lambda indexes fragments directly, which works because both the count and the list
        // are sized from imageListItems.
        viewPager.adapter = ImageSlideAdapter(this, imageListItems.size) { fragments[it] }

        Utils.setOnClickListener(this, llBack, findViewById(iSend))
    }

    //region Listeners
    override fun onClick(view: View) {
        val id = view.id
        if (id == iBack) finish()
        else if (id == iSend) {
            val data = Intent()
            val list = ArrayList<ImageListItem>()
            Utils.hideSoftKeyboard(this)
            fragments.forEachIndexed { index, fragment ->
                val imageListItem = fragment.imageListItem
                // Trimming with it <= ' ' drops spaces and control characters at both ends, so "
                // hi\n" becomes "hi".
                val caption: String = fragment.etCaption?.getText().toString().trim { it <= ' ' }
                // For example, with three pages, captions required and page 1 left empty, page 0
                // is added to list, then page 1 stops the loop before page 2 is ever read.
                if (isCaptionMandatory && Utils.isEmpty(caption)) {
                    viewPager.setCurrentItem(index, true)
                    fragment.etCaption?.let {
                        it.requestFocus()
                        Utils.showSoftKeyboard(this)
                    }
                    Utils.snackBar(
                        this,
                        Restring.getString(this, R.string.add_a_caption),
                        fragment.etCaption ?: currentFocus,
                        Codes.SnackBarType.ERROR
                    )
                    // This is a non-local return out of onClick through the inline forEachIndexed,
                    // so no result is set and the activity stays open for the user to type.
                    return
                }
                imageListItem.caption = Utils.assign(caption)
                list.add(imageListItem)
            }
            // Uses the same key as the incoming extra, so the caller reads the edited list under
            // the key it sent.
            data.putParcelableArrayListExtra("image_list_items", list)
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
