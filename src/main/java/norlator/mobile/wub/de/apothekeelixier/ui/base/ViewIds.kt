package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.view.View

/** Ids for views made in code. */
object ViewIds {

    @JvmField
    val generator = Generator()

    class Generator {
        fun nextId(): Int = View.generateViewId()
    }
}
