package norlator.mobile.wub.de.apothekeelixier.modules.norlator.persistence

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject

/** Lets the developer pick a packed issue file on the device (Storage Access Framework). */
class NorlatorSafAccess @Inject constructor(private val activity: AppCompatActivity) {

    /** The picked file comes back to the activity's fragments with request code [PICK_ISSUE_REQUEST]. */
    fun openFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
        activity.startActivityForResult(intent, PICK_ISSUE_REQUEST)
    }

    companion object {
        const val PICK_ISSUE_REQUEST = 159
    }
}
