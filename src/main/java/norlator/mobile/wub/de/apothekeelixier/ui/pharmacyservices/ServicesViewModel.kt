/*
 * Loads the current pharmacy once and turns its phone and e-mail settings into a ContactInfo that
 * the screen observes. The call and e-mail actions then reuse the stored pharmacy together with
 * that info. Until loadContactInfo has delivered, callPharmacy and emailPharmacy return false,
 * because the pharmacy or the info is still null. Every external activity is started through the
 * application context.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.pharmacyservices

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/** The contact options of the chosen pharmacy on its services screen: call or write an e-mail. */
class ServicesViewModel @Inject constructor(
    private val application: Application,
    private val pharmacyManager: PharmacyManager
) : ViewModel() {

    private val info = MutableLiveData<ContactInfo?>()
    private var pharmacy: PharmacyDetails? = null
    /**
     * Starts out already disposed, so the first dispose in loadContactInfo has nothing to cancel
     * and needs no null check.
     */
    private var disposable: Disposable = Disposables.disposed()

    val contactInfo: LiveData<ContactInfo?> get() = info

    fun loadContactInfo() {
        // Cancelling any earlier load first means only the newest result can set the pharmacy and
        // the info.
        disposable.dispose()
        disposable = pharmacyManager.getPharmacy()
            .firstOrError()
            .applySchedulers()
            .subscribe({ details ->
                pharmacy = details
                // Calling needs three things: the device's telephony feature, the phone entry
                // enabled in the app config (queried with true), and a non-blank number. E-mail
                // needs only the config flag and a non-blank address.
                val hasTelephony = application.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
                info.value = ContactInfo(
                    canCall = hasTelephony && details.appConfig.isPhoneNavDrawerEnabled(true) && details.phone.isNotBlank(),
                    canEmail = details.appConfig.email.enabled && !details.email.isNullOrBlank()
                )
            }, { AppLog.e(null, "Could not load the pharmacy's contact data", it) })
    }

    /** Opens the dialer with the pharmacy's number; false when it cannot be called. */
    fun callPharmacy(): Boolean {
        // The stored pharmacy and canCall must both hold. For example, a device without telephony
        // gets canCall false, and this returns false without starting anything.
        val phone = pharmacy?.phone?.takeIf { info.value?.canCall == true } ?: return false
        return start(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    /** Opens an e-mail to the pharmacy; false when it cannot be written to. */
    fun emailPharmacy(): Boolean {
        val email = pharmacy?.email?.takeIf { info.value?.canEmail == true } ?: return false
        return start(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))
    }

    private fun start(intent: Intent): Boolean {
        // The intent is started from the application context rather than from an activity, so
        // Android requires the new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // When no installed app handles the tel or mailto intent, this returns false instead of
        // letting startActivity throw.
        if (intent.resolveActivity(application.packageManager) == null) return false
        application.startActivity(intent)
        return true
    }

    override fun onCleared() {
        disposable.dispose()
    }
}
