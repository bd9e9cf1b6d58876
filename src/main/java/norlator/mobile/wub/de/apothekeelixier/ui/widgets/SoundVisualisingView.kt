/*
 * Draws a horizontal wave line whose height follows a sound amplitude. setAmp turns a raw
 * amplitude into a log value from 0 to 8 and animates toward it. startAnimations runs endless
 * reversing animators for the wave's phase and its sign-flipping scale. onDraw samples the line
 * every 4 pixels, multiplying a parabolic envelope, a sine and the amplitude. Only amplitude
 * updates call invalidate(), so the wave redraws only as new amplitudes arrive.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import kotlin.jvm.JvmOverloads
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class SoundVisualisingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var phase = 0f
    private var amplitude = 0f
    private var phaseAnimator: ValueAnimator? = null
    private var amplitudeAnimator: ValueAnimator? = null
    private var scaleAnimator: ValueAnimator? = null
    private var scale = 1f
    private var animating = false
    private val path = Path()
    private val paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.on_surface)
        flags = Paint.ANTI_ALIAS_FLAG
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private var lastX = 0f
    private var lastY = 0f
    private var currentX = 0f
    private var currentY = 0f

    fun setAmp(amp: Float) {
        // Values below 1 become 1, so the logarithm is never negative. For example, amp 1000 gives
        // log10 3, then (3−2)·3 = 3. Amp 100 or less clamps to 0, and about 46,000 or more clamps
        // to 8.
        val log10 = log10(amp.coerceAtLeast(1f).toDouble())
        val logscale = (log10 - 2) * 3
        val newAmp = logscale.coerceIn(0.0, 8.0).toFloat()
        // A running transition is cancelled and the next one starts from the current amplitude, so
        // the line does not jump.
        amplitudeAnimator?.cancel()
        if (amplitudeAnimator == null) {
            amplitudeAnimator = ValueAnimator().apply {
                duration = 100
                // This is the only animator that invalidates, so phase and scale changes appear
                // only on these redraws.
                addUpdateListener { amplitude = it.animatedValue as Float; invalidate() }
            }
        }
        amplitudeAnimator?.setFloatValues(amplitude, newAmp)
        amplitudeAnimator?.start()
    }

    private val density = context.resources.displayMetrics.density

    private fun scaledAmplitude(amplitude: Float): Float {
        // measuredHeight / 2 is integer division. For example, a height of 320 at density 2 gives
        // 160 / 80 = 2, so the amplitude is doubled.
        return amplitude * (measuredHeight / 2 / (density * 40f))
    }

    /**
     * Each call replaces the phase and scale animators. The animating flag lets
     * onVisibilityChanged restart them.
     */
    fun startAnimations() {
        animating = true
        phaseAnimator?.cancel()
        phaseAnimator = ValueAnimator().apply {
            setFloatValues((-PI / 4).toFloat(), (PI / 4).toFloat())
            duration = 400
            addUpdateListener { phase = it.animatedValue as Float }
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
        scaleAnimator?.cancel()
        scaleAnimator = ValueAnimator().apply {
            setFloatValues(1f, -1f)
            duration = 300
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener { scale = it.animatedValue as Float }
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    /**
     * The animating flag is left set, so the animators restart when the view becomes visible
     * again.
     */
    fun stopAnimations() {
        amplitudeAnimator?.cancel()
        phaseAnimator?.cancel()
        scaleAnimator?.cancel()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility != View.VISIBLE) {
            stopAnimations()
        } else if (animating) {
            // start() restarts each animator from its first value, not from where it was
            // cancelled.
            phaseAnimator?.start()
            scaleAnimator?.start()
        }
    }

    private fun computeWave(x: Float, width: Int, k1: Float, k2: Float): Float {
        return waveFunction(1.0f * x, width, k1, k2)
    }

    // Parabola over the view width that shapes the wave envelope
    private fun waveFunction(x: Float, width: Int, k1: Float, k2: Float): Float {
        // f(x) = 4z/w²·x² − 4z/w·x + k2, with z = k1 + k2. It equals k2 at x = 0 and x = w, and
        // −k1 at x = w/2. With k1 = 5 and k2 = 2, that is 2 at both edges and −5 at the centre.
        val z = k1 + k2
        val quadraticFactor = 4 * z / width.toDouble().pow(2).toFloat()
        return (x.toDouble().pow(2) * quadraticFactor + -4 * z / width * x + k2).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.save()
        // The origin moves to the vertical centre, so y = 0 is the resting line.
        canvas?.translate(0f, measuredHeight.toFloat() / 2)
        path.rewind()
        lastX = 0f
        lastY = 0f
        // The loop includes both ends, so a width of 400 gives 101 samples at x = 0, 4, …, 400.
        val step = measuredWidth / 4
        for (x in 0..step) {
            val previousX = lastX
            val previousY = lastY
            val currentX = x * 4.toFloat()
            this.currentX = currentX
            val currentY =
                (computeWave(currentX, measuredWidth, 5f, 2f) * sin(x * PI / 16 + phase) * density * scaledAmplitude(amplitude)).toFloat() * scale
            this.currentY = currentY
            // Each curve uses the previous point as its control point, so every segment is drawn
            // as a straight line. The path starts at the origin after rewind().
            path.quadTo(previousX, previousY, currentX, currentY)
            lastX = currentX
            lastY = currentY
        }
        canvas?.drawPath(path, paint)
        canvas?.restore()
    }
}
