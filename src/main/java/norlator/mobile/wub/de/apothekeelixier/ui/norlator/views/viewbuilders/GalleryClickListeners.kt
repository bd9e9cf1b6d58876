package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterViewFlipper

/** Passes a click on a gallery cell on to its AdapterView as an item click. */
internal class GalleryCellClickListener(
    private val adapterView: AdapterView<*>,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        adapterView.performItemClick(view, position, position.toLong())
    }
}

/** A tap on a gallery shows its next image; an autoplaying gallery then counts its interval anew. */
internal class GalleryItemClickListener(
    private val autoplay: Boolean,
    private val flipper: AdapterViewFlipper
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        showNext(autoplay, flipper)
    }
}

/** A tap on the tap area of a gallery shows its next image, like [GalleryItemClickListener]. */
internal class GalleryTapListener(
    private val autoplay: Boolean,
    private val flipper: AdapterViewFlipper
) : View.OnClickListener {

    override fun onClick(view: View) {
        showNext(autoplay, flipper)
    }
}

private fun showNext(autoplay: Boolean, flipper: AdapterViewFlipper) {
    if (autoplay) {
        flipper.stopFlipping()
    }
    flipper.showNext()
    if (autoplay) {
        flipper.startFlipping()
    }
}
