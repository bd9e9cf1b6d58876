package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import dagger.android.support.DaggerDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.ThemeColorApplier
import javax.inject.Inject

/**
 * Base of the screens that are shown embedded or as a dialog: injected (with the activity's
 * [themer]), inflates [layoutRes] (none for -1).
 */
abstract class BaseFragment2 @JvmOverloads constructor(
    @LayoutRes private val layoutRes: Int = -1
) : DaggerDialogFragment() {

    @Inject
    lateinit var themer: ThemeColorApplier

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (layoutRes != -1) inflater.inflate(layoutRes, container, false) else null
    }

    /** Closes the screen, shown as a dialog or embedded in a container. */
    fun close() = dismiss()

    /** Forgets the views a subclass cached; subclasses with a cache override it. */
    open fun clearViewCache() {}
}
