package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders

import android.view.View
import android.widget.AdapterView
import android.widget.AdapterViewFlipper

/** A tap on the gallery's click area shows its next picture; an auto-flipping gallery then counts its interval anew. */
class FrameClickListener(
    private val autoFlip: Boolean,
    private val flipper: AdapterViewFlipper
) : View.OnClickListener {

    override fun onClick(view: View) = showNextPicture(autoFlip, flipper)
}

/** A tap on a picture shows the next one, like [FrameClickListener]. */
class FlipperItemClickListener(
    private val autoFlip: Boolean,
    private val flipper: AdapterViewFlipper
) : AdapterView.OnItemClickListener {

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
        showNextPicture(autoFlip, flipper)
}

/** Passes a click on a picture on to its AdapterView as an item click. */
class ImagePathClickListener(
    private val adapterView: AdapterView<*>,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        adapterView.performItemClick(view, position, position.toLong())
    }
}

private fun showNextPicture(autoFlip: Boolean, flipper: AdapterViewFlipper) {
    if (autoFlip) {
        flipper.stopFlipping()
    }
    flipper.showNext()
    if (autoFlip) {
        flipper.startFlipping()
    }
}
