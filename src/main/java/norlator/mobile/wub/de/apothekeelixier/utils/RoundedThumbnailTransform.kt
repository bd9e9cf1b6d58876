/*
 * Draws a rounded background square, then the source scaled to fit inside it and centred, with the
 * same corner radius.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

/**
 * Scales a bitmap to fit a square of [edgeSize] pixels, centred on [backgroundColor], with corners
 * rounded by [cornerRadius].
 */
class RoundedThumbnailTransform(
    private val backgroundColor: Int,
    private val edgeSize: Int,
    private val cornerRadius: Int
) {

    fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(edgeSize, edgeSize, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val square = RectF(0f, 0f, edgeSize.toFloat(), edgeSize.toFloat())
        val radius = cornerRadius.toFloat()

        canvas.drawRoundRect(square, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = backgroundColor })

        // The smaller ratio keeps the whole picture inside the square. A 400x200 source in a 100
        // square scales by 0.25 to 100x50.
        val scale = minOf(edgeSize.toFloat() / source.width, edgeSize.toFloat() / source.height)
        val matrix = Matrix().apply {
            setScale(scale, scale)
            // Centres the scaled picture. For 100x50, dx is 0 and dy is (100 - 50) / 2 = 25.
            postTranslate((edgeSize - source.width * scale) / 2f, (edgeSize - source.height * scale) / 2f)
        }
        val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            // The shader's local matrix moves the source pixels to their scaled and shifted place,
            // so the rounded rectangle drawn next paints the picture itself.
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).also { it.setLocalMatrix(matrix) }
        }
        // This is where the picture lands on the output, so the picture's own corners are rounded,
        // not only the background's.
        val imageBounds = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()).also { matrix.mapRect(it) }
        canvas.drawRoundRect(imageBounds, radius, radius, imagePaint)

        // The output is a new bitmap here, so the source is always recycled. Callers must not use
        // it afterwards.
        if (output != source) {
            source.recycle()
        }
        return output
    }

    fun key(): String = "rounded-thumbnail($backgroundColor,$edgeSize,$cornerRadius)"
}
