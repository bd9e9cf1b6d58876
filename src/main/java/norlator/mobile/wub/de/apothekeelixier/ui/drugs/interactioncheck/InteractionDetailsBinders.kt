package norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck

import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.chauthai.swipereveallayout.ViewBinderHelper
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionDrugModel
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionHeaderItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.InteractionListItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.MessageItem
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.interactioncheck.models.TextItem
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.AbstractItemBinding
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The drug rows of a check (DrugItemHolder); the delete behind a swiped row removes the drug from the check. */
class DrugItemBinder(
    @LayoutRes private val layout: Int,
    model: Class<InteractionDrugModel>,
    val viewBinder: ViewBinderHelper,
    val fragment: InteractionDetailsFragment
) : AbstractItemBinding<InteractionDrugModel>(model) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> = DrugItemHolder(this, parent, layout, parent)

    fun onDeleteClicked(model: InteractionDrugModel) = fragment.onDeleteClicked(model)
}

/** Fills a header row: the title (or the header's own text), the subtitle and the icon where the header has them; a tap runs the fragment's click command for it. */
class HeaderItemBinder(private val fragment: InteractionDetailsFragment) {

    fun bind(view: View, item: InteractionHeaderItem) {
        view.findViewById<TextView>(R.id.title).text = item.text ?: fragment.getString(item.titleResId)
        val subtitle = view.findViewById<TextView>(R.id.subtitle)
        subtitle.setVisible(item.subtitleResId != -1)
        if (item.subtitleResId != -1) subtitle.setText(item.subtitleResId)
        val icon = view.findViewById<ImageView>(R.id.image)
        icon.setVisible(item.iconRes != -1)
        if (item.iconRes != -1) icon.setImageResource(item.iconRes)
        view.setOnClickListener(fragment.createClickCommand(item))
    }
}

/** The header rows of one header class. */
class StringHeaderBinder<T : InteractionHeaderItem>(
    private val itemBinder: HeaderItemBinder,
    @LayoutRes private val layout: Int,
    model: Class<T>
) : AbstractItemBinding<T>(model) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> =
        object : ItemViewHolder<InteractionHeaderItem>(layout, parent) {
            override fun bind(dataItem: InteractionHeaderItem) = itemBinder.bind(itemView, dataItem)
        }
}

/** A message row: its text, or its message resource. */
class MessageBinder(
    @LayoutRes private val layout: Int,
    model: Class<MessageItem>,
    private val fragment: InteractionDetailsFragment
) : AbstractItemBinding<MessageItem>(model) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> = object : ItemViewHolder<MessageItem>(layout, parent) {
        override fun bind(dataItem: MessageItem) {
            itemView.findViewById<TextView>(R.id.message).text = dataItem.text ?: fragment.getString(dataItem.messageRes)
        }
    }
}

/** An explanation text (HTML) shown in a few lines; a tap shows all of it, another tap shortens it again. */
class ExpandingMessageBinder(@LayoutRes private val layout: Int, model: Class<TextItem>) : AbstractItemBinding<TextItem>(model) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> = object : ItemViewHolder<TextItem>(layout, parent) {
        override fun bind(dataItem: TextItem) {
            val message = itemView.findViewById<TextView>(R.id.message)
            message.text = Html.fromHtml(dataItem.text)
            message.maxLines = COLLAPSED_LINES
            message.setOnClickListener {
                message.maxLines = if (message.maxLines == COLLAPSED_LINES) Int.MAX_VALUE else COLLAPSED_LINES
            }
        }
    }

    private companion object {
        const val COLLAPSED_LINES = 3
    }
}

/** A warning row (severity 1, severity 2 or double therapy): icon and drug names; a tap shows its details. */
class InteractionItemBinder(
    @LayoutRes private val layout: Int,
    model: Class<InteractionListItem>,
    private val fragment: InteractionDetailsFragment
) : AbstractItemBinding<InteractionListItem>(model) {

    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<*> = object : ItemViewHolder<InteractionListItem>(layout, parent) {
        override fun bind(dataItem: InteractionListItem) {
            itemView.findViewById<ImageView>(R.id.image).setImageResource(dataItem.getIconRes())
            itemView.findViewById<TextView>(R.id.title).text = dataItem.text
            itemView.setOnClickListener { fragment.onWarningClicked(dataItem) }
        }
    }
}

/** The id of a row of the details list: drugs by their database id, warnings by section and place, headers by title. */
object InteractionDetailsItemComparator : (Any) -> Long {

    override fun invoke(item: Any): Long = when (item) {
        is InteractionDrugModel -> item.item._id ?: 0L
        is InteractionListItem -> -1000L * (item.interactionType.ordinal + 1) - item.index
        is InteractionHeaderItem -> -1_000_000L - item.titleResId - (item.text?.hashCode() ?: 0)
        is MessageItem -> -2L
        else -> -3L
    }
}
