package norlator.mobile.wub.de.apothekeelixier.ui.base

import android.content.Context
import android.view.View
import android.view.ViewGroup
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails

/** Builds the view of a widget model for its parent layout; null when there is nothing to show. */
abstract class BaseWidgetRenderer<T> {

    open fun render(model: T, parentLayout: ViewGroup, context: Context, details: PharmacyDetails?): View? =
        createView(model, parentLayout, context, details)

    open fun createView(model: T, parentLayout: ViewGroup, context: Context, details: PharmacyDetails?): View? = null
}
