package norlator.mobile.wub.de.apothekeelixier.utils.rx

import io.reactivex.functions.Consumer
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog

/** Logs an error of a stream with [message], then hands it to [onError]. */
open class ErrorConsumer @JvmOverloads constructor(
    private val message: String = "",
    private val onError: (Throwable) -> Unit = {}
) : Consumer<Throwable> {

    override fun accept(throwable: Throwable) {
        AppLog.e(this, message, throwable)
        onError(throwable)
    }
}
