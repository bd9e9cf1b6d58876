package norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch

/** Receives what the fingerprint dialog reports. */
interface TouchResultListener {

    fun onTouchResult(success: Boolean)

    fun onTouchCancel()

    fun onTouchError(message: String)

    fun onTouchLimitExceeded()
}
