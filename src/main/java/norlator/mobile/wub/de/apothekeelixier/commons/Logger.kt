package norlator.mobile.wub.de.apothekeelixier.commons

import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Logging with a tag object first (its class name is the tag): the names in use, all on [AppLog]. */
object Logger {

    @JvmStatic
    @JvmOverloads
    fun d(tag: Any?, message: String, throwable: Throwable? = null) = AppLog.d(tag, message, throwable)

    @JvmStatic
    fun debug(tag: Any?, message: String) = AppLog.d(tag, message)

    @JvmStatic
    fun log(tag: Any?, message: String) = AppLog.d(tag, message)

    @JvmStatic
    fun logMessage(tag: Any?, message: String) = AppLog.d(tag, message)

    @JvmStatic
    fun logUiTap(tag: Any?, element: String) = AppLog.i(tag, "tap: $element")

    @JvmStatic
    fun info(tag: Any?, message: String) = AppLog.i(tag, message)

    @JvmStatic
    @JvmOverloads
    fun w(tag: Any?, message: String, throwable: Throwable? = null) = AppLog.w(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun warn(tag: Any?, message: String, throwable: Throwable? = null) = AppLog.w(tag, message, throwable)

    @JvmStatic
    fun logWarning(tag: Any?, message: String, throwable: Throwable?) = AppLog.w(tag, message, throwable)

    @JvmStatic
    @JvmOverloads
    fun e(tag: Any?, message: String, throwable: Throwable? = null) = AppLog.e(tag, message, throwable)

    @JvmStatic
    fun error(tag: Any?, message: String, throwable: Throwable?) = AppLog.e(tag, message, throwable)

    @JvmStatic
    fun logError(tag: Any?, message: String, throwable: Throwable?) = AppLog.e(tag, message, throwable)
}

fun logDebug(tag: Any?, message: String) = AppLog.d(tag, message)

@JvmName("logErrorWithTag")
fun logError(tag: Any?, message: String, throwable: Throwable?) = AppLog.e(tag, message, throwable)

fun Any.logInfo(message: String) = AppLog.i(this, message)

fun Any.logE(message: String = "", throwable: Throwable? = null) = AppLog.e(this, message, throwable)

fun Any.logError(message: String = "", throwable: Throwable? = null) = AppLog.e(this, message, throwable)

fun Any.logException(message: String = "", throwable: Throwable?) = AppLog.e(this, message, throwable)
