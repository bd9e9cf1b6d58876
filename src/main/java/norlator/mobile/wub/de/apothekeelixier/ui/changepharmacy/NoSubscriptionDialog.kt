/*
 * Displays the dialog_no_subscription layout as a dialog the user cannot cancel. It offers two
 * actions: dialing the pharmacy phone number passed as an argument, or opening the pharmacy search
 * screen. The Launcher adds at most one instance by class-name tag. A phone tap replaces the
 * single held disposable with a new Rx subscription. On success, the dialer intent is started and
 * the hosting activity is finished, and onDestroy disposes any pending request.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase.GetPhoneIntentUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchScreen
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

class NoSubscriptionDialog : BaseDialogFragment(R.layout.dialog_no_subscription) {

    @Inject lateinit var getPhoneIntentUseCase: GetPhoneIntentUseCase
    @Inject lateinit var pharmacySearchSreen: PharmacySearchScreen

    /**
     * Starts empty so it can be disposed before the first tap and in onDestroy.
     */
    private var disposable: Disposable = Disposables.empty()

    /**
     * Must match the key written by Launcher.show.
     */
    private val phoneNumber: String? by argument("KEY_PHARMACY_PHONE")

    companion object Launcher {
        fun show(fm: FragmentManager, phoneNumber: String) {
            if (fm.findFragmentByTag(NoSubscriptionDialog::class.java.name) == null) {
                NoSubscriptionDialog().apply {
                    withArguments("KEY_PHARMACY_PHONE" to phoneNumber)
                }.show(
                    fm,
                    NoSubscriptionDialog::class.java.name
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        // Back press and outside touches do not close it, and neither click listener dismisses the
        // dialog.
        isCancelable = false

        requireView().findViewById<TextView>(R.id.uiNoSubscriptionCall).apply {
            setOnClickListener { dialPhoneNumber(phoneNumber) }
        }

        requireView().findViewById<TextView>(R.id.uiNoSubscriptionSelectPharmacy).apply {
            setOnClickListener { pharmacySearchSreen.open() }
        }
    }

    /**
     * Disposes the previous request before starting a new one, so only the latest tap can start an
     * intent.
     */
    private fun dialPhoneNumber(number: String?) {
        disposable.dispose()

        disposable = getPhoneIntentUseCase.unscheduledStream(number)
            .applySchedulers()
            .subscribe(
                { intent ->
                    startActivity(intent)
                    // The host activity is finished right after the intent is launched. If the
                    // fragment is detached, activity is null and nothing is finished.
                    activity?.finish()
                },
                {
                    // Errors are only logged; nothing is shown and the activity is not finished.
                    AppLog.e(
                        this@NoSubscriptionDialog,
                        "Problem with getting phone intent",
                        it
                    )
                }
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Makes the window background transparent before the base class inflates the layout.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Prevents a late emission from starting an intent and finishing the activity after
     * destruction.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() = super.onDestroyView()
}
