package norlator.mobile.wub.de.apothekeelixier.modules.security.business

/** Receives what the PIN or pattern screens report: an entered secret, a cancel, or a data reset. */
interface SecurityStrategyResultListener {

    fun onResult(pin: String)

    fun onCancel()

    fun onReset()
}
