/*
 * Passes d, i, w and e calls to android.util.Log, with the tag worked out by tagOf. Java can call
 * these as static methods and may leave out the throwable.
 */
package norlator.mobile.wub.de.apothekeelixier.utils

import android.util.Log

/** The app's log: Android's Log under the tag "Apotheke", or the class name of a tag object. */
object AppLog {

    private const val TAG = "Apotheke"

    /**
     * A String is used as the tag itself. Any other object gives its class's simple name, so an
     * ErrorConsumer gives "ErrorConsumer". Anonymous classes have an empty simple name and fall
     * back to TAG.
     */
    @JvmStatic
    fun tagOf(tag: Any?): String = when (tag) {
        null -> TAG
        is String -> tag
        else -> tag.javaClass.simpleName.ifEmpty { TAG }
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: Any?, message: String, throwable: Throwable? = null) {
        Log.d(tagOf(tag), message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun i(tag: Any?, message: String, throwable: Throwable? = null) {
        Log.i(tagOf(tag), message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: Any?, message: String, throwable: Throwable? = null) {
        Log.w(tagOf(tag), message, throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: Any?, message: String, throwable: Throwable? = null) {
        Log.e(tagOf(tag), message, throwable)
    }

}
