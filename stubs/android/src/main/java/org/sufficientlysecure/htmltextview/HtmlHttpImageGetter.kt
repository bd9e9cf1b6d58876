// Stand-in for the html-textview library (org.sufficientlysecure:html-textview), which no registry here serves.
package org.sufficientlysecure.htmltextview

import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Html
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL

/**
 * An image getter for [HtmlTextView.setHtml] that loads the http(s) images of the HTML in the background and
 * shows each in [textView] once loaded, scaled down to the view's width.
 */
class HtmlHttpImageGetter(private val textView: TextView) : Html.ImageGetter {

    override fun getDrawable(source: String?): Drawable {
        val placeholder = LoadingDrawable()
        if (source == null || !(source.startsWith("http://") || source.startsWith("https://"))) return placeholder
        Thread {
            val bitmap = try {
                val connection = URL(source).openConnection() as HttpURLConnection
                try {
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                null
            } ?: return@Thread
            textView.post {
                val image = BitmapDrawable(textView.resources, bitmap)
                val available = textView.width - textView.paddingLeft - textView.paddingRight
                val scale = if (available in 1 until image.intrinsicWidth) available.toFloat() / image.intrinsicWidth else 1f
                val width = (image.intrinsicWidth * scale).toInt()
                val height = (image.intrinsicHeight * scale).toInt()
                image.setBounds(0, 0, width, height)
                placeholder.image = image
                placeholder.setBounds(0, 0, width, height)
                // Setting the text again lays the lines out anew around the image's size.
                textView.text = textView.text
            }
        }.start()
        return placeholder
    }

    /** Empty until its image has loaded, then draws it. */
    private class LoadingDrawable : Drawable() {
        var image: Drawable? = null

        override fun draw(canvas: Canvas) {
            image?.draw(canvas)
        }

        override fun setAlpha(alpha: Int) {
            image?.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            image?.colorFilter = colorFilter
        }

        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
