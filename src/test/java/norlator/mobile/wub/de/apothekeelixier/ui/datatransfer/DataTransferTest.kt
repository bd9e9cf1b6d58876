/*
 * Drives the backup screen: a short password keeps export disabled, and a valid one lets export
 * start a create-document picker. The test then plays the picker's answer by hand through
 * onActivityResult. One file in the app's files directory is tied to the returned uri on the
 * shadow content resolver, so export writes into it and import reads the same bytes back. A
 * preference value is saved, exported and then changed, and import must bring the exported value
 * back only when given the password used for export.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.StandInServer
import norlator.mobile.wub.de.apothekeelixier.runUntil
import norlator.mobile.wub.de.apothekeelixier.shownDialog
import norlator.mobile.wub.de.apothekeelixier.showOnMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataTransferTest {

    @get:Rule
    val server = StandInServer()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * The condition holds only when the latest toast's text equals the string of resource [text];
     * an earlier toast with another text does not satisfy it.
     */
    private fun toastShown(text: Int) = runUntil { ShadowToast.getTextOfLatestToast() == app.getString(text) }

    @Test
    fun aBackupNeedsAValidPasswordAndIsRestoredOnlyWithIt() {
        val fragment = showOnMainScreen(ExportSettingsFragment())
        val view = fragment.requireView()
        val export = view.findViewById<View>(R.id.encrypt_data_button)
        val password = view.findViewById<View>(R.id.uiDataExportPasswordInput).findViewById<EditText>(R.id.uiLimitedEditText)
        password.setText("kurz")
        // The condition is already true, so this passes at once; the assertion below then needs a
        // four-letter password to leave export disabled.
        runUntil { true }
        assertFalse(export.isEnabled)
        password.setText("geheim1")
        runUntil { export.isEnabled }
        export.performClick()
        // The export click must have started an activity for result; action and request code are
        // compared as one pair, so a wrong value in either fails the same assertion.
        val picker = shadowOf(fragment.requireActivity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to BackupSafAccess.CREATE_BACKUP, picker.intent.action to picker.requestCode)

        // the document that the picker hands back: a file on the device
        val file = File(app.filesDir, "sicherung.bin")
        val uri = Uri.fromFile(file)
        // Both suppliers hang on the same uri, so the stream written by export is the one import
        // later reads.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        // Saved before export so the backup holds this value; the change after export shows
        // whether import restores it.
        val data = app.getSharedPreferences("notes", 0)
        data.edit().putString("name", "Anna").commit()
        // The document result is delivered straight to the fragment with the chosen uri, as the
        // picker would return it.
        fragment.onActivityResult(BackupSafAccess.CREATE_BACKUP, Activity.RESULT_OK, Intent().setData(uri))
        toastShown(R.string.settings_export_success_text)
        data.edit().putString("name", "Berta").commit()

        // Each import goes through the search-backup result, then the password dialog found by its
        // title, where the positive button submits the typed secret.
        fun import(secret: String) {
            fragment.onActivityResult(BackupSafAccess.SEARCH_BACKUP, Activity.RESULT_OK, Intent().setData(uri))
            val dialog = shownDialog(app.getString(R.string.import_data_password_dialog_title)) as AlertDialog
            dialog.findViewById<EditText>(R.id.uiLimitedEditText)!!.setText(secret)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        import("falsch1")
        // A wrong password must show the failure toast and leave the changed value in place.
        toastShown(R.string.settings_export_import_failed_text)
        assertEquals("Berta", data.getString("name", null))
        import("geheim1")
        toastShown(R.string.settings_export_import_success_text)
        // After import with the export password, the preference read from the same file name holds
        // the value saved before export.
        assertEquals("Anna", app.getSharedPreferences("notes", 0).getString("name", null))
    }
}
