/*
 * Paints the source through a clamped BitmapShader as one rounded rectangle on a new bitmap of the
 * same size and config (ARGB_8888 when the source has none), so only the area inside the corners
 * is drawn. The source is then recycled and the new bitmap returned.
 */
package com.obvalin.plugin

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Rounds the corners of a loaded image, with a radius of a tenth of its shorter side.
 */
class RoundedCornerTransform : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, source.config ?: Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        // Example: a 400x300 image gets a radius of 30.
        val radius = Math.min(source.width, source.height) / 10f
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        source.recycle()
        return output
    }

    override fun key(): String = "rounded_corner"
}
