/*
 * Builds the view for a gallery widget: an AdapterViewFlipper fed by ImagePathAdapter, sized and
 * placed from the scaled widget bounds. It adds in and out animators for either a fade transition
 * or a rotating flip transition, each lasting half the widget's duration. When the click area
 * differs from the default, the flipper is wrapped in a full-size RelativeLayout with a plain view
 * over the click area to take taps. Otherwise taps go to the flipper's item listener.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.new_norlator.views.viewbuilders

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
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.AdapterView
import android.widget.AdapterViewFlipper
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.NorlatorGalleryWidget
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.GalleryTransition
import norlator.mobile.wub.de.apothekeelixier.modules.new_norlator.domain.widgets.WidgetDefaults
import norlator.mobile.wub.de.apothekeelixier.utils.DimensionUtils
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class GalleryWidgetViewBuilder : NorlatorViewBuilder<NorlatorGalleryWidget> {

    override fun getView(model: NorlatorGalleryWidget, parentLayout: ViewGroup): View {
        val context = parentLayout.context
        val w = (model.bounds.width() * DimensionUtils.scaleFactor()).toInt()
        val h = (model.bounds.height() * DimensionUtils.scaleFactor()).toInt()
        // Looping galleries inflate R.layout.flipper_looping without attaching it to the parent,
        // because of the false argument. Other galleries get a plain flipper.
        val flipper = when {
            model.isLooping -> {
                LayoutInflater.from(context).inflate(R.layout.flipper_looping, parentLayout, false) as AdapterViewFlipper
            }
            else -> AdapterViewFlipper(context)
        }
            .apply {
                layoutParams = RelativeLayout.LayoutParams(w, h)
                x = DimensionUtils.scaledX(model.bounds.left).toFloat()
                y = DimensionUtils.scaledY(model.bounds.top).toFloat()
                adapter = ImagePathAdapter(model.imagePaths, model.bounds)
            }
        // Auto flipping needs both a positive interval and the FADE transition. A flip-style
        // gallery with an interval set therefore does not auto-start.
        val autoFlip = model.flipInterval > 0L && model.transition == GalleryTransition.FADE
        // Each animator gets half the total duration. A duration of 1000 gives 500, and Long
        // division turns 999 into 499.
        val transitionDuration = model.duration / 2

        if (autoFlip) {
            flipper.flipInterval = model.flipInterval.toInt()
            flipper.isAutoStart = true
        }

        val inAnimator: ObjectAnimator
        val outAnimator: ObjectAnimator

        if (model.transition == GalleryTransition.FADE) {
            inAnimator = (AnimatorInflater.loadAnimator(context, R.animator.fade_in) as ObjectAnimator)
            outAnimator = (AnimatorInflater.loadAnimator(context, R.animator.fade_out) as ObjectAnimator).apply {
                // The fade-out waits one half before it starts. With a duration of 1000, it runs
                // from 500 to 1000 after the transition is launched.
                startDelay = transitionDuration
            }
        } else {
            // The outgoing view turns from 0 to 180 degrees about its Y axis while the incoming
            // one turns from -180 to 0. At the halfway point both stand edge-on, at 90 and -90
            // degrees.
            val animOutAngle = PropertyValuesHolder.ofFloat(View.ROTATION_Y, 0f, 180f)
            val animInAngle = PropertyValuesHolder.ofFloat(View.ROTATION_Y, -180f, 0f)
            // A single value sets cameraDistance to ten times the scaled width for the whole
            // animation; for example, w of 300 gives 3000.
            val animOutZ = PropertyValuesHolder.ofFloat("cameraDistance", (w * 10).toFloat())
            val animInZ = PropertyValuesHolder.ofFloat("cameraDistance", (w * 10).toFloat())
            val animOutAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f).apply { setEvaluator(RoundingFloatEvaluator()) }
            val animInAlpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f).apply { setEvaluator(RoundingFloatEvaluator()) }

            // These animators are built without a target; the flipper applies them to its child
            // views when it runs a transition.
            inAnimator = ObjectAnimator().apply {
                setValues(animInZ, animInAngle, animInAlpha)
            }
            outAnimator = ObjectAnimator().apply {
                setValues(animOutZ, animOutAngle, animOutAlpha)
            }

        }
        inAnimator.duration = transitionDuration
        outAnimator.duration = transitionDuration

        flipper.inAnimation = inAnimator
        flipper.outAnimation = outAnimator

        // A custom click area gets its own overlay view on top of the flipper
        if (model.clickArea != WidgetDefaults.defaultClickArea()) {
            return RelativeLayout(context)
                .apply {
                    layoutParams = RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    val frame = createFrameView(context, model).apply {
                        setOnClickListener(FrameClickListener(autoFlip, flipper))
                    }
                    // The frame is added after the flipper, so it is drawn above it and receives
                    // touches in its area first.
                    addView(flipper)
                    addView(frame)
                }
        }

        // This line is reached only without a custom click area, so exactly one of the two click
        // listeners is installed.
        flipper.setOnItemClickListener(FlipperItemClickListener(autoFlip, flipper))

        return flipper
    }

    /**
     * The click frame is sized and placed from clickArea with the same scaling as the widget
     * bounds.
     */
    private fun createFrameView(context: Context, widget: NorlatorGalleryWidget) = View(context).apply {
        layoutParams = RelativeLayout.LayoutParams(
            (widget.clickArea.width() * DimensionUtils.scaleFactor()).toInt(),
            (widget.clickArea.height() * DimensionUtils.scaleFactor()).toInt()
        )
        x = DimensionUtils.scaledX(widget.clickArea.left).toFloat()
        y = DimensionUtils.scaledY(widget.clickArea.top).toFloat()
    }

    class ImagePathAdapter(private val imagePaths: List<String>, frame: Rect) : BaseAdapter() {

        private val itemWidth = (frame.width() * DimensionUtils.scaleFactor()).toInt()
        private val itemHeight = (frame.height() * DimensionUtils.scaleFactor()).toInt()

        override fun getCount() = imagePaths.size

        override fun getItem(position: Int) = imagePaths[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The parent is expected to be an AdapterView; any other parent makes this cast throw.
            val list = parent as AdapterView<*>
            val imageView: ImageView
            val itemView: View
            if (convertView == null) {
                imageView = ImageView(parent.context)
                itemView = imageView
            } else {
                imageView = convertView as ImageView
                itemView = convertView
            }
            imageView.layoutParams = RelativeLayout.LayoutParams(itemWidth, itemHeight)
            // The image is decoded from its file path on every call, with no cache. If the file
            // cannot be decoded, createFromPath returns null and the view shows no image.
            imageView.setImageDrawable(Drawable.createFromPath(imagePaths[position]))
            itemView.setOnClickListener(ImagePathClickListener(list, position))
            return itemView
        }
    }

    // Rounds the interpolated value to a whole number, so alpha jumps between 0 and 1 halfway through
    class RoundingFloatEvaluator : FloatEvaluator() {
        /**
         * Math.round rounds halves up. Fading from 1 to 0, fraction 0.4 gives 0.6 and rounds to 1,
         * and fraction 0.5 gives 0.5, which still rounds to 1. Fraction 0.6 gives 0.4 and rounds
         * to 0.
         */
        override fun evaluate(fraction: Float, startValue: Number, endValue: Number): Float
            = Math.round(super.evaluate(fraction, startValue, endValue)).toFloat()
    }
}
