package norlator.mobile.wub.de.apothekeelixier.utils

import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener

/** A Dexter listener for one permission: [onGranted] or [onDenied]; the rationale asks again. */
class PermissionCallback(
    private val onGranted: () -> Unit,
    private val onDenied: () -> Unit
) : PermissionListener {

    /** Only [onGranted], also as a trailing lambda; a denial does nothing. */
    constructor(onGranted: () -> Unit) : this(onGranted, {})

    override fun onPermissionGranted(response: PermissionGrantedResponse?) = onGranted()

    override fun onPermissionDenied(response: PermissionDeniedResponse?) = onDenied()

    override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest?, token: PermissionToken?) {
        token?.continuePermissionRequest()
    }
}
