/*
 * The width and height set with setImageSize are passed to every load. They are also part of the
 * cache key, so the same image at two sizes is cached separately. Until setImageSize is called,
 * both are 0.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.cache

import android.content.Context
import android.graphics.Bitmap

/** An [ImageWorker] that asks for its images at one size, set with [setImageSize]. */
class ImageFetcher private constructor(context: Context) : ImageWorker(context) {

    private var imageWidth = 0
    private var imageHeight = 0

    fun setImageSize(width: Int, height: Int): ImageFetcher = apply {
        imageWidth = width
        imageHeight = height
    }

    override fun processBitmap(key: String, position: Int, count: Int, loader: ImageLoader): Bitmap? =
        loader.loadBitmap(key, position, count, imageWidth, imageHeight)

    /**
     * For example, key "a", position 2 and size 200x100 give "a#2@200x100".
     */
    override fun cacheKey(key: String, position: Int): String = "${super.cacheKey(key, position)}@${imageWidth}x$imageHeight"

    companion object {
        @JvmStatic
        fun create(context: Context): ImageFetcher = ImageFetcher(context)
    }
}
