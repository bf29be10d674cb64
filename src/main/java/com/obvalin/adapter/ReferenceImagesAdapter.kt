/*
 * Shows a list of image strings as rounded thumbnails loaded through PicassoUtils. Tapping a
 * thumbnail opens an AddImagesDialog over the same list, starting at the tapped index.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.dialog.AddImagesDialog
import com.obvalin.utility.PicassoUtils

import java.util.ArrayList

class ReferenceImagesAdapter(
        private val activity: Activity,
        private val imagesList: ArrayList<String>) : RecyclerView.Adapter<ReferenceImagesAdapter.ViewHolder>() {

    private val SQUARE_EDGE: Int = run {
        val displaymetrics = DisplayMetrics()
        val windowManager = activity.windowManager
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        displaymetrics.widthPixels / 2
    }

    private lateinit var context: Context

   override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The context is taken from the parent each time a holder is created.
        context = parent.context
        val itemView = LayoutInflater.from(context).inflate(R.layout.refrence_image_item, parent, false)
        return ViewHolder(itemView)
    }

   override  fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        PicassoUtils.loadRoundedImage(imagesList[position], viewHolder.imgSnapshot)
        // Each bind sets a new listener, so a recycled holder opens the image for its current
        // position.
        viewHolder.imgSnapshot.setOnClickListener { viewImages(position) }
    }

    override fun getItemCount(): Int {
        return imagesList.size
    }

    inner class ViewHolder(private val snapshotView: View) : RecyclerView.ViewHolder(snapshotView) {
        val imgSnapshot: ImageView = snapshotView.findViewById(R.id.imgSnapshot)
    }

    /**
     * Gives the dialog the whole list and the index, so it opens at the tapped image and can move
     * to the others.
     */
    private fun viewImages(position: Int) {
        AddImagesDialog.Builder(activity)
                .images(imagesList)
                .title("Images")
                .position(position)
                .build()
                .show()
    }
}
