/*
 * Builds a play-button image for an Audio widget, sized and placed from the model's frame scaled
 * through DimensionUtils, and wires it to three streams. Clicks go to AudioClickListener with the
 * joined file path, and the navigation controller's current path feeds AudioPathConsumer. Audio
 * events from the event bus reach AudioStateConsumer along with the pause and play icons in both
 * colours. Widget events that AudioPositionFilter accepts go to AudioWidgetEventConsumer.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.commons.observeMain
import norlator.mobile.wub.de.apothekeelixier.events.EventManager
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Audio
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseWidgetRenderer
import norlator.mobile.wub.de.apothekeelixier.ui.commons.AudioEvent
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

import io.reactivex.disposables.CompositeDisposable

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class AudioViewBuilder(private val navigationController: ArticleNavigationController, private val widgetController: WidgetController, private val eventManager: EventManager) : BaseWidgetRenderer<Audio>() {

    override fun render(model: Audio, parentLayout: ViewGroup, context: Context,
                        details: PharmacyDetails?): View {

        val disposables = CompositeDisposable()
        // The frame is scaled and then truncated by toInt, so a width of 201 with a scale factor
        // of 1.5 gives 301.5 and becomes 301 pixels.
        val frameWidth = (model.frame.width().toFloat() * DimensionUtils.scaleFactor()).toInt()
        val frameHeight = (model.frame.height().toFloat() * DimensionUtils.scaleFactor()).toInt()
        val frameX = DimensionUtils.xPosition(model.frame.left)
        val frameY = DimensionUtils.yPosition(model.frame.top)
        // Both directoryPath and path must be non-null or the !! operators throw. The two parts
        // are joined with no separator added.
        val path = model.directoryPath!! + model.path!!
        val imageView = ImageView(context)

        imageView.setLayoutParams(RelativeLayout.LayoutParams(frameWidth, frameHeight))

        imageView.setOnClickListener(AudioClickListener(context, path))

        // BLACK selects the black play icon, and every other colour value falls back to the white
        // one.
        imageView.setImageResource(if (model.color == Audio.PlayBtnColor.BLACK) R.drawable.ic_audio_play_black else R.drawable.ic_audio_play_white)
        // Position is set through the view's X and Y, not through layout rules, so the converted
        // frame offsets act as absolute coordinates inside the parent.
        imageView.setX(frameX.toFloat())
        imageView.setY(frameY.toFloat())

        val disposable = navigationController.currentPath()
                .subscribe(AudioPathConsumer(model, context, path))

        // The path subscription goes into disposables, but audioStateDisposable does not.
        // audioStateDisposable is instead handed, together with disposables, to the widget-event
        // consumer.
        disposable.addTo(disposables)

        // The same joined path goes to the click listener, the path consumer and this state
        // consumer. Both pause and play icons are passed in both colours, so the consumer can
        // switch images without reading resources itself.
        val audioStateDisposable = eventManager.bus().observe().ofType(AudioEvent::class.java)
                .observeMain().subscribe(AudioStateConsumer(path, imageView, model,
                R.drawable.ic_audio_pause_black, R.drawable.ic_audio_pause_white,
                R.drawable.ic_audio_play_black, R.drawable.ic_audio_play_white))

        // render returns only the image view. The widget-event consumer is the only holder given
        // the composite and the audio-state subscription.
        val widgetEventDisposable = widgetController.eventObservable()
                .filter(AudioPositionFilter(model))
                .observeMain()
                .subscribe(AudioWidgetEventConsumer(disposables, audioStateDisposable))

        widgetEventDisposable.addTo(disposables)

        return imageView
    }

}
