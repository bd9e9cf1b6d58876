package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern

import com.bcgdv.asia.lib.connectpattern.ConnectPatternView

/** A pattern listener that only cares about entered patterns; an abandoned pattern is ignored. */
abstract class PatternEnteredListener : ConnectPatternView.OnConnectPatternListener {
    override fun onPatternAbandoned() = Unit
}
