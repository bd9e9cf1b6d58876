/*
 * Displays the dialog_no_resevations layout with call, email and dismiss actions for a pharmacy
 * whose phone and email arrive as fragment arguments. The Launcher stores those arguments and adds
 * at most one instance by class-name tag. On view creation, the call button is shown only on
 * phones, and the email button only on tablets with a non-blank address. The shown-flag use case
 * is then run with true. Dialing goes through an Rx stream held in one disposable, which is
 * replaced on each tap and disposed in onDestroy. Unlike the other dialogs here, isCancelable is
 * left unchanged.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy

import norlator.mobile.wub.de.apothekeelixier.utils.sendNoReservationsEmail
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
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
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase.GetPhoneIntentUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.appdialogs.usecase.SetNoReservationDialogShownUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.commons.showMessage
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import javax.inject.Inject

class NoReservationDialog : BaseDialogFragment(R.layout.dialog_no_resevations) {

    @Inject lateinit var deviceType: DeviceType
    @Inject lateinit var getPhoneIntentUseCase: GetPhoneIntentUseCase
    @Inject lateinit var appPreferences: AppPreferences
    @Inject lateinit var setNoReservationDialogShownUseCase: SetNoReservationDialogShownUseCase

    /**
     * Starts as an empty disposable so that dialPhoneNumber and onDestroy can dispose it before
     * any call has been made.
     */
    private var disposable: Disposable = Disposables.empty()

    /**
     * Must use the same key that Launcher.show passes to withArguments, or the value reads back as
     * null.
     */
    private val phoneNumber: String? by argument("KEY_PHARMACY_PHONE")

    private val email: String? by argument("KEY_PHARMACY_EMAIL")

    companion object Launcher {
        fun show(fm: FragmentManager, phoneNumber: String, email: String?) {
            if (fm.findFragmentByTag(NoReservationDialog::class.java.name) == null) {
                NoReservationDialog().apply {
                    // withArguments is called once per key. Email may be null here, while
                    // phoneNumber is non-null at this entry point but read back as nullable.
                    withArguments("KEY_PHARMACY_PHONE" to phoneNumber)
                    withArguments("KEY_PHARMACY_EMAIL" to email)
                }.show(
                    fm,
                    NoReservationDialog::class.java.name
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // Only phones see the call button; its click listener is attached further below.
        requireView().findViewById<TextView>(R.id.uiNoReservationCall).apply {
            setVisible(deviceType.isPhone())
        }

        requireView().findViewById<TextView>(R.id.uiNoReservationEmail).apply {
            // Requiring a non-blank address for visibility is what keeps email!! in the click
            // handler from hitting null, since a hidden button cannot be clicked.
            setVisible(deviceType.isTablet() && !email.isNullOrBlank())
            setOnClickListener {
                // Sending errors come back as text and are shown through showMessage on this
                // dialog.
                sendNoReservationsEmail(
                    requireContext(),
                    email!!,
                    { errorText -> this@NoReservationDialog.showMessage(errorText) }
                )
            }
        }

        // Looks up the same call view again to attach the listener. A tap passes the possibly null
        // argument to dialPhoneNumber.
        requireView().findViewById<TextView>(R.id.uiNoReservationCall).apply {
            setOnClickListener { dialPhoneNumber(phoneNumber) }
        }

        requireView().findViewById<TextView>(R.id.uiNoReservationDismiss)
            .apply { setOnClickListener { dismiss() } }

        // Runs on every view creation, including after recreation, and marks the dialog as shown
        // by passing true.
        setNoReservationDialogShownUseCase.execute(true)
    }

    /**
     * Disposes any earlier request first, so repeated taps keep only the latest subscription. A
     * null number is handed to the use case unchanged.
     */
    private fun dialPhoneNumber(number: String?) {
        disposable.dispose()

        // The use case returns an unscheduled stream, so applySchedulers is applied here before
        // subscribing. Each emitted intent is started from this fragment.
        disposable = getPhoneIntentUseCase.unscheduledStream(number)
            .applySchedulers()
            .subscribe(
                { intent ->
                    startActivity(intent)
                },
                {
                    // Failures are only logged; the user sees no message and the dialog stays
                    // open.
                    AppLog.e(
                        this@NoReservationDialog,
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
     * Disposing here stops a pending phone intent from being started after the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        disposable.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() = super.onDestroyView()
}
