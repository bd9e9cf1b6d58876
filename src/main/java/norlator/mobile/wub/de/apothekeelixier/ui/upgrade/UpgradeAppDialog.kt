/*
 * Shows an upgrade prompt that cannot be closed from inside the dialog and whose button hands off
 * to the injected navigator to open the store listing. Cancelling is switched off in
 * onViewCreated, and the back key is consumed in onCreateDialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.upgrade

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class UpgradeAppDialog : BaseDialogFragment(R.layout.dialog_upgrade_app) {

    @Inject
    lateinit var showAppInGooglePlayScreen: GooglePlayNavigator

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With this flag off, outside touches and the cancel path do not dismiss the dialog. The
        // key listener below also consumes back presses before the dialog handles them.
        isCancelable = false
        view.findViewById<ImageButton>(R.id.uiOpenGooglePlayEntry).setOnClickListener {
            showAppInGooglePlayScreen.open()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Swallow the back key so the dialog stays open
        dialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        return dialog
    }
}
