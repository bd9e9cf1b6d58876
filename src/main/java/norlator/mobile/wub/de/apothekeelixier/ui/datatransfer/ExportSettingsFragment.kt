/*
 * Screen for creating an encrypted backup and importing one, with a file name and password field.
 * The export button calls BackupSafAccess.createBackup and the SD button calls searchSd. The
 * chosen document comes back through onActivityResult. Depending on the request code, the URI goes
 * straight to viewModel.startBackup with the typed password, or through a password dialog to
 * startImport. LiveData from DataTransferViewModel drives button enabling, the loading overlay,
 * toasts and the migration dialog. Password validation results are fed back into the view model's
 * progressObserver.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.validation.FieldValidationWatcher
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.MigrationProgressDialog
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_settings_export.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class ExportSettingsFragment : BaseFragment(R.layout.fragment_settings_export) {

    /**
     * Empty Disposable so promptImportPassword and onPause can dispose it before any dialog has
     * been shown.
     */
    private var importSubscription: Disposable = Disposables.empty()
    @Inject
    lateinit var factory: ViewModelProvider.Factory

    @Inject
    lateinit var importDataPasswordScreen: ImportPasswordDialog

    @Inject
    lateinit var backupSAFAccess: BackupSafAccess

    private lateinit var viewModel: DataTransferViewModel

    /**
     * Observers are bound to viewLifecycleOwner, so this must run after the view exists, which is
     * why onViewCreated applies it.
     */
    private val viewModelInitializer: (DataTransferViewModel) -> Unit = { vm ->
        vm.busyState.observe(viewLifecycleOwner) { encrypt_data_button.isEnabled = it }
        vm.idle.observe(viewLifecycleOwner) { search_sd_button.isEnabled = it }
        vm.workBeingDone.observe(viewLifecycleOwner) { loading_layout.setLoadingVisible(it) }
        vm.messageRes.observe(viewLifecycleOwner) { showErrorToast(it) }
        vm.errorMessage.observe(viewLifecycleOwner) {
            // errorMessage carries a pair: the throwable first and a string resource for the toast
            // second.
            it.first.printStackTrace()
            showToast(it.second)
        }
        vm.reloadRequired.observe(viewLifecycleOwner, { if (it) showMigrationDialog() })

    }

    private fun exportBackup() {
        trackingManager.trackBackup()
        // A null text becomes an empty file name, which is passed on unchanged.
        val fileName = file_name_labelled_edit.text?.toString() ?: ""
        backupSAFAccess.createBackup(fileName)
    }

    private fun showErrorToast(messageRes: Int) {
        ViewUtils.hideKeyboard(this)
        showToast(messageRes)
    }


    private fun getPasswordInput(): String {
        return uiDataExportPasswordInput.text.toString()
    }


    private fun handleActivityResult(requestCode: Int, uri: Uri) {
        // Any request code other than these two is ignored.
        when (requestCode) {
            // backup target chosen
            517 ->
                viewModel.startBackup(getPasswordInput(), uri)
            // import source chosen
            611 ->
                promptImportPassword(uri)
        }
    }

    private fun startSearchSdAccess() {
        trackingManager.trackSdSearch()
        backupSAFAccess.searchSd()
    }

    private fun promptImportPassword(uri: Uri) {
        // Drops the previous dialog's subscription so only the latest dialog's password can start
        // an import.
        importSubscription.dispose()
        importSubscription =
            importDataPasswordScreen.showPasswordDialog { password -> viewModel.startImport(password, uri) }
    }

    private fun showMigrationDialog() {
        val msg = getString(R.string.migration_dialog_msg);
        val noNetworkMsg = getString(R.string.migration_dialog_no_network)

        MigrationProgressDialog.newInstance(
            msg,
            noNetworkMsg
        ).show(checkNotNull(fragmentManager), MigrationProgressDialog::class.java.simpleName)
    }

    private fun showToast(messageRes: Int) {
        // With no attached activity the message is dropped silently.
        activity?.let { Toast.makeText(it, messageRes, Toast.LENGTH_SHORT).show() }
    }

    override fun onPause() {
        super.onPause()
        importSubscription.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is scoped to this fragment through the injected factory, and apply runs
        // the observer setup on it right away.
        viewModel = ViewModelProviders.of(this, factory)[DataTransferViewModel::class.java].apply(viewModelInitializer)
        FieldValidationWatcher(
            this.uiDataExportPasswordInput,
            this.password_error_text,
            onValidationFinished = { isValid ->
                viewModel.progressObserver.onValidity()(isValid)
            })
        encrypt_data_button.setOnClickListener { exportBackup() }
        search_sd_button.setOnClickListener { startSearchSdAccess() }

        themer.apply {
            applyLightButtonStyle(encrypt_data_button, search_sd_button)
            tintCheckBoxes(this@ExportSettingsFragment.uiDataExportPasswordInput)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed picks are ignored; a result without a data URI is passed on as
        // Uri.EMPTY.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        handleActivityResult(requestCode, data?.data ?: Uri.EMPTY)
    }
}
