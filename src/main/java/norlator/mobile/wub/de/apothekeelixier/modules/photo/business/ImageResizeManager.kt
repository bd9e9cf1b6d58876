/*
 * Reads only a picture's bounds through the content resolver, without decoding pixels, and scales
 * them down to fit the display. When the bounds can't be read, the display's own size is used,
 * which gives a scale of 1.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.photo.business

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import javax.inject.Inject

/** The size to decode a picture in: its own size, scaled down (keeping its shape) to fit the screen. */
class ImageResizeManager @Inject constructor(private val context: Context) {

    fun getTargetSize(uri: Uri): Pair<Int, Int> {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        val metrics = context.resources.displayMetrics
        val width = if (options.outWidth > 0) options.outWidth else metrics.widthPixels
        val height = if (options.outHeight > 0) options.outHeight else metrics.heightPixels
        // Scale is capped at 1, so small pictures are never enlarged; e.g. 4000x3000 on a
        // 1000x2000 screen gives min(1, 0.25, 0.667) = 0.25, so 1000x750.
        val scale = minOf(1f, metrics.widthPixels.toFloat() / width, metrics.heightPixels.toFloat() / height)
        return Pair((width * scale).toInt().coerceAtLeast(1), (height * scale).toInt().coerceAtLeast(1))
    }
}
