package norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets

import android.graphics.Rect
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.NorlatorPosition

/** A widget on an issue page (new reader), placed at [bounds] in design units on the page at [position]. */
abstract class NorlatorScreenWidget {
    abstract val bounds: Rect
    abstract val position: NorlatorPosition
}
