package norlator.mobile.wub.de.apothekeelixier.ui.customview

/** A fixed list of texts, as given in the layout. */
class TextItemAdapter(private val items: Array<CharSequence>) : CircleAdapter {

    override fun get(position: Int): String = items[position].toString()

    override val isInfinite: Boolean
        get() = false

    override val size: Int
        get() = items.size
}
