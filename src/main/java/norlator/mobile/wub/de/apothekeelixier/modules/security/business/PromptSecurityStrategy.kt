/*
 * Implements a PIN or pattern lock on top of BaseSecurityStrategy. The secret is stored and
 * checked in SecurityPersistence under secretKind, and the prompt fragment comes from newPrompt.
 * showPinPrompt reuses a prompt already attached under its tag, so it does not open a second one,
 * and registers this strategy as that prompt's result listener. releaseResources dismisses the
 * prompt and forgets it before the base class cleans up.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business

import norlator.mobile.wub.de.apothekeelixier.data.security.persistence.SecurityPersistence
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.touch.TouchAuthController
import norlator.mobile.wub.de.apothekeelixier.persistence.DataBackuper

/**
 * An app lock whose secret (of [secretKind]: the PIN, or the pattern's dots as "[0,3,6]") is entered in the prompt
 * that [newPrompt] makes: fingerprint first where the device has one, else that prompt.
 */
class PromptSecurityStrategy<F : AbstractSecurityDialogFragment>(
    private val secretKind: String,
    securityPersistence: SecurityPersistence,
    backuper: DataBackuper,
    touchManager: TouchAuthController,
    private val newPrompt: (attempts: Int) -> F,
    private val showAttempts: F.(attempts: Int) -> Unit
) : BaseSecurityStrategy(), SecurityStrategy {

    /**
     * The prompt last shown, kept so onAttemptsLeft can update it; null before the first
     * showPinPrompt and after releaseResources.
     */
    private var prompt: F? = null

    init {
        setDependencies(securityPersistence, backuper, touchManager)
    }

    override fun storeSecret(secret: String) {
        mSecurityPersistence.storeSecret(secretKind, secret)
        // A new secret restarts the counter at MAX_ATTEMPTS before the lock is switched on.
        mSecurityPersistence.setAttemptsCount(MAX_ATTEMPTS)
        mSecurityPersistence.setSecurityEnabled(true)
    }

    override fun verifyPin(pin: String): Boolean = mSecurityPersistence.matchesSecret(secretKind, pin)

    override fun onAuthCancelled() = showPinPrompt(secretKind)

    override fun onAttemptsLeft(attempts: Int) {
        prompt?.showAttempts(attempts)
    }

    override fun showPinPrompt(title: String) {
        val fragmentManager = activity?.supportFragmentManager ?: return
        // F is erased, so this cast only checks for AbstractSecurityDialogFragment; any other
        // fragment under the tag yields null, and a new prompt is shown.
        @Suppress("UNCHECKED_CAST")
        val fragment = (fragmentManager.findFragmentByTag(title) as? F)
            ?: newPrompt(mSecurityPersistence.getAttemptsCount()).also { it.show(fragmentManager, title) }
        fragment.setResultListener(this)
        prompt = fragment
    }

    override fun releaseResources() {
        prompt?.dismissAllowingStateLoss()
        prompt = null
        super.releaseResources()
    }
}
