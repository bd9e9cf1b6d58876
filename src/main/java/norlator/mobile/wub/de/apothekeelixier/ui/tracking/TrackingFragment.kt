/*
 * Shows the privacy text in a web view and a switch that turns tracking on or off. onViewCreated
 * loads the privacy content first. Once that load ends, whether it succeeded or failed,
 * loadTracking reads the pharmacy config flag and shows either the switch or an error message that
 * retries when tapped. Flipping the switch calls trackingManager.setEnabled, and a failed change
 * flips the switch back without firing the listener again. Two disposables hold the running
 * subscriptions, and both are released in onDestroyView.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.tracking

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetSimpleContentUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.legal.ContentKeys
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_tracking.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import kotlin.text.Charsets
import javax.inject.Inject

class TrackingFragment : BaseFragment(R.layout.fragment_tracking) {
    @Inject lateinit var pharmacyManager: PharmacyManager
    @Inject lateinit var getSimpleContentUseCase: GetSimpleContentUseCase

    /**
     * Starts as an already-disposed handle, so calling dispose() before the first subscribe does
     * nothing. loadTracking and setTrackingEnabled share this handle, so starting either one
     * cancels a pending call from the other.
     */
    private var trackingDisposable: Disposable = Disposables.disposed()
    private var privacyDisposable: Disposable = Disposables.disposed()
    /** Set on the switch once its state is shown, and again after a failed change is reverted. */
    private val switchListener = CompoundButton.OnCheckedChangeListener { _, checked -> setTrackingEnabled(checked) }

    private fun setPrivacyHtml(html: String) {
        // The base URL and history URL are both null, and the text is read as UTF-8 HTML.
        privacy_link.loadDataWithBaseURL(null, html, "text/html", Charsets.UTF_8.toString(), null)
    }

    private fun setTrackingEnabled(tracking: Boolean) {
        trackingDisposable.dispose()
        // The activity is passed only when enabling; disabling passes null.
        trackingManager
            .setEnabled(tracking, if (tracking) activity else null)
            .subscribe({ }, {
                // Revert the switch when the change could not be applied
                tracking_switch.run {
                    // The listener is detached while the switch is reset, because setting
                    // isChecked with the listener attached would call
                    // setTrackingEnabled(!tracking) and start a second change.
                    setOnCheckedChangeListener(null)
                    isChecked = !tracking
                    setOnCheckedChangeListener(switchListener)
                }
                Toast.makeText(context, R.string.error_enabling_tracking, Toast.LENGTH_SHORT).show()
            }).apply { trackingDisposable = this }
    }

    /**
     * Hides the loader and error and shows the container. When tracking is not available for the
     * pharmacy, the switch is disabled and unchecked. The listener is attached last, so showing
     * the stored state does not call setTrackingEnabled.
     */
    private fun setupSwitch(trackingAvailable: Boolean) = tracking_switch.run {
        loading_layout.setLoadingVisible(false)
        container.setVisible(true)
        error_message.setVisible(false)
        if (trackingAvailable) {
            isEnabled = true
            isChecked = trackingManager.isEnabled()
        } else {
            isEnabled = false
            isChecked = false
        }
        setOnCheckedChangeListener(switchListener)
    }

    /**
     * Hides the loader and content and shows the error message, which calls loadTracking again
     * when tapped.
     */
    private fun setupError() = error_message.run {
        loading_layout.setLoadingVisible(false)
        setOnClickListener {
            loadTracking()
        }
        error_message.setVisible(true)
        container.setVisible(false)
    }

    private fun loadTracking() {
        trackingDisposable.dispose()
        pharmacyManager.getPharmacy()
            .map { it.appConfig.tracking.enabled }
            .applySchedulers()
            .doOnSubscribe { loading_layout.setLoadingVisible(true) }
            .subscribe(Consumer { setupSwitch(it) }, Consumer { setupError() }).apply { trackingDisposable = this }
    }

    private fun loadPrivacy() {
        privacyDisposable.dispose()
        getSimpleContentUseCase.start(ContentKeys.PRIVACY)
            .doAfterTerminate {
                loadTracking()
            }
            .subscribe(Consumer { html -> setPrivacyHtml(html) }, Consumer {
                // On failure, the failed_to_get_data text is shown in the web view in place of the
                // privacy HTML.
                setPrivacyHtml(context?.getText(R.string.failed_to_get_data).toString())
            }).apply { privacyDisposable = this }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        themer.tintSwitches(tracking_switch)
        loadPrivacy()
    }

    override fun onDestroyView() {
        // Both subscriptions are disposed before the view goes away, so no callback touches the
        // switch, loader or web view afterwards.
        privacyDisposable.dispose()
        trackingDisposable.dispose()
        super.onDestroyView()
    }
}
