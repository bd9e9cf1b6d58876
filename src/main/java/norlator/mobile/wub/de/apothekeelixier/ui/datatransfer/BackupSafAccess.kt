package norlator.mobile.wub.de.apothekeelixier.ui.datatransfer

import android.app.Activity
import android.content.Intent

/**
 * Lets the user pick, through the system's document picker, the file a backup goes to or the backup to read; the
 * picked document reaches the activity's fragments as the result of request [CREATE_BACKUP] or [SEARCH_BACKUP].
 */
class BackupSafAccess(private val activity: Activity) {

    fun createBackup(fileName: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(BACKUP_TYPE)
            .putExtra(Intent.EXTRA_TITLE, fileName)
        activity.startActivityForResult(intent, CREATE_BACKUP)
    }

    fun searchSd() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        activity.startActivityForResult(intent, SEARCH_BACKUP)
    }

    companion object {
        const val CREATE_BACKUP = 517
        const val SEARCH_BACKUP = 611
        private const val BACKUP_TYPE = "application/octet-stream"
    }
}
