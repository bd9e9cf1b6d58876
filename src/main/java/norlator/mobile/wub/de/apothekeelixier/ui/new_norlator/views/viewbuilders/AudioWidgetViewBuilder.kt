/*
 * Creates the starting ImageView for an audio widget. It is sized and placed from the widget's
 * bounds, scaled through DimensionUtils, and shows the play icon that matches the widget's theme.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorAudioWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.WidgetTheme
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AudioWidgetViewBuilder : NorlatorViewBuilder<NorlatorAudioWidget> {

    override fun getView(model: NorlatorAudioWidget, parentLayout: ViewGroup): View {
        val context = parentLayout.context
        // Width and height are scaled by one factor and truncated by toInt. For example, bounds
        // 101 wide with a factor of 1.5 give 151.5, which becomes 151 pixels.
        val w = (model.bounds.width() * DimensionUtils.scaleFactor()).toInt()
        val h = (model.bounds.height() * DimensionUtils.scaleFactor()).toInt()
        val left = DimensionUtils.scaledX(model.bounds.left)
        val top = DimensionUtils.scaledY(model.bounds.top)
        return ImageView(context).apply {
            layoutParams = RelativeLayout.LayoutParams(w, h)
            // The icon choice matches the not-playing branches of AudioWidgetRules.resolveIcon, so
            // this first image agrees with that rule before any playback state arrives.
            setImageResource(
                when (model.theme) {
                    WidgetTheme.BLACK -> R.drawable.ic_audio_play_black
                    else -> R.drawable.ic_audio_play_white
                }
            )
            // Position is set through x and y rather than layout margins, so the layout params
            // carry only the size.
            x = left.toFloat()
            y = top.toFloat()
        }
    }

}
