package norlator.mobile.wub.de.apothekeelixier.ui.cache

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import io.reactivex.Maybe
import io.reactivex.disposables.Disposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Puts images into image views: from the app's memory cache when it has them, otherwise decoded by
 * [processBitmap], in the background ([LOAD_MODE_ASYNC]) or at once ([LOAD_MODE_SYNC]), and kept.
 */
abstract class ImageWorker protected constructor(context: Context) {

    /** Decodes image [position] of the [count] images under [key] at about [width] x [height]; null when there is none. */
    interface ImageLoader {
        fun loadBitmap(key: String, position: Int, count: Int, width: Int, height: Int): Bitmap?
    }

    /** Told when an image view got its image, or when it could not be loaded. */
    interface ImageWorkerCallback {
        fun onImageLoaded(imageView: ImageView, position: Int, success: Boolean)
    }

    private val memoryCache = CacheHelper.getInstance(context).memoryCache

    private var callback: ImageWorkerCallback? = null

    fun setCallback(callback: ImageWorkerCallback?) {
        this.callback = callback
    }

    fun loadImage(key: String, imageView: ImageView, position: Int, count: Int, loadMode: Int, loader: ImageLoader) {
        // A view that is reused for another image drops the load it was waiting for.
        (imageView.getTag(R.id.image_worker_task) as? Disposable)?.dispose()
        val cacheKey = cacheKey(key, position)
        val cached = memoryCache.get(cacheKey)
        if (cached != null) {
            show(imageView, position, cached)
            return
        }
        if (loadMode == LOAD_MODE_SYNC) {
            show(imageView, position, decode(cacheKey, key, position, count, loader))
            return
        }
        val task = Maybe.fromCallable { decode(cacheKey, key, position, count, loader) }
            .applySchedulers()
            .subscribe(
                { bitmap -> show(imageView, position, bitmap) },
                { error ->
                    AppLog.e(this, "Could not load image $position of $key", error)
                    show(imageView, position, null)
                },
                { show(imageView, position, null) }
            )
        imageView.setTag(R.id.image_worker_task, task)
    }

    private fun decode(cacheKey: String, key: String, position: Int, count: Int, loader: ImageLoader): Bitmap? =
        processBitmap(key, position, count, loader)?.also { memoryCache.put(cacheKey, it) }

    private fun show(imageView: ImageView, position: Int, bitmap: Bitmap?) {
        if (bitmap != null) imageView.setImageBitmap(bitmap)
        callback?.onImageLoaded(imageView, position, bitmap != null)
    }

    /** The decoded image, or null. */
    protected abstract fun processBitmap(key: String, position: Int, count: Int, loader: ImageLoader): Bitmap?

    /** The memory-cache key of image [position] under [key]. */
    protected open fun cacheKey(key: String, position: Int): String = "$key#$position"

    companion object {
        const val LOAD_MODE_ASYNC = 0
        const val LOAD_MODE_SYNC = 1
    }
}
