/*
 * Reacts to each PositionInfo by attaching a new looping or plain gallery adapter to the pager
 * when the gallery reports that position as its own page, and by stripping the adapter and id
 * otherwise.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.PositionInfo
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.GalleryPagerAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.LoopingGalleryAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.abstracts.CarouselViewPager

import io.reactivex.functions.Consumer

import mobile.wub.de.SertuernerApothekeEverswinkel.R

internal class GalleryPositionConsumer<T>(private val gallery: Gallery, private val pager: CarouselViewPager, private val list: ArrayList<String>) : Consumer<PositionInfo> {

    override fun accept(positionInfo: PositionInfo) {

        if (gallery.isSamePage(positionInfo)) {

            // A new adapter is built on every matching event, so the pager's earlier adapter and
            // its cached pages are replaced, not reused.
            pager.adapter =
                    if (gallery.isLooping)
                        LoopingGalleryAdapter(list, gallery.frame)
                    else
                        GalleryPagerAdapter(list, gallery.frame)

            if (gallery.isLooping)
                // Only looping galleries are moved to an index equal to the adapter's count. Plain
                // galleries keep whatever item the pager sets for a new adapter.
                pager.currentItem = pager.adapter!!.count

            pager.id = R.id.gallery_id
        } else {
            // On any other page the pager has no adapter and an id of -1, so it no longer carries
            // R.id.gallery_id.
            pager.adapter = null
            pager.id = -1
        }
    }
}
