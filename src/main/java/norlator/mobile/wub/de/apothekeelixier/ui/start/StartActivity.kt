/*
 * Runs the start flow as a screen driven by StartViewModel. It observes the view model's state and
 * maps each state to a splash, a migration fragment, a dialog, or a hand-off to another activity
 * that finishes this one. The splash, migration, error and upgrade views each sit behind a
 * Disposable field, which is disposed before a new view of that kind is shown. The view model is
 * registered as a lifecycle observer and started in onStart. Retry and continue choices from the
 * dialogs are passed back to it. In the wrong orientation, all of this setup is skipped.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.start

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.dagger.activity.ActivityComponent
import norlator.mobile.wub.de.apothekeelixier.domain.start.state.StartState
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.SplashScreen
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoPharmacyDialog
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearch.PharmacySearchScreen
import norlator.mobile.wub.de.apothekeelixier.ui.start.viewmodel.StartViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.x.UpgradeRequiredScreen
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class StartActivity: ToolbarBaseActivity(R.layout.activity_start), AvoMigrationFragment.AvoMigrationFragmentListener {
    companion object {
        /**
         * Clearing the task leaves StartActivity as the only activity, so the whole start flow
         * runs again from scratch.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, StartActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    @Inject
    lateinit var viewModelFactory: ActivityComponent

    @Inject
    lateinit var onboardingManager: OnboardingManager

    @Inject
    lateinit var pharmacySearchSreen: PharmacySearchScreen

    @Inject
    lateinit var avoMigrationProblemScreen: AvoMigrationProblemScreen

    @Inject
    lateinit var pharmacyDownloadErrorScreen: PharmacyDownloadErrorScreen

    @Inject
    lateinit var upgradeRequiredScreen: UpgradeRequiredScreen

    /**
     * This is assigned only in onCreate when the orientation is correct. onStart and onStop check
     * the same condition before they touch it.
     */
    lateinit var viewModel: StartViewModel

    private var activityDisposable: Disposable = Disposables.empty()

    private var splashDisposable: Disposable = Disposables.empty()

    private var errorDisposable: Disposable = Disposables.empty()

    private var avoMigrationDisposable: Disposable = Disposables.empty()

    private var upgradeDisposable: Disposable = Disposables.empty()

    override fun setContentLayout(layoutResID: Int) {
        // In the wrong orientation no layout is set. onCreate and onStart also return early, so
        // nothing else is set up.
        if (!isInCorrectOrientation()) return

        super.setContentLayout(layoutResID)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!isInCorrectOrientation()) return

        viewModel = ViewModelProviders.of(this, viewModelFactory).get(StartViewModel::class.java).apply {
            // The observer is bound to this activity's lifecycle, and each StartState subtype
            // leads to exactly one UI action.
            getState().observe(this@StartActivity, Observer { state ->
                when(state) {
                    is StartState.Initial -> showDefaultSplash()
                    is StartState.SplashReady -> showSplash(splashScreen = state.splashScreen)
                    is StartState.PharmacySearchRequired -> openPharmacySearch()
                    is StartState.AvoMigrationRequired -> showAvoMigration()
                    is StartState.UpgradeRequired -> showUpgradeRequired()
                    is StartState.MainReady -> openMain()
                    is StartState.OnboardingRequired -> openOnboarding()
                    is StartState.ChangePharmacyRequired -> showChangePharmacy()
                    is StartState.Failure -> showPharmacyDownloadError(e = state.error)
                }
            })

            // Inside apply, this refers to the view model, which is removed again in onStop.
            lifecycle.addObserver(this)
        }
    }

    override fun onStart() {
        super.onStart()


        if (!isInCorrectOrientation()) {
            return
        }

        // This is matched by the incrementIdling calls made just before the activity hands off to
        // onboarding or pharmacy search.
        decrementIdling()


        // The observer is already registered in onCreate, so the states emitted after start reach
        // it.
        viewModel.start()
    }

    override fun onStop() {
        // Dismisses the tracked migration fragment, error dialog and splash, so none of them
        // remain once the activity stops.
        activityDisposable.dispose()

        avoMigrationDisposable.dispose()
        errorDisposable.dispose()
        splashDisposable.dispose()

        // This uses the same guard as onCreate, because viewModel is only initialized when the
        // orientation is correct.
        if (isInCorrectOrientation()) lifecycle.removeObserver(viewModel)
        super.onStop()
    }

    /**
     * The fragment is closed first, and then the view model is told, so it can emit the next
     * state.
     */
    override fun onAvoMigrationSuccess() {
        avoMigrationDisposable.dispose()

        viewModel.onAvoMigrationFinished()
    }

    /**
     * The fragment is replaced by an error dialog, and retrying from that dialog calls
     * showAvoMigration again.
     */
    override fun onAvoMigrationError(messageId: Int) {
        avoMigrationDisposable.dispose()

        showAvoMigrationError(messageId)
    }

    private fun showAvoMigration() {
        avoMigrationDisposable.dispose()

        val fragment = AvoMigrationFragment()
        fragment.setResultListener(listener = this)
        fragment.show(supportFragmentManager, null)

        // dismissAllowingStateLoss lets onStop dispose the fragment after the state is saved
        // without an IllegalStateException.
        avoMigrationDisposable = Disposables.fromAction { fragment.dismissAllowingStateLoss() }
    }

    /**
     * The Initial state shows the splash without any pharmacy-specific content.
     */
    private fun showDefaultSplash() {
        showSplash(null)
    }


    private fun showChangePharmacy() {
        NoPharmacyDialog.Launcher.show(supportFragmentManager)
    }

    private fun showPharmacyDownloadError(e: Throwable) {
        e.printStackTrace()
        // Any earlier error dialog is dismissed first, so repeated failures do not stack dialogs.
        errorDisposable.dispose()

        errorDisposable = pharmacyDownloadErrorScreen.showDownloadError {
            viewModel.retryPharmacyDownload()
        }
    }


    private fun showSplash(splashScreen: SplashScreen?) {
        splashDisposable.dispose()

        // The splash is tagged with its class name, and each new state replaces the previous
        // splash.
        val splash = SplashDialogFragment.newInstance(splashScreen)
        splash.show(supportFragmentManager, splash::class.java.name)

        splashDisposable = Disposables.fromAction { splash.dismissAllowingStateLoss() }
    }

    private fun showUpgradeRequired() {
        upgradeDisposable.dispose()

        upgradeDisposable = upgradeRequiredScreen.invoke()
    }

    private fun showAvoMigrationError(message: Int) {
        errorDisposable.dispose()

        // Any message other than the no-network one is shown as the generic problem message
        val messageId = when(message) {
            R.string.failure_avo_data_migration_message_no_network -> R.string.failure_avo_data_migration_message_no_network
            else -> R.string.failure_avo_data_migration_problem_message
        }

        // For example, a no-network id gives a dialog with retry only, while any other id becomes
        // the problem message with retry plus continue, which goes to onContinueAction.
        errorDisposable = when(messageId) {
            R.string.failure_avo_data_migration_problem_message -> avoMigrationProblemScreen.showRetryOrContinueDialog(
                    messageId,
                    ::showAvoMigration,
                    viewModel::onContinueAction)
            else -> avoMigrationProblemScreen.showRetryDialog(
                    messageId,
                    ::showAvoMigration
            )
        }
    }

    private fun openMain() {
        // The host of the launching intent's data URI is passed as the navigation target, and it
        // is null when there is no data.
        MainActivity.launch(context = this, navigationId = intent.data?.host, clearPrevious = false)

        FragmentHelper.applyTransition(this)
        finish()
    }

    private fun openOnboarding() {
        incrementIdling()

        // Onboarding is started on top of Main, so Main is underneath when onboarding closes.
        startActivities(arrayOf(
                MainActivity.createIntent(context = this, navigationId = intent.data?.host, clearPrevious = false),
                OnboardingActivity.createIntent(context = this)
        ))

        FragmentHelper.applyTransition(this)
        finish()
    }

    private fun openPharmacySearch() {
        incrementIdling()

        pharmacySearchSreen.open()

        // This activity finishes after handing off, so the back button does not return to the
        // start screen.
        finish()
    }
}
