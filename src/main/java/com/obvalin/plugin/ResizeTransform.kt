package com.obvalin.plugin

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Scales a loaded image down, keeping its proportions, until it fits within maxWidth x maxHeight;
 * a smaller image is left as it is.
 */
class ResizeTransform(private val maxWidth: Int, private val maxHeight: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val ratio = Math.min(maxWidth.toFloat() / source.width, maxHeight.toFloat() / source.height)
        if (ratio >= 1f) return source
        val resized = Bitmap.createScaledBitmap(source, Math.max(1, (source.width * ratio).toInt()),
            Math.max(1, (source.height * ratio).toInt()), true)
        if (resized != source) source.recycle()
        return resized
    }

    override fun key(): String = "resize_${maxWidth}x$maxHeight"
}
