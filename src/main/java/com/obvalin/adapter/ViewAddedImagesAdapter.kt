/*
 * Pages through a list of image URLs, each page showing a zoomable image, an optional caption and
 * a status line. instantiateItem inflates a page and shows a loading message. If the URL is empty
 * it shows a could-not-load message; otherwise it hands the URL to PicassoUtils. The callback
 * hides the status on success or shows a connectivity message on error. The inflated view is
 * itself the page key, which isViewFromObject and destroyItem rely on.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Callback
import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.plugin.TouchImageView
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Utils

/**
 * When caption is not null, it is indexed by the same position as imagesList, so it needs an entry
 * for every image.
 */
class ViewAddedImagesAdapter(private val activity: Activity, private val imagesList: ArrayList<String>, private val caption: ArrayList<String>?) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return imagesList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // An identity check works because instantiateItem returns the same view it added to the
        // container.
        return `object` === view
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.list_item_custom_field_image, container, false)

        val s = imagesList[position]

        val imgSnapshot: TouchImageView = view.findViewById(R.id.imgSnapshot)
        val tvInformation = view.findViewById<TextView>(R.id.tvInformation)
        val tvCaptions = view.findViewById<TextView>(R.id.tvCaptions)
        // A null list or an empty caption leaves the caption view at its layout default and sets
        // no tap listener.
        if (caption != null) {
            if (caption[position].length > 0) {
                tvCaptions.setVisibility(View.VISIBLE)
                tvCaptions.setText(caption[position])
                // Tapping the image toggles the caption
                imgSnapshot.setOnClickListener{
                    tvCaptions.setVisibility(if (tvCaptions.getVisibility() == View.VISIBLE) View.GONE else View.VISIBLE)
                }
            }
        }

        // The status line is set before loading starts, so the loading text stays visible until
        // the callback replaces or hides it.
        tvInformation.setVisibility(View.VISIBLE)
        tvInformation.setText(Restring.getString(activity, R.string.loading_text))
        if (Utils.isEmpty(s)) {
            tvInformation.setText(Restring.getString(activity, R.string.could_not_load_image))
        } else {
            PicassoUtils.loadImage(s, imgSnapshot, object : Callback {
                override fun onSuccess() {
                    tvInformation.setVisibility(View.GONE)
                }

                override fun onError(e: Exception) {
                    tvInformation.text = Restring.getString(activity, R.string.internet_connectivity_issue_text)
                }
            })
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getItemPosition(obj: Any): Int {
        // Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged
        // instead of keeping existing ones.
        return POSITION_NONE;
    }

}
