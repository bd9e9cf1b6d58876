/*
 * Base for injected dialog fragments. It inflates the layout given to the constructor (-1 means no
 * view) and puts windowAnimations on the window of the dialog made by onCreateDialog.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dagger.android.support.DaggerDialogFragment
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import javax.inject.Inject
import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class BaseDialogFragment @JvmOverloads constructor(
        private val layoutRes: Int = -1) : DaggerDialogFragment() {

    @Inject
    lateinit var trackingManager: TrackingManager

    /**
     * Read only in onCreateDialog, so a change must be made before the dialog is created.
     */
    var windowAnimations = R.style.BaseDialogWindowAnimations

    @Inject
    lateinit var themer: ThemeColorApplier

    public override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return if (layoutRes != -1) inflater.inflate(layoutRes, viewGroup, false) else null
    }

    public override fun onCreateDialog(bundle: Bundle?): Dialog {
        return super.onCreateDialog(bundle).also {
            // The window can be null, and the null-safe chain then leaves the animations unset.
            it.window?.attributes?.windowAnimations = windowAnimations
        }
    }

    /** Forgets the views a subclass cached; subclasses with a cache override it. */
    open fun clearViewCache() {}
}
