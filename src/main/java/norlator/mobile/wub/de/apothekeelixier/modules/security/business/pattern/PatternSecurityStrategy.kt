package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern

import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.BaseSecurityStrategy
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategy
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchAuthController
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper

/** The app lock by pattern (the connected dots as "[0,3,6]"): fingerprint first where the device has one. */
class PatternSecurityStrategy(
    securityPersistence: SecurityPersistence,
    backuper: DataBackuper,
    touchManager: TouchAuthController
) : BaseSecurityStrategy(), SecurityStrategy {

    private var prompt: PatternEnterFragment? = null

    init {
        setDependencies(securityPersistence, backuper, touchManager)
    }

    override fun storeSecret(secret: String) {
        mSecurityPersistence.storeSecret(SECRET_KIND, secret)
        mSecurityPersistence.setAttemptsCount(MAX_ATTEMPTS)
        mSecurityPersistence.setSecurityEnabled(true)
    }

    override fun verifyPin(pin: String): Boolean = mSecurityPersistence.matchesSecret(SECRET_KIND, pin)

    override fun onAuthCancelled() = showPinPrompt(TAG)

    override fun onAttemptsLeft(attempts: Int) {
        prompt?.updateAttempts(attempts)
    }

    override fun showPinPrompt(title: String) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        val fragment = (fragmentManager.findFragmentByTag(title) as? PatternEnterFragment)
            ?: PatternEnterFragment.newInstance(mSecurityPersistence.getAttemptsCount()).also { it.show(fragmentManager, title) }
        fragment.setResultListener(this)
        prompt = fragment
    }

    override fun releaseResources() {
        prompt?.dismissAllowingStateLoss()
        prompt = null
        super.releaseResources()
    }

    companion object {
        private const val SECRET_KIND = "PATTERN"
        private val TAG = PatternEnterFragment::class.java.name
    }
}
