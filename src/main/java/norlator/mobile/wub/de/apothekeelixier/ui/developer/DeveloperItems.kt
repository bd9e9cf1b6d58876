/*
 * Two view holder factories for the developer list, one for each CalendarExportResult subtype that
 * the list shows. Each is created with its layout and the item class it binds, so the list can
 * choose the factory that matches each item it holds.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.developer

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ItemViewHolder
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.ViewHolderFactory
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/** The section title rows of the developer screen. */
class DeveloperHeaderItem(
    @LayoutRes private val layoutId: Int,
    type: Class<CalendarExportResult.Header>
) : ViewHolderFactory<CalendarExportResult.Header>(layoutId, type) {

    /**
     * Makes one holder; it is rebound to whichever header the list puts in it.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CalendarExportResult.Header> =
        object : ItemViewHolder<CalendarExportResult.Header>(layoutId, parent) {
            override fun bind(dataItem: CalendarExportResult.Header) {
                itemView.findViewById<TextView>(R.id.uiDeveloperHeaderTitle).text = dataItem.title
            }
        }
}

/** The export text rows of the developer screen; a tap shares the text. */
class DeveloperInfoItem(
    @LayoutRes private val layoutId: Int,
    type: Class<CalendarExportResult.CalendarTextResult>,
    private val fragment: DeveloperFragment
) : ViewHolderFactory<CalendarExportResult.CalendarTextResult>(layoutId, type) {

    /**
     * Makes one holder; it is rebound to whichever export text the list puts in it.
     */
    override fun createViewHolder(parent: ViewGroup): ItemViewHolder<CalendarExportResult.CalendarTextResult> =
        object : ItemViewHolder<CalendarExportResult.CalendarTextResult>(layoutId, parent) {
            override fun bind(dataItem: CalendarExportResult.CalendarTextResult) {
                itemView.findViewById<TextView>(R.id.uiDeveloperInfoText).text = dataItem.text
                // Set inside bind, so the tap shares the item that is bound at that moment.
                itemView.setOnClickListener {
                    // A plain-text share: the title goes as the subject and the export text as the
                    // body.
                    val send = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, dataItem.title)
                        .putExtra(Intent.EXTRA_TEXT, dataItem.text)
                    // The chooser carries the title as well, so the user picks a target app on
                    // every tap and a default app is never used without asking.
                    fragment.startActivity(Intent.createChooser(send, dataItem.title))
                }
            }
        }
}
