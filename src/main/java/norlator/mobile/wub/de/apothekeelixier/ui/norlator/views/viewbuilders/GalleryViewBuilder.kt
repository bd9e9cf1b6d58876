/*
 * Builds a gallery widget as an AdapterViewFlipper, sized and placed by the model's frame, using
 * an inflated looping layout or a plain flipper. It uses fade animators from resources or a Y-axis
 * flip built from property holders. Each animator runs for half the model's animation time. Timed
 * autoplay is enabled only for fades with a positive show time. The navigation controller's
 * current path drives GalleryPathConsumer with the full image paths, and filtered widget events go
 * to GalleryEventConsumer, which holds the shared composite. Taps arrive through a transparent
 * tap-area overlay or through item clicks on the flipper.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.norlator.views.viewbuilders

import android.animation.AnimatorInflater
import android.animation.FloatEvaluator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterViewFlipper
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout

import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.addTo
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.widgets.Gallery
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseWidgetRenderer
import norlator.mobile.wub.de.apothekeelixier.ui.article.navigation.ArticleNavigationController
import norlator.mobile.wub.de.apothekeelixier.ui.widgets.WidgetController
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Builder of galleries
 */
class GalleryViewBuilder(private val navigationController: ArticleNavigationController, private val widgetController: WidgetController) : BaseWidgetRenderer<Gallery>() {

    // Invisible view covering the gallery's tap area
    private fun tapAreaView(context: Context, gallery: Gallery): View {
        // The tap area must be non-null, which render checks before calling. It is scaled and
        // positioned the same way as the frame, so both share one coordinate system.
        val view = View(context)
        val width = (gallery.tapArea!!.width().toFloat() * DimensionUtils.scaleFactor()).toInt()
        val height = (gallery.tapArea!!.height().toFloat() * DimensionUtils.scaleFactor()).toInt()
        view.setLayoutParams(RelativeLayout.LayoutParams(width, height))
        view.setX(DimensionUtils.xPosition(gallery.tapArea!!.left).toFloat())
        view.setY(DimensionUtils.yPosition(gallery.tapArea!!.top).toFloat())
        return view
    }

    override fun render(model: Gallery, parentLayout: ViewGroup, ctx: Context,
                        details: PharmacyDetails?): View {

        val disposables = CompositeDisposable()
        // paths and directoryPath must both be non-null. Each entry becomes a full path by plain
        // concatenation, for example a directory plus "a.jpg".
        val imagePaths = model.paths!!
                .map { model.directoryPath!! + it }

        val frameWidth = (model.frame.width().toFloat() * DimensionUtils.scaleFactor()).toInt()
        val frameHeight = (model.frame.height().toFloat() * DimensionUtils.scaleFactor()).toInt()

        val adapterViewFlipper: AdapterViewFlipper

        if (model.isLooping) {
            // The looping flipper comes from a layout and is inflated with attachToRoot false, so
            // it has no parent until it is added below or returned.
            adapterViewFlipper = LayoutInflater.from(ctx).inflate(R.layout.flipper_looping, parentLayout, false) as AdapterViewFlipper
        } else {
            adapterViewFlipper = AdapterViewFlipper(ctx)
        }

        adapterViewFlipper.setLayoutParams(RelativeLayout.LayoutParams(frameWidth, frameHeight))

        adapterViewFlipper.setX(DimensionUtils.xPosition(model.frame.left).toFloat())
        adapterViewFlipper.setY(DimensionUtils.yPosition(model.frame.top).toFloat())

        // Autoplay requires both a positive show time and the FADE type. A flip gallery with a
        // show time of 3000 therefore never advances by itself.
        val autoplay = model.showTime > 0 && model.type === Gallery.GalleryAnimType.FADE
        // Halving truncates, so an animation time of 1001 gives 500 milliseconds per animator.
        val halfAnimationTime = (model.animationTime / 2).toLong()

        if (autoplay) {
            adapterViewFlipper.setFlipInterval(model.showTime)
        }

        val animIn: ObjectAnimator
        val animOut: ObjectAnimator

        if (model.type === Gallery.GalleryAnimType.FADE) {
            animIn = AnimatorInflater.loadAnimator(ctx, R.animator.fade_in) as ObjectAnimator
            animOut = AnimatorInflater.loadAnimator(ctx, R.animator.fade_out) as ObjectAnimator
            // With both animators lasting half the time and the out animation delayed by that
            // half, a time of 1000 runs the fade-in over 0–500 ms and the fade-out over 500–1000
            // ms.
            animOut.startDelay = halfAnimationTime

        } else {

            val rotOutX = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 180f)
            val rotInX = PropertyValuesHolder.ofFloat(View.ROTATION_Y, -180f, 0f)

            // A camera distance of ten times the scaled width, for example 3000 for a 300-pixel
            // frame, keeps perspective distortion low during the Y rotation.
            val camDistIn = PropertyValuesHolder.ofFloat("cameraDistance", (frameWidth * 10).toFloat())
            val camDistOut = PropertyValuesHolder.ofFloat("cameraDistance", (frameWidth * 10).toFloat())

            val alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)
            // Rounding makes alpha jump instead of fading. On the way out, 1 − fraction is
            // rounded, so the view stays opaque until the fraction passes 0.5, where the rotation
            // passes 90°, and then becomes invisible. This hides the mirrored back face.
            alpha.setEvaluator(RoundingFloatEvaluator())
            val alphaIn = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
            alphaIn.setEvaluator(RoundingFloatEvaluator())

