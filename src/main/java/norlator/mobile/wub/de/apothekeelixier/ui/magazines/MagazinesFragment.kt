/*
 * Displays magazine HTML from MagazinesViewModel and handles booking requests. onViewCreated gets
 * the view model and wires the observers, and both onStart and the reload view call load. uiState
 * picks one of three animator children: content, empty or error. bookingData either opens a
 * prefilled email or, when the username is empty, shows an error dialog whose dismissal is held in
 * bookingSubscription until onDestroy.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.magazines

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.magazines.domain.MagazineBookingData
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.ui.webview.WebViewWithUrlOverride
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import norlator.mobile.wub.de.apothekeelixier.utils.sendEmail
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_magazines.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MagazinesFragment : BaseFragment(R.layout.fragment_magazines) {

    private var bookingSubscription = Disposables.empty()
    /**
     * The observers are registered on viewLifecycleOwner, so they stop when the view is destroyed.
     * This runs once per onViewCreated.
     */
    private val viewModelInitializer: (MagazinesViewModel) -> Unit = {

        it.bookingData.observe(viewLifecycleOwner, Observer { data ->
            if (data.username.isNotEmpty()) {
                // A non-empty username opens the email directly. An empty one shows the error
                // dialog instead.
                openBookingEmail(data)
            } else {
                val dialog = buildErrorDialog()
                dialogHelper.register(dialog)
                dialog.show()
                // Disposing the old disposable dismisses any error dialog still open; the new one
                // dismisses this dialog when onDestroy disposes it.
                bookingSubscription.dispose()
                val subscription = Disposables.fromAction { dialog.dismiss() }
                bookingSubscription = subscription
            }
        })

        it.loading.observe(viewLifecycleOwner, Observer { data ->
            uiMagazinesLoading.isLoadingVisible = data
        })

        it.uiState.observe(viewLifecycleOwner, Observer { state ->
            uiMagazinesLoading.isLoadingVisible = state is MagazinesViewModel.MagazinesUiState.LoadingState

            // The loading observer also sets isLoadingVisible, so the last emission from either
            // stream decides it. A LoadingState changes no animator child, so the previous child
            // stays visible under the indicator.
            if (state is MagazinesViewModel.MagazinesUiState.LoadedState) {
                if (state.html.isNotBlank()) {
                    showHtmlContent(state.html)
                } else {
                    showEmptyView()
                }
            } else if (state is MagazinesViewModel.MagazinesUiState.ErrorState) {
                showErrorView()
            }

        })
    }

    private fun buildErrorDialog(): AlertDialog {
        val activity = requireActivity()
        val builder = activity.styledAlertDialog()
        builder.setMessage(R.string.magazine_error_dialog_body)
        // The positive button hands control to navigationHelper.confirmMissingCallback. The
        // negative button has no listener and only closes the dialog, as back does, because the
        // dialog is cancelable.
        builder.setPositiveButton(R.string.enter) { _, _ -> navigationHelper.confirmMissingCallback() }
        builder.setNegativeButton(R.string.cancel_label, null)
        builder.setCancelable(true)
        return builder.create()
    }

    private fun openBookingEmail(data: MagazineBookingData) {
        val subject = getString(R.string.magazine_email_subject)
        // The username is passed twice and fills the second and fourth format arguments of the
        // body resource.
        val body = getString(
            R.string.magazine_email_body,
            data.pharmacyName,
            data.username,
            data.magazineTitle,
            data.username
        )
        // The trailing lambda reports through showEmailError, using the same subject and body.
        sendEmail(requireContext(), data.pharmacyEmail, subject, body) {
            showEmailError(subject, body)
        }
    }

    private fun showEmailError(subject: String?, messageBody: String?) {
        AppLog.d(this, "Could not send email $subject, $messageBody")
        Toast.makeText(activity, R.string.message_no_email_clients_found, Toast.LENGTH_SHORT).show()
    }

    /**
     * This must be set before onViewCreated, which uses it to build the view model.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var navigationHelper: PharmacyNavigator

    @Inject
    lateinit var deviceType: DeviceType

    /**
     * Assigned in onViewCreated. onStart and the reload callback rely on it already being set.
     */
    lateinit var viewModel: MagazinesViewModel

    private fun loadHtml(view: WebView, html: String) {
        // Passes an empty base URL and an empty history URL, and reads the HTML as UTF-8
        // text/html.
        view.loadDataWithBaseURL(
            "", html,
            "text/html", "UTF-8", ""
        )
    }

    private fun showHtmlContent(html: String) {
        val animator = uiMagazinesAnimator
        // Index 0 is the content child, 1 the empty child and 2 the error child, as the three show
        // methods use them. Each method sets the index only when a different child is showing.
        if (0 != animator.displayedChild) {
            animator.displayedChild = 0
        }

        val webView = magazinesWebView
        loadHtml(webView, html)
        // When the web view is not a WebViewWithUrlOverride, the cast yields null and no override
        // is installed.
        val webViewWithUrlOverride = magazinesWebView as? WebViewWithUrlOverride

        webViewWithUrlOverride?.apply {
            val urlOverride = overrideUrlLoading
            // URLs the previous override does not handle are opened in another activity
            overrideUrlLoading = { view, url ->
                if (urlOverride(view, url)) {
                    true
                } else {
                    try {
                        requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: ActivityNotFoundException) {
                        AppLog.d(this@MagazinesFragment, "No activity found for $url")
                    }
                    // Both branches return true, so the web view never navigates to a link itself,
                    // even when no activity can open it.
                    true
                }
            }
        }
        // Notifies dialogHelper once the HTML load has been started.
        dialogHelper.onContentShown()
    }

    private fun showEmptyView() {
        val animator = uiMagazinesAnimator
        if (1 != animator.displayedChild) {
            animator.displayedChild = 1
        }
    }

    private fun showErrorView() {
        val animator = uiMagazinesAnimator
        if (2 != animator.displayedChild) {
            animator.displayedChild = 2
        }
    }

    override fun onStart() {
        super.onStart()
        // Loading runs on every start, so returning to the fragment refreshes the content.
        viewModel.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val vModel = ViewModelProviders.of(this, viewModelFactory).get(MagazinesViewModel::class.java)
        viewModelInitializer(vModel)
        viewModel = vModel

        dialogHelper.attachReloadView(uiMagazinesReload)

        uiMagazinesReload.onReload = { viewModel.load() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here dismisses any error dialog still open from a booking attempt.
        bookingSubscription.dispose()
    }
}
