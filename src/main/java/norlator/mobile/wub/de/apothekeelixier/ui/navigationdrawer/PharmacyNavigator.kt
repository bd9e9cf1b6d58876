/*
 * Routes an AppNavigation target to a fragment, activity or external app and reports whether the
 * navigation took place. navigateTo is the central entry point. It refuses everything while the
 * pharmacy's user interaction blockage is enabled. Otherwise it hides the keyboard and picks a
 * branch, either handing the work to one of the per-area navigation helpers or starting an
 * activity or intent itself. Any branch that marks the target unavailable produces a long toast
 * and a false result. On tablets the callback request runs asynchronously: a user subscription
 * leads either to a callback email or to a dialog, and the two disposables hold that state across
 * calls.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer

import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils2
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import norlator.mobile.wub.de.apothekeelixier.ui.ar.ArActivity
import norlator.mobile.wub.de.apothekeelixier.ui.commons.UrlOpener
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentReplacer
import norlator.mobile.wub.de.apothekeelixier.ui.homescreen.HomeScreenFragment
import norlator.mobile.wub.de.apothekeelixier.ui.kiosk.KioskActivity
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.emergency.EmergencyPharmacyNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.settings.SettingsNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.drugscreens.DrugScreensNavigation
import norlator.mobile.wub.de.apothekeelixier.utils.AppConfig
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.sendEmail
import norlator.mobile.wub.de.apothekeelixier.utils.ExternalAppLauncher
import norlator.mobile.wub.de.apothekeelixier.utils.dialog.styledAlertDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Consumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PharmacyNavigator(
    private val activity: AppCompatActivity,
    private val intentActions: ExternalAppLauncher,
    private val deviceType: DeviceType,
    private val trackingManager: TrackingManager,
    private val userManager: UserManager,
    private val themer: ThemeColorApplier,
    private val knowledgeScreensNavigation: KnowledgeScreensNavigation,
    private val settingsNavigation: SettingsNavigation,
    private val specialOffersNavigation: SpecialOffersNavigation,
    private val emergencyPharmacyNavigation: EmergencyPharmacyNavigation,
    private val drugScreensNavigation: DrugScreensNavigation,
    private val pharmacyServicesNavigation: PharmacyServicesNavigation,
    private val trackedOpenPharmacyNavigation: TrackedOpenPharmacyNavigation
) {

    /**
     * Starts empty, so the first dispose() is a no-op. It is later replaced by an action that
     * dismisses the current missing-phone dialog, so disposing it closes that dialog.
     */
    private var dialogDisposable: Disposable = Disposables.empty()
    /**
     * Holds the subscription to userManager.getUser() from the tablet callback path. It is
     * disposed before each new subscription, so at most one such subscription from this navigator
     * is live.
     */
    private var userDisposable: Disposable = Disposables.empty()

    /**
     * Inside MainActivity this swaps the home fragment in place instead of starting a new
     * activity. Elsewhere it launches MainActivity with a null uri and the true flag.
     */
    fun openHomescreen() {
        if (activity is MainActivity) {
            showHomescreenFragment(activity)
        } else {
            MainActivity.launch(activity, null, true)
        }
    }

    /**
     * Always goes through MainActivity.launch with the reminders uri, even when the current
     * activity already is MainActivity.
     */
    fun openReminders() {
        MainActivity.launch(activity, activity.getString(AppNavigation.REMINDERS.intentNavigationUri))
    }

    /**
     * True when settingsNavigation.navigate(SETTINGS_PIN) returns false, via isBlockedBySettings.
     */
    fun isSettingsPinBlocked() = isBlockedBySettings(AppNavigation.SETTINGS_PIN)

    fun openSecuritySettings() {
        settingsNavigation.navigate(AppNavigation.SETTINGS_PIN)
    }

    /**
     * Returns false when interaction is blocked or the chosen branch set notAvailable, and true
     * otherwise. That includes PHARMACY_MAP, AR_SCANNER and targets caught by the empty else
     * branch. For example, KIOSK with AppConfig.isKioskUnavailable() true sets notAvailable, shows
     * the toast and returns false.
     */
    fun navigateTo(navigateTo: AppNavigation, pharmacy: PharmacyDetails): Boolean {
        val callback = pharmacy.appConfig.callback
        val email = pharmacy.appConfig.email
        val shop = pharmacy.appConfig.shop
        // The blockage check comes first, so a blocked call logs nothing, leaves the keyboard
        // alone and shows no toast.
        if (pharmacy.appConfig.userInteractionBlockage.enabled) {
            return false
        } else {
            var notAvailable = false
            AppLog.d(null, "Navigate to $navigateTo")
            // Hiding the keyboard happens before any branch, so it runs even when the target later
            // turns out to be unavailable.
            ViewUtils.hideKeyboard(activity)
            when (navigateTo) {
                AppNavigation.HOMESCREEN -> if (activity is MainActivity) {
                    showHomescreenFragment(activity)
                } else {
                    MainActivity.launch(activity, null, true)
                }

                AppNavigation.PHARMACY -> {
                    // Outside MainActivity the current activity is only finished. notAvailable
                    // stays false, so the call still returns true.
                    if (activity is MainActivity) notAvailable = pharmacyServicesNavigation.navigate(pharmacy.appConfig).not()
                    else {
                        activity.finish()
                    }
                }

                AppNavigation.EMERGENCY,
                AppNavigation.EMERGENCY_WIDGET -> notAvailable = emergencyPharmacyNavigation.navigate(
                    navigateTo,
                    pharmacy.appConfig
                ).not()

                // The result of this helper is not checked, so this target never produces the
                // unavailable toast.
                AppNavigation.PHARMACY_MAP -> trackedOpenPharmacyNavigation.navigate(pharmacy)

                AppNavigation.SPECIAL_OFFERS -> {
                    if (activity is MainActivity) notAvailable = specialOffersNavigation.navigate(pharmacy.appConfig).not()
                    else {
                        activity.finish()
                    }
                }

                in SettingsNavigation.supportedNavigations() -> if (activity is MainActivity)
                    // A when statement checks its branches in order, so this set-membership branch
                    // only sees targets that matched none of the explicit branches above. The same
                    // holds for the knowledge and drug screen sets below.
                    notAvailable = settingsNavigation.navigate(navigateTo).not()
                else {
                    activity.finish()
                }

                in KnowledgeScreensNavigation.supportedNavigations() -> if (activity is MainActivity) {
                    notAvailable = knowledgeScreensNavigation.navigate(navigateTo, pharmacy).not()
                } else {
                    activity.finish()
                    // This opens the requested target's own uri, like the drug screens branch
                    // below.
                    MainActivity.launch(activity, activity.getString(navigateTo.intentNavigationUri))
                }

                in DrugScreensNavigation.supportedNavigations() -> if (activity is MainActivity) {
                    notAvailable = drugScreensNavigation.navigate(navigateTo, pharmacy).not()
                } else {
                    activity.finish()
                    MainActivity.launch(
                        activity,
                        activity.getString(navigateTo.intentNavigationUri)
                    )
                }

                // KIOSK and KIOSK_V2 share the same availability check and differ only in the true
                // argument passed to KioskActivity.start.
                AppNavigation.KIOSK -> if (AppConfig.isKioskUnavailable()) {
                    notAvailable = true
                } else {
                    KioskActivity.start(activity)
                }

                AppNavigation.KIOSK_V2 -> if (AppConfig.isKioskUnavailable()) {
                    notAvailable = true
                } else {
                    KioskActivity.start(activity, true)
                }

                AppNavigation.AR_SCANNER -> {
                    ArActivity.start(activity)
                }

                AppNavigation.CALLBACK,
                AppNavigation.CALLBACK_DRAWER -> if (!callback.enabled) {
                    notAvailable = true
                } else {
                    if (deviceType.isTablet()) {
                        // on tablet we compose an email to send callback request
                        subscribeCallback(pharmacy)
                    } else {
                        // on phone we just attempt to dial pharmacy's phone number
                        intentActions.dialPhone(pharmacy.phone)
                    }
                    // Tracking runs right after the subscription is created, so on tablets it is
                    // recorded before the user is loaded and even when the missing-phone dialog
                    // follows.
                    trackingManager.trackCallbackRequested()
                }

                AppNavigation.HOMEPAGE -> {
                    // The homepage flag lives in appConfig, but the URL that is opened comes from
                    // pharmacy.homepage.
                    if (!pharmacy.appConfig.homepage.enabled) {
                        notAvailable = true
                    } else {
                        trackingManager.trackHomepageOpened()
                        UrlOpener(activity, pharmacy.homepage).openUrl()
                    }
                }

                AppNavigation.MAIL -> if (!email.enabled) {
                    notAvailable = true
                } else {
                    // compose mail to pharmacy's official email address
                    sendEmail(activity, pharmacy.email!!, activity.getString(R.string.contact_email)) {
                        Toast.makeText(activity, R.string.message_no_email_clients_found, Toast.LENGTH_SHORT).show()
                    }
                    trackingManager.trackMailOpened()
                }

                AppNavigation.SHOP -> if (shop.enabled) {
                    // The shop URL must be set whenever shop.enabled is true; the !! throws on
                    // null.
                    UrlOpener(activity, pharmacy.appConfig.shop.url!!).openUrl()
                } else {
                    notAvailable = true
                }

                AppNavigation.NO_NAVIGATION -> {
                    // NO_NAVIGATION is never reported as available and always yields the toast and
                    // a false result.
                    notAvailable = true
                }

                else -> {}
            }
            // One shared exit for every branch: the unavailable toast is shown only here, after
            // the when, and the return value comes from notAvailable.
            if (notAvailable) {
                Toast.makeText(activity, R.string.feature_not_available, Toast.LENGTH_LONG).show()
                AppLog.d(null, "UNSUPPORTED navigation to= $navigateTo")
                return false
            } else {
                return true
            }
        }
    }

    /**
     * Used only from the tablet callback path after the user is known to have a phone. It has the
     * same !! precondition on pharmacy.email as the MAIL branch.
     */
    private fun composeCallbackEmail(pharmacy: PharmacyDetails, user: User) {
        val email = pharmacy.email!!
        val subject = activity.getString(R.string.email_callback_subject)
        // The user name falls back to an empty string, so a user without a name still fills every
        // placeholder in the template.
        val text = activity.getString(
            R.string.email_callback_text, pharmacy.name, user.phone,
            user.name ?: ""
        )
        sendEmail(activity, email, subject, text) {
            // If there is no email client available to send an email, all what we can do is
            // to tell the user about it.
            Toast.makeText(
                activity,
                R.string.message_no_email_clients_found,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Ensures that user has a valid phone number. If not, shows a dialog with warning.
    private fun subscribeCallback(pharmacy: PharmacyDetails) {
        // Disposing the previous subscription first stops an earlier, still pending callback
        // request from also producing an email or dialog.
        userDisposable.dispose()
        // Only an onNext consumer is given. Each emitted user decides separately between the
        // dialog, for an empty or null phone, and the email.
        userDisposable = userManager.getUser()
            .subscribe(Consumer { user ->
                if (TextUtils.isEmpty(user.phone)) {
                    showMissingCallbackDialog()
                } else {
                    composeCallbackEmail(pharmacy, user)
                }
            })
    }

    private fun showHomescreenFragment(activity: AppCompatActivity) {
        // The back stack is cleared before replacing, and the home fragment is not added to it, so
        // home becomes the root of the fragment stack.
        FragmentUtils2.clearBackStack(activity.supportFragmentManager)
        FragmentReplacer(activity.supportFragmentManager, HomeScreenFragment(), addToBackStack = false).show()
    }

    /**
     * This performs a navigate call on settingsNavigation and negates its success flag.
     */
    private fun isBlockedBySettings(navigation: AppNavigation) = !settingsNavigation.navigate(navigation)

    private fun showMissingCallbackDialog() {
        val builder = activity.styledAlertDialog()
        builder.setMessage(R.string.missing_callback_info_dialog)
        builder.setNegativeButton(R.string.button_no, null)
        // confirm missing callback field
        builder.setPositiveButton(R.string.button_yes, { _, _ -> confirmMissingCallback() })

        val dialog = builder.show()
        // Tinting needs the dialog instance, so it runs after builder.show().
        themer.tintDialogs(dialog)

        // Disposing the old disposable dismisses any dialog still open from a previous call before
        // the new one is tracked.
        dialogDisposable.dispose()
        dialogDisposable = Disposables.fromAction { dialog.dismiss() }
    }

    /**
     * Public so that the dialog's positive button, and any other caller, can open the user
     * profile, passing true to openUserProfile.
     */
    fun confirmMissingCallback() {
        settingsNavigation.openUserProfile(true)
    }
}
