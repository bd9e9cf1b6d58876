/*
 * Builds toasts whose view is inflated from custom_toast, with the message written into its
 * custom_text view. The resource variant looks up the string and then hands off to makeToast, and
 * both use Toast.LENGTH_LONG unless a duration is given.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class CustomToast {
    companion object FACTORY {
        private val DEFAULT_DURATION: Int = Toast.LENGTH_LONG

        fun getDefaultDuration() = DEFAULT_DURATION

        fun makeToastFromResource(
            ctx: Context,
            text: Int,
            duration: Int = getDefaultDuration()
        ): Toast {
            // An id that is not a string resource makes getString throw before any toast is built.
            val message: String = ctx.getString(text)
            return makeToast(ctx, message, duration)
        }

        @SuppressLint("InflateParams")
        fun makeToast(
            ctx: Context, text: CharSequence,
            duration: Int = getDefaultDuration()
        ): Toast {
            // Inflating with a null root means no layout params come from a parent, which is why
            // the InflateParams lint is suppressed.
            val view: View = LayoutInflater.from(ctx)
                .inflate(R.layout.custom_toast, null, false)

            return Toast(ctx).also {
                it.duration = duration
                val textView = view.findViewById<TextView>(R.id.custom_text)
                textView.text = text
                it.view = view
            }
        }
    }
}