            animIn = ObjectAnimator()
            animIn.setValues(camDistIn, rotInX, alphaIn)
            animOut = ObjectAnimator()
            animOut.setValues(camDistOut, rotOutX, alpha)
        }

        animIn.duration = halfAnimationTime
        animOut.duration = halfAnimationTime

        adapterViewFlipper.inAnimation = animIn
        adapterViewFlipper.outAnimation = animOut

        val pathDisposable = navigationController.currentPath()
                .subscribe(
                        GalleryPathConsumer(model, imagePaths, adapterViewFlipper, autoplay))

        pathDisposable.addTo(disposables)

        // Errors from the widget stream are logged through AppLog rather than left to RxJava's
        // default error handling. The consumer receives the composite, which also contains this
        // subscription.
        val widgetEventDisposable = widgetController.eventObservable()
                .filter(GalleryWidgetFilter(model))
                .subscribe(GalleryEventConsumer(disposables), Consumer { throwable -> AppLog.e(this, "WidgetController error", throwable) })

        widgetEventDisposable.addTo(disposables)

        // With a tap area, the flipper and the overlay share a full-size RelativeLayout. The
        // overlay is added second, so it is drawn on top and takes clicks inside its bounds.
        if (model.tapArea != null) {
            val relativeLayout = RelativeLayout(ctx)
            relativeLayout.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT))

            val view = tapAreaView(ctx, model)

            view.setOnClickListener(GalleryTapListener(autoplay, adapterViewFlipper))

            relativeLayout.addView(adapterViewFlipper)
            relativeLayout.addView(view)
            return relativeLayout
        } else {
            // Without a tap area, clicks are handled as item clicks on the flipper itself.
            adapterViewFlipper.onItemClickListener = GalleryItemClickListener(autoplay, adapterViewFlipper)
            return adapterViewFlipper
        }
    }

    class RoundingFloatEvaluator : FloatEvaluator() {

        /**
         * Math.round maps 0.5 up to 1 and 0.4 down to 0, so every animated value is a whole
         * number.
         */
        override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float {
            val result = super.evaluate(fraction, startValue, endValue)!!
            return Math.round(result).toFloat()
        }
    }

    /**
     * Serves one cell per image path, each sized to the scaled frame.
     */
    internal class GalleryAdapter(private var imagePaths: List<String>, frame: Rect) : BaseAdapter() {

        private val cellWidth = (frame.width().toFloat() * DimensionUtils.scaleFactor()).toInt()
        private val cellHeight = (frame.height().toFloat() * DimensionUtils.scaleFactor()).toInt()

        override fun getCount(): Int {
            return imagePaths.size
        }

        override fun getItem(position: Int): Any {
            return imagePaths[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {
            val adapterView = parent as AdapterView<*>

            val resultView: View
            val imageView: ImageView

            // A recycled view is reused and cast to ImageView. A new one is created only when none
            // is passed in.
            if (view == null) {
                imageView = ImageView(parent.context)
                resultView = imageView
            } else {
                imageView = view as ImageView
                resultView = view
            }

            imageView.setLayoutParams(RelativeLayout.LayoutParams(cellWidth, cellHeight))

            // The image file is decoded again on every call. If it cannot be decoded,
            // createFromPath returns null and the cell stays empty.
            imageView.setImageDrawable(Drawable.createFromPath(imagePaths[position]))

            // A new listener is set on every bind, so a recycled view never keeps the position of
            // its previous cell.
            resultView.setOnClickListener(GalleryCellClickListener(adapterView, position))

            return resultView
        }
    }
}
