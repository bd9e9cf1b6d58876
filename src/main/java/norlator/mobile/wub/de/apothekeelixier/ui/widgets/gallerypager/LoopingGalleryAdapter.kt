package norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager

import android.graphics.Rect

/**
 * A gallery whose images repeat: the pages hold the images [COPIES] times over, and a
 * CarouselViewPager keeps its position in the middle copy, so it can always turn either way.
 */
class LoopingGalleryAdapter(imagePaths: List<String>, frame: Rect) : GalleryPagerAdapter(imagePaths, frame) {

    override fun getCount(): Int = imageCount * COPIES

    override fun pathAt(position: Int): String = super.pathAt(position % imageCount)

    /** The page of the middle copy that shows the same image as page [position]. */
    fun middlePosition(position: Int): Int = imageCount + Math.floorMod(position, imageCount)

    companion object {
        const val COPIES = 3
    }
}
