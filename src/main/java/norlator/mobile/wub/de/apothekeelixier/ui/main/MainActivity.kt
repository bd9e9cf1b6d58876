/*
 * Hosts the main screen with its navigation drawer and turns the output of MainViewModel into UI
 * actions. Pharmacy details from the model trigger navigation restoration from the current intent,
 * and each MainEvent opens a dialog, the security settings prompt, onboarding, or closes the open
 * dialog. The `disposable` field holds a handle that dismisses the builder-made dialog currently
 * on screen, and each method that shows such a dialog disposes the previous handle first, so at
 * most one of them stays open. The companion object builds the launch intent and chooses between
 * this class and MainActivityL.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.balysv.materialmenu.MaterialMenuDrawable
import norlator.mobile.wub.de.apothekeelixier.App
import norlator.mobile.wub.de.apothekeelixier.commons.FragmentUtils
import norlator.mobile.wub.de.apothekeelixier.domain.main.events.MainEvent
import norlator.mobile.wub.de.apothekeelixier.modules.onboarding.OnboardingActivity
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.base.ToolbarBaseActivity
import norlator.mobile.wub.de.apothekeelixier.ui.cache.CacheHelper
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoReservationDialog
import norlator.mobile.wub.de.apothekeelixier.ui.changepharmacy.NoSubscriptionDialog
import norlator.mobile.wub.de.apothekeelixier.ui.dialogs.MessageDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.fragments.FragmentHelper
import norlator.mobile.wub.de.apothekeelixier.ui.navigation.NavigationRestorer
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.AppNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.NavigationDrawerController
import norlator.mobile.wub.de.apothekeelixier.ui.navigationdrawer.PharmacyNavigator
import norlator.mobile.wub.de.apothekeelixier.utils.DialogUtils
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

open class MainActivity : ToolbarBaseActivity(R.layout.activity_main), BackButtonProvider {

	@Inject
	lateinit var navigationHelper: PharmacyNavigator
	@Inject
	lateinit var navigationRestorer: NavigationRestorer
	@Inject
	lateinit var viewModelFactory: ViewModelProvider.Factory

	/**
	 * Starts as an empty disposable, so the `dispose()` calls made before any dialog has been
	 * shown do nothing.
	 */
	private var disposable: Disposable = Disposables.empty()
	private val homeEnabled = true

	private lateinit var viewModel: MainViewModel

	override var backButtonAction: (() -> Boolean)? = null

	/**
	 * Observers are registered only when `isInCorrectOrientation()` is true. Otherwise this
	 * activity instance never restores navigation and never reacts to events.
	 */
	private val viewModelBinder: (MainViewModel) -> Unit = { model ->
		if (isInCorrectOrientation()) {
			model.pharmacyDetails().observe(this@MainActivity,
				Observer<PharmacyDetails> { details ->
					restoreNavigation(intent, details)
				})
			model.events().observe(this,
				Observer { event ->
					when (event) {
						is MainEvent.ShowConfirmDialog -> {
							showConfirmDialog(event.message)
						}
						is MainEvent.ShowChangePharmacyConfirm -> {
							showChangePharmacyConfirm(event.pharmacyId)
						}
						is MainEvent.ShowChangePharmacy -> {
							showChangePharmacy(event.pharmacyName, event.pharmacyId)
						}
						is MainEvent.ShowReminderUpdate -> {
							showReminderUpdate(event.count, event.total)
						}
						MainEvent.ShowSecuritySetup -> {
							showSecuritySetup()
						}
						MainEvent.ShowDataUsage -> {
							showDataUsage()
						}
						MainEvent.ShowOnboarding -> {
							openOnboarding()
						}
						MainEvent.CloseDialog -> {
							// Dismisses whichever reminder, security or data-usage dialog is
							// currently held. Fragment dialogs are not tracked by this handle.
							disposable.dispose()
						}
					}
				})
		}
	}

	private fun showReminderUpdate(received: Int, total: Int) {
		disposable.dispose()
		val builder = DialogUtils.DialogFactory(this)
		builder.setTitle(R.string.reminders_update_title)
		// The format arguments go as total then received, so received = 3 and total = 5 fills the
		// string's first placeholder with 5 and its second with 3.
		val dText = getString(R.string.reminders_update_text, total, received)
		builder.setMessage(dText)

		// Cancelling the dialog, by back press or an outside touch, reports the close just as the
		// OK button does, so the view model learns of the close either way.
		builder.setOnCancelListener(DialogInterface.OnCancelListener { _ ->
			viewModel.onReminderUpdateClosed()
		})

		builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
			viewModel.onReminderUpdateClosed()
			dialog.dismiss()
		})

		val dialog = builder.show()
		themer.tintDialogs(dialog)
		// Replaces the already disposed handle, so a later `dispose()` closes this dialog.
		disposable = Disposables.fromAction { dialog.dismiss() }
	}

	/**
	 * Reads the `intent` passed in by the observer, which `onNewIntent` keeps current. Any open
	 * builder dialog and the drawer are closed before the restorer navigates.
	 */
	private fun restoreNavigation(intent: Intent, details: PharmacyDetails) {
		disposable.dispose()
		navigationDrawer.tryCloseDrawer()
		navigationRestorer.restore(intent, details)
	}

	private fun showChangePharmacy(name: String, url: String) {
		// The view model is told the dialog is shown right after launch, not when the user closes
		// it.
		NoReservationDialog.Launcher.show(supportFragmentManager, name, url)
		viewModel.onChangePharmacyShown()
	}

	private fun showChangePharmacyConfirm(pharmacyId: String) {
		NoSubscriptionDialog.Launcher.show(supportFragmentManager, pharmacyId)
		viewModel.onChangePharmacyConfirmShown()
	}

	private fun showConfirmDialog(message: String) {
		// Off the root screen the event is dropped and `onConfirmDialogClosed` is never called for
		// it.
		if (FragmentUtils.isOnRoot(supportFragmentManager)) {
			MessageDialogFragment.show(supportFragmentManager, message,
				{ dialog ->
					viewModel.onConfirmDialogClosed()
					dialog.dismiss()
				},
				{
					viewModel.onConfirmDialogClosed()
				})
		}
	}

	private fun showSecuritySetup() {
		disposable.dispose()
		val builder = DialogUtils.DialogFactory(this)

		// A non-cancelable dialog can be left only through its two buttons, and both report the
		// answer to the view model.
		builder.setCancelable(false)
		builder.setMessage(R.string.security_setup_prompt)
		builder.setPositiveButton(R.string.button_yes, { _, _ ->
			viewModel.onSecuritySetupAnswered()
			navigationHelper.openSecuritySettings()
		})
		builder.setNegativeButton(R.string.button_no, { dialog, _ ->
			dialog.dismiss()
			viewModel.onSecuritySetupAnswered()
		})

		val dialog = builder.show()
		themer.tintDialogs(dialog)
		disposable = Disposables.fromAction { dialog.dismiss() }
	}

	private fun showDataUsage() {
		disposable.dispose()
		val builder = DialogUtils.DialogFactory(this)

		builder.setCancelable(false)
		builder.setTitle(R.string.data_usage_title)
		builder.setMessage(R.string.data_usage_message)

		builder.setPositiveButton(R.string.button_yes, { _, _ ->
			viewModel.acceptDataUsage(this)
		})
		builder.setNegativeButton(R.string.button_no, { dialog, _ ->
			dialog.dismiss()
			viewModel.declineDataUsage()
		})

		val dialog = builder.show()
		themer.tintDialogs(dialog)
		disposable = Disposables.fromAction { dialog.dismiss() }
	}

	private fun openOnboarding() {
		OnboardingActivity.start(this)
		FragmentHelper.applyTransition(this)
	}

	/**
	 * HOMESCREEN is the fallback destination handed to the base activity.
	 */
	override fun getDefaultNavigation(): AppNavigation {
		return AppNavigation.HOMESCREEN
	}

	/**
	 * `homeEnabled` is a constant true, so the drawer is always enabled.
	 */
	override val isDrawerEnabled: Boolean
		get() = homeEnabled

	override fun applyPendingNavigation(navigationDrawer: NavigationDrawerController) {
		super.applyPendingNavigation(navigationDrawer)
		setSupportActionBar(navigationDrawer.toolbar)
		// The title moves from the window to the drawer's title view, which exists from now on.
		updateToolbarTitle()
		invalidateOptionsMenu()
	}

	override fun setupDrawer(activity: ToolbarBaseActivity,
		contentLayout: ViewGroup,
		pharmacyDetails: PharmacyDetails,
		icon: MaterialMenuDrawable.IconState,
		savedInstanceState: Bundle?) {
		// The requested icon state is ignored and the burger icon is always used.
		super.setupDrawer(activity, contentLayout, pharmacyDetails,
			MaterialMenuDrawable.IconState.BURGER, savedInstanceState)
	}

	public override fun finish() {
		super.finish()
		FragmentHelper.applyTransition(this)
	}

	override fun onBackPressed() {
		// A null action yields null, which counts as unhandled below.
		val handled = backButtonAction?.invoke()

		// A custom back action takes priority, then the drawer. The title is refreshed only when
		// the press reaches the default back handling.
		if (handled == true || navigationDrawer.handleBackPress()) {
			return
		}
		updateToolbarTitle()
		super.onBackPressed()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		FragmentHelper.applyTransition(this)

		// The observers must be bound before `refresh()` so the first details and events it
		// produces are delivered. `viewModel` is set before the refresh because the dialog
		// callbacks use it.
		val model = ViewModelProvider(this, viewModelFactory)[MainViewModel::class.java]
		viewModelBinder(model)
		viewModel = model
		model.refresh()

		CacheHelper.getInstance(applicationContext)
			.attach(supportFragmentManager)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replaces the stored intent so the next details emission restores navigation for the new
		// extras rather than the launch intent.
		setIntent(intent)
		viewModel.refresh()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			// The drawer's close result becomes the menu handler's result for the home button.
			navigationDrawer.closeDrawer()
		} else {
			super.onOptionsItemSelected(item)
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Forwards the permission result to every fragment, nested ones included, through the
		// recursive walk below.
		forEachFragment(supportFragmentManager)
		{ fragment ->
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
		}
	}

	override fun onStart() {
		super.onStart()
		// On the root screen the title is left as it is.
		if (!FragmentUtils.isOnRoot(supportFragmentManager)) {
			updateToolbarTitle()
		}
	}

	// Visits every fragment, including nested child fragments.
	private fun forEachFragment(manager: FragmentManager, function: (Fragment) -> Unit)
	{
		// Depth-first walk: each fragment is passed to the callback before its own child
		// fragments.
		manager.fragments.filterNotNull()
			.forEach { fragment ->
				function(fragment)
				forEachFragment(fragment.childFragmentManager, function)
			}
	}

	companion object {

		@JvmStatic
		fun launch(context: Context, navigationId: String? = null, clearPrevious: Boolean = true) {
			context.startActivity(createIntent(context, navigationId, clearPrevious))
		}

		@JvmStatic
		fun createIntent(context: Context, navigationId: String?, clearPrevious: Boolean): Intent {
			// The alternative layout flag on the App instance picks MainActivityL instead of this
			// class.
			val clazz = if (App.instance().usesAlternativeLayout())
				MainActivityL::class.java
			else
				MainActivity::class.java
			val intent = Intent(context, clazz)
				.putExtra("NAVIGATION_INTENT_EXTRA", navigationId)
			// Assigning `flags` replaces all flags, leaving only the new-task flag, so the
			// activity can be started from a non-activity context.
			intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

			if (clearPrevious) {
				// With `clearPrevious`, activities above an existing instance of the target class
				// in its task are cleared.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
			}
			return intent
		}
	}
}
