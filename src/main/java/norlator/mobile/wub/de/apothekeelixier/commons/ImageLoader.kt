package norlator.mobile.wub.de.apothekeelixier.commons

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation
import java.io.File

/**
 * One image request: a URL or a file, optional size, crop, rounded corners and placeholder.
 * The short names and the set- names are the same settings.
 */
class ImageRequestBuilder {
    private var url: String? = null
    private var file: File? = null
    private var width = 0
    private var height = 0
    private var centerCrop = false
    private var rounded = false
    private var crossFade = true
    @DrawableRes
    private var placeholder = 0

    fun url(url: String?) = apply { this.url = url }
    fun setFile(file: File?) = apply { this.file = file }
    fun width(width: Int) = apply { this.width = width }
    fun height(height: Int) = apply { this.height = height }
    fun cropped(cropped: Boolean) = apply { centerCrop = cropped }
    fun rounded(rounded: Boolean) = apply { this.rounded = rounded }
    fun crossFade(crossFade: Boolean) = apply { this.crossFade = crossFade }
    fun placeholder(@DrawableRes placeholder: Int) = apply { this.placeholder = placeholder }

    /** The request for Picasso, or null when neither a URL nor a file is set. */
    internal fun toRequest(picasso: Picasso): RequestCreator? {
        val request = file?.let { picasso.load(it) }
            ?: url?.takeIf { it.isNotBlank() }?.let { picasso.load(it) }
            ?: return null
        if (placeholder != 0) request.placeholder(placeholder)
        // A height of 0 keeps the image's aspect at the given width.
        if (width > 0 || height > 0) {
            request.resize(width, height)
            if (centerCrop && width > 0 && height > 0) request.centerCrop()
        }
        if (rounded) request.transform(RoundedCornersTransformation)
        if (!crossFade) request.noFade()
        return request
    }
}

/** Loads images into image views (Picasso underneath). */
object ImageLoader {

    @JvmStatic
    fun load(imageView: ImageView, block: ImageRequestBuilder.() -> Unit) {
        val request = ImageRequestBuilder().apply(block).toRequest(Picasso.get())
        if (request == null) clear(imageView) else request.into(imageView)
    }

    /** Cancels a pending request and removes the image. */
    @JvmStatic
    fun clear(imageView: ImageView) {
        Picasso.get().cancelRequest(imageView)
        imageView.setImageDrawable(null)
    }
}

/** Rounds the corners of an image by an eighth of its shorter side. */
private object RoundedCornersTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val radius = minOf(source.width, source.height) / 8f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        Canvas(output).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radius, radius, paint)
        if (output != source) source.recycle()
        return output
    }

    override fun key(): String = "rounded-corners"
}
