package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import android.content.Context
import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson

import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.OrderErrorResponse
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import mobile.wub.de.SertuernerApothekeEverswinkel.R

import retrofit2.HttpException

/**
 * Handles order error responses.
 *
 * This handles these two categories of errors:
 * - errors that are reported by the backend and that can be described in detail
 * - all other errors
 */
class OrderErrorHandler(
	private val context: Context,
	private val gson: Gson,
	private val errorCodeMapper: PreorderErrorTranslator
) {

	/**
	 * Handles an order error.
	 *
	 * @param throwable the error that needs to be handled
	 * @param onRetry a closure that gets invoked in case for order errors that are not detailed
	 */
	fun handleError(throwable: Throwable, onRetry: () -> Unit): Disposable {
		val orderErrorResponse = parseErrorResponse(throwable)

		val dialog = if (orderErrorResponse != null && isKnownError(orderErrorResponse)) {
			val (code, message) = extractErrorCodeAndMessage(orderErrorResponse)
			createDetailedDialog(code, message)
		} else {
			createRetryDialog(onRetry)
		}

		// The dialog is already showing. Disposing the result dismisses it, so the caller can
		// close it together with its own lifecycle.
		return Disposables.fromRunnable { dialog.dismiss() }
	}


	//region Creates an error dialog
	private fun createDetailedDialog(code: Int, message: String): AlertDialog {
		return with(context.styledAlertDialog()) {
			setTitle(errorCodeMapper.getErrorTitle(code, message))
			setMessage(errorCodeMapper.getErrorMessage(code, message))
			setNegativeButton(R.string.cancel_label, null)
			// Detailed errors offer no retry. Both buttons only close the dialog.
			setPositiveButton(R.string.ok_label) { dialogInterface, _ -> dialogInterface.dismiss() }
			show()
		}

	}

	private fun createRetryDialog(onRetry: () -> Unit): AlertDialog {

		return with(context.styledAlertDialog()) {
			setTitle(R.string.order_failed_title)
			setMessage(R.string.order_failed_msg)
			setNegativeButton(R.string.cancel_label, null)
			// Cancel only closes the dialog. The positive button is the only one that runs
			// onRetry.
			setPositiveButton(R.string.alert_dialog_retry) { _, _ -> onRetry() }
			show()
		}

	}
	//endregion

	//region Utils
	private fun parseErrorResponse(throwable: Throwable): OrderErrorResponse? {
		// Only HTTP errors carry a body to parse. Any other error yields null and falls through to
		// the retry dialog.
		return if (throwable is HttpException) {
			runCatching {
				gson.fromJson(throwable.response()?.errorBody()?.charStream(), OrderErrorResponse::class.java)
			}.getOrNull()
		} else null
	}

	private fun isKnownError(orderErrorResponse: OrderErrorResponse): Boolean {
		val code = orderErrorResponse.code
		// A missing message list cannot match, so the retry dialog is shown.
		val message = orderErrorResponse.message ?: emptyList<String>()
		// The error counts as known if any single message is recognised together with the code.
		return message.any { errorCodeMapper.isErrorKnown(code, it) }
	}

	private fun extractErrorCodeAndMessage(orderErrorResponse: OrderErrorResponse): Pair<Int, String> {
		// Picks the first recognised message and falls back to an empty message when there is none.
		return orderErrorResponse.code to (orderErrorResponse.message?.firstOrNull {
			errorCodeMapper.isErrorKnown(orderErrorResponse.code, it)
		} ?: "")
	}
	//endregion
}
