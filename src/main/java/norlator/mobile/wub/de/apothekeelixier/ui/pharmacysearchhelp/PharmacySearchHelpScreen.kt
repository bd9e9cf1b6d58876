package norlator.mobile.wub.de.apothekeelixier.ui.pharmacysearchhelp

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject

/** Opens the help page of the pharmacy search. */
class PharmacySearchHelpScreen @Inject constructor(private val activity: AppCompatActivity) {

    fun show() {
        activity.startActivity(Intent(activity, PharmacySearchHelpActivity::class.java))
    }
}
