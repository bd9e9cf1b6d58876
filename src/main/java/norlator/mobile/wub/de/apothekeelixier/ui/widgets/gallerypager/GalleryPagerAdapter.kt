package norlator.mobile.wub.de.apothekeelixier.ui.widgets.gallerypager

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

/** One page per image file of a gallery, each sized to the gallery's [frame] scaled by density. */
open class GalleryPagerAdapter(private val imagePaths: List<String>, frame: Rect) : PagerAdapter() {

    private val cellWidth = (frame.width().toFloat() * DimensionUtils.scaleFactor()).toInt()
    private val cellHeight = (frame.height().toFloat() * DimensionUtils.scaleFactor()).toInt()

    /** The number of images, whatever the number of pages. */
    val imageCount: Int
        get() = imagePaths.size

    override fun getCount(): Int = imagePaths.size

    /** The file shown on page [position]. */
    open fun pathAt(position: Int): String = imagePaths[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(container.context)
        imageView.layoutParams = ViewGroup.LayoutParams(cellWidth, cellHeight)
        // A file that cannot be decoded leaves the page empty.
        imageView.setImageDrawable(Drawable.createFromPath(pathAt(position)))
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
