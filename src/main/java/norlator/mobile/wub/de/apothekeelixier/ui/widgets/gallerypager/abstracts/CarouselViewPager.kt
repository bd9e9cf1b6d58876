package norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.abstracts

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager.LoopingGalleryAdapter

/**
 * The pager of a gallery. With a [LoopingGalleryAdapter] it goes round: a page set past the pages
 * shows that image in the middle copy, and once a swipe settles it moves back there unseen.
 */
open class CarouselViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewPager(context, attrs) {

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                val looping = adapter as? LoopingGalleryAdapter ?: return
                if (state == SCROLL_STATE_IDLE && looping.imageCount > 0) {
                    val middle = looping.middlePosition(currentItem)
                    if (middle != currentItem) super@CarouselViewPager.setCurrentItem(middle, false)
                }
            }
        })
    }

    override fun setCurrentItem(item: Int) {
        super.setCurrentItem(loopPosition(item))
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        super.setCurrentItem(loopPosition(item), smoothScroll)
    }

    private fun loopPosition(item: Int): Int {
        val looping = adapter as? LoopingGalleryAdapter
        // A page outside the pages (such as the page count) stands for the same image in the middle copy.
        return if (looping != null && looping.imageCount > 0 && item !in 0 until looping.count) {
            looping.middlePosition(item)
        } else {
            item
        }
    }
}
