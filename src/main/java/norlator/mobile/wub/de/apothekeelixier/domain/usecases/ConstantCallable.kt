package norlator.mobile.wub.de.apothekeelixier.domain.usecases

import java.util.concurrent.Callable

// Supplies a fixed id string.
internal object ConstantCallable: Callable<String> {
    /**
     * Stateless object, so every call returns the same string.
     */
    override fun call(): String = "YOUR_APP_ID"
}
