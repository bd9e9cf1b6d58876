package norlator.mobile.wub.de.apothekeelixier.ui.issuedrawer

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.business.NorlatorImageLoader
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.recyclerview.TypedViewHolderAdapter
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * A single row type: every IssueDescriptor uses li_issue_kiosk_item. Clicks go to clickListener,
 * and images load through norlatorImageLoader.
 */
fun createIssueAdapter(
    norlatorImageLoader: NorlatorImageLoader,
    clickListener: (IssueDescriptor) -> Unit
): TypedViewHolderAdapter<IssueDescriptor> =
    TypedViewHolderAdapter.Builder<IssueDescriptor>()
        .addBinding(
            IssueKioskItem(
                R.layout.li_issue_kiosk_item,
                IssueDescriptor::class.java,
                clickListener,
                norlatorImageLoader = norlatorImageLoader
            )
        )
        .build()
