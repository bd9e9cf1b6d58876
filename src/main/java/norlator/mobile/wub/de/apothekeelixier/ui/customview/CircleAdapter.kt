package norlator.mobile.wub.de.apothekeelixier.ui.customview

/** The items of a [CirclePickerView]; an infinite adapter answers any position, also negative ones. */
interface CircleAdapter {
    operator fun get(position: Int): String

    val isInfinite: Boolean

    val size: Int
}
