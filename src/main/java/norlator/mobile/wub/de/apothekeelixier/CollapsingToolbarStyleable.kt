package norlator.mobile.wub.de.apothekeelixier

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The styleable attribute arrays of the app's custom views: each is [R.styleable] of the same name. */
object CollapsingToolbarStyleable {
    @JvmField val WubCollapsingToolbar: IntArray = R.styleable.WubCollapsingToolbar
    @JvmField val ExpandableTextLayout: IntArray = R.styleable.ExpandableTextLayout
    @JvmField val CirclePickerView: IntArray = R.styleable.CirclePickerView
    @JvmField val ExtendedInputLayout: IntArray = R.styleable.ExtendedInputLayout
    @JvmField val WubEmptyView: IntArray = R.styleable.WubEmptyView
    @JvmField val WubEmptyViewWithReload: IntArray = R.styleable.WubEmptyViewWithReload
}
