package norlator.mobile.wub.de.apothekeelixier.modules.barcode.business

import android.content.Intent
import androidx.fragment.app.Fragment
import norlator.mobile.wub.de.apothekeelixier.ui.barcode.BarcodeActivity
import norlator.mobile.wub.de.apothekeelixier.utils.PznValidator

/** Scans a PZN barcode with [BarcodeActivity] on behalf of [fragment], which gets the result. */
class BarcodeManager(private val fragment: Fragment, private val pznValidator: PznValidator) {

    fun startScan(requestCode: Int) {
        fragment.startActivityForResult(Intent(fragment.requireContext(), BarcodeActivity::class.java), requestCode)
    }

    /** The scanned PZN (hyphens removed), or null when the scan gave none with a valid check digit. */
    fun handleResult(data: Intent?): String? =
        data?.getStringExtra("PZN_SCAN_RESULT")?.replace("-", "")?.takeIf(pznValidator::isValid)
}
