/*
 * Runs the drug data migration behind a modal progress dialog and pauses for the user to fix
 * connectivity when no network is available. onViewCreated sets the message and the button
 * handlers, then after a 500 ms delay inserts a spinner and calls updateProgress. The retry button
 * calls updateProgress again. updateProgress either shows the settings/retry bar with the
 * no-network text, or hides the bar and subscribes to the migration. On success the migration
 * records migrationDone; on either outcome it dismisses the dialog. Both subscriptions are kept as
 * disposables and released in onDestroy.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.migration.DrugDataMigration
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.utils.AppPreferences
import norlator.mobile.wub.de.apothekeelixier.utils.NetworkUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class MigrationProgressDialog : BaseDialogFragment(R.layout.custom_progress_dialog) {


    /**
     * Read from the fragment arguments written by newInstance, so these keys must match the ones
     * passed to withArguments there.
     */
    private val mMessage: String by argument("MESSAGE_KEY")
    private val mMessageNoWifi: String by argument("MESSAGE_NO_WIFI_KEY")

    @Inject
    lateinit var mAppPreferences: AppPreferences
    @Inject
    lateinit var migrationManager: DrugDataMigration
    @Inject
    lateinit var networkUtils: NetworkUtils

    /**
     * These start as empty disposables so that dispose() is harmless before any subscription
     * exists, for example in onDestroy or on the first retry.
     */
    private var loadingDisposable: Disposable = Disposables.empty()
    private var migrationDisposable: Disposable = Disposables.empty()

    companion object {
        fun newInstance(message: String, messageNoWifi: String): MigrationProgressDialog {
            return MigrationProgressDialog().apply {
                withArguments("MESSAGE_KEY" to message, "MESSAGE_NO_WIFI_KEY" to messageNoWifi)
            }
        }
    }

    private fun updateProgress() {
         // With no network the migration is not started, and the user gets the settings and retry
         // buttons instead.
         if(!networkUtils.isNetworkAvailable()) {
            requireView().findViewById<View>(R.id.button_bar_divider).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.button_layout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.progress_message).text = mMessageNoWifi
        } else {
            requireView().findViewById<View>(R.id.button_bar_divider).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.button_layout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.progress_message).text = mMessage
            // Disposing first means that repeated retries cancel the running migration instead of
            // stacking a second concurrent one.
            migrationDisposable.dispose()
            migrationDisposable = migrationManager.runMigration()
                    .applySchedulers()
                    .subscribe(Action {
                        AppLog.i(null, "Migration completed!")
                        // The flag is set only on success. The error branch still dismisses the
                        // dialog but leaves migrationDone unchanged.
                        mAppPreferences.migrationDone = true
                        // The state-loss variant is used because completion can arrive after the
                        // host has saved its instance state.
                        dismissAllowingStateLoss()
                    }, Consumer<Throwable> {
                        AppLog.e(null, "Error during migration ", it)
                        dismissAllowingStateLoss()
                    })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        isCancelable = false
        requireView().findViewById<TextView>(R.id.progress_message).text = mMessage
        requireView().findViewById<TextView>(R.id.button_settings).setOnClickListener {
            // This only opens the system wireless settings. Nothing reruns automatically when the
            // user comes back; they have to tap retry.
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
        requireView().findViewById<TextView>(R.id.button_retry).setOnClickListener {
            updateProgress()
        }

        // Delay adding the loading spinner to the dialog
        loadingDisposable = Completable.complete()
                .delay(500, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe(Action {
                    val parent = requireView().findViewById<LinearLayout>(R.id.progress_dialog_layout)
                    val loadingView = LayoutInflater.from(view.context).inflate(
                            R.layout.loadinglayout_loading,
                            parent, false) as FrameLayout
                    // Converts 50 dp to pixels, for example 100 px at density 2.0, and uses the
                    // result as both the width and height of the spinner.
                    val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, resources.displayMetrics).toInt()
                    loadingView.layoutParams = LinearLayout.LayoutParams(margin, margin)
                    loadingView.setBackgroundColor(parent.solidColor)
                    // Index 0 puts the spinner before the message and the button bar in the parent
                    // layout.
                    parent.addView(loadingView, 0)
                    updateProgress()
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels a pending delayed spinner and any running migration, so their
        // callbacks cannot reach this fragment's view after it is destroyed.
        loadingDisposable.dispose()
        migrationDisposable.dispose()
    }
}
