package com.obvalin.utility

import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.obvalin.R
import com.obvalin.plugin.CircleTransform
import com.obvalin.plugin.ResizeTransform
import com.obvalin.plugin.RoundedCornerTransform
import java.io.File

object PicassoUtils {
    private val MAX_WIDTH = 1440
    private val MAX_HEIGHT = 2560

    /**
     * This function will load image on imageview using Picasso library.
     * @param image The URL for image or its local url.
     * @param imageView The image view in which image will load.
     * @param placeHolder the place holder image id that will show till image is loading.
     * @param transformations transformations may contain transforms like rounded transforms, circular transforms.
     * @param callback callback may contain callback for task completed or not.
     */
    private fun loadImage(image: String, imageView: ImageView, placeHolder: Int, transformations: List<Transformation>?, callback: Callback?) {
        if (image.startsWith("https://") || image.startsWith("http://")) {
            if (transformations != null) {
                Picasso.get().load(image).transform(transformations)
                        .placeholder(placeHolder)
                        .into(imageView, callback)
            } else {
                Picasso.get().load(image)
                        .placeholder(placeHolder)
                        .into(imageView, callback);
            }
        } else {
            if (transformations != null) {
                Picasso.get()
                        .load(File(image))
                        .transform(transformations)
                        .placeholder(placeHolder)
                        .into(imageView, callback)
            } else {
                Picasso.get()
                        .load(File(image))
                        .placeholder(placeHolder)
                        .into(imageView, callback)
            }
        }
    }

    /**
     * This function will load image on imageview using Picasso library.
     * @param image The URL for image or its local url.
     * @param imageView The image view in which image will load.
     * @param callback callback may contain callback for task completed or not.
     */
    fun loadImage(image: String, imageView: ImageView, callback: Callback?) {
        loadImage(image, imageView, R.mipmap.image_placeholder, null, callback)
    }

    /**
     * This function will load image on imageview using Picasso library.
     * @param image The URL for image or its local url.
     * @param imageView The image view in which image will load.
     */
    fun loadCircularImage(image: String, imageView: ImageView) {
        loadImage(image, imageView, R.mipmap.image_placeholder, getCircularTransform(), null)
    }

    /**
     * This function will load image on imageview using Picasso library.
     * @param image The URL for image or its local url.
     * @param imageView The image view in which image will load.
     * @param placeHolder the place holder image id that will show till image is loading.
     */
    fun loadCircularImage(image: String, imageView: ImageView, placeHolder: Int) {
        loadImage(image, imageView, placeHolder, getCircularTransform(), null)
    }

    /**
     * This function will load image on imageview using Picasso library.
     * @param image The URL for image or its local url.
     * @param imageView The image view in which image will load.
     */
    fun loadRoundedImage(image: String, imageView: ImageView) {
        loadImage(image, imageView, R.mipmap.image_placeholder, getRoundedTransform(), null)
    }

    fun loadRoundedImage(image: String, imageView: ImageView, callback: Callback?) {
        loadImage(image, imageView, R.mipmap.image_placeholder, getRoundedTransform(), callback)
    }

    private fun getRoundedTransform(): List<Transformation> {
        val transformations: MutableList<Transformation> = ArrayList()
        transformations.add(ResizeTransform(MAX_WIDTH, MAX_HEIGHT))
        transformations.add(RoundedCornerTransform())
        return transformations
    }

    private fun getCircularTransform(): List<Transformation> {
        val transformations: MutableList<Transformation> = ArrayList()
        transformations.add(ResizeTransform(MAX_WIDTH, MAX_HEIGHT))
        transformations.add(CircleTransform())
        return transformations
    }

}
