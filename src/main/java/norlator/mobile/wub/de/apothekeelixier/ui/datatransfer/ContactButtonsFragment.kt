/*
 * Shows either one shared contact button or separate email and phone buttons, depending on whether
 * the pharmacy config enables email and the device has telephony. On each resume while loaded is
 * false, onResume subscribes to pharmacyManager.pharmacy. applyDetails stores the details in
 * appConfig, derives caps from them and sets which buttons are visible. The click listeners read
 * caps and appConfig, so applyDetails must have run before a click. onPause disposes the
 * subscription so no result reaches the views while the fragment is paused.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import norlator.mobile.wub.de.apothekeelixier.utils.sendFeedbackEmail
import norlator.mobile.wub.de.apothekeelixier.utils.sendPharmacyEmail
import norlator.mobile.wub.de.apothekeelixier.utils.dialPhone
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_contact_buttons.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ContactButtonsFragment : BaseFragment(R.layout.fragment_contact_buttons) {

    /**
     * Read through the argument delegate under key EXTRA_ITEM, with PHARMACY passed as the
     * fallback; it decides which email contactByType sends.
     */
    private val contactTo: ContactTo by argument("EXTRA_ITEM", ContactTo.PHARMACY)

    /**
     * Starts as an already disposed Disposable, so subscribePharmacy and onPause can call dispose
     * before any real subscription exists.
     */
    private var pharmacySubscription: Disposable = Disposables.disposed()

    @Inject
    lateinit var pharmacyManager: PharmacyManager

    @Inject
    lateinit var eventManager: EventManager

    private var loaded: Boolean = false
    private lateinit var appConfig: PharmacyDetails

    private enum class ContactOption {
        EMAIL, PHONE, ALL, NONE
    }

    private lateinit var caps: ContactOption

    /**
     * PHARMACY sends a mail built from appConfig and FEEDBACK a feedback mail; any other value is
     * only logged. Both helpers report problems through a short toast.
     */
    private fun contactByType(context: Context) = when (contactTo) {
        ContactTo.PHARMACY -> sendPharmacyEmail(
            context,
            appConfig,
            { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        )
        ContactTo.FEEDBACK -> sendFeedbackEmail(
            context,
            { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        )
        else -> AppLog.d(this, "Unsupported argument $contactTo")
    }

    private fun dialPharmacy(context: Context) = dialPhone(
        context,
        appConfig.phone, { message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
    )


    private fun applyDetails(details: PharmacyDetails) {
        // A null context, as when the fragment is detached, counts as no telephony.
        val hasFeature = context?.packageManager?.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ?: false
        val emailEnabled = details.appConfig.email.enabled
        appConfig = details
        // Example: email enabled on a tablet without telephony gives EMAIL, so the separator,
        // padding and the single contact_button show. Email disabled on a phone gives PHONE. Both
        // available gives ALL, which shows the two dedicated buttons instead.
        caps = when {
            emailEnabled && hasFeature -> ContactOption.ALL
            emailEnabled -> ContactOption.EMAIL
            hasFeature -> ContactOption.PHONE
            else -> ContactOption.NONE
        }

        button_separator.setVisible(caps != ContactOption.NONE)
        button_white_padding.setVisible(caps != ContactOption.NONE)
        // a single button is enough when only one contact way is available
        contact_button.setVisible(caps == ContactOption.PHONE || caps == ContactOption.EMAIL)
        contact_button_email.setVisible(caps == ContactOption.ALL)
        contact_button_phone.setVisible(caps == ContactOption.ALL)
    }

    private fun subscribePharmacy(){
        // Disposing first keeps at most one live subscription, even when onResume runs repeatedly.
        pharmacySubscription.dispose()
        pharmacySubscription = pharmacyManager.pharmacy
            .applySchedulers()
            .subscribe({ this.applyDetails(it) },
                { AppLog.e(this, "Error when getting pharmacy", it) })
    }

    override fun onResume() {
        super.onResume()
        if (!loaded) {
            subscribePharmacy()
        }
    }

    override fun onPause() {
        // Disposed before super.onPause so no late result calls applyDetails while paused;
        // onResume subscribes again.
        pharmacySubscription.dispose()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        contact_button.setOnClickListener {
            // The shared button acts only for a single option; EMAIL still goes through contactTo
            // to choose the pharmacy or feedback mail.
            when (caps) {
                ContactOption.EMAIL -> contactByType(view.context)
                ContactOption.PHONE -> dialPharmacy(view.context)
                else -> AppLog.d(this, "Universal button should not be visible for $caps")

            }
        }

        contact_button_email.setOnClickListener { contactByType(it.context) }
        contact_button_phone.setOnClickListener { dialPharmacy(it.context) }

        arrayOf(contact_button, contact_button_email, contact_button_phone).forEach {
            themer.applyLightButtonStyle(it)
        }
    }
}
