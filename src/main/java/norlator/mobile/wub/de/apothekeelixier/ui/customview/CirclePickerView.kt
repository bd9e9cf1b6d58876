/*
 * Draws a half-ring picker anchored at the bottom centre of the view and turns drags along the
 * ring into item changes. onMeasure sizes the view from its width and the style ratios.
 * onSizeChanged places the centre and recomputePaths rebuilds the geometry that onDraw and
 * drawItems reuse on every frame. computeAngle converts finger movement into degrees, applyScroll
 * adds them to scrollOffset and moves selectedIndex whenever the offset passes half an item, and
 * snapBack eases the leftover offset to zero on release.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.customview

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.security.InvalidParameterException
import kotlin.jvm.JvmOverloads
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.pow
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * A ring-shaped picker view whose items are drawn along an arc and scrolled by dragging inside the ring.
 * Only gestures that start inside the ring are handled by this view.
 * `outerRingPath` is used to draw the outer ring, the other ones are only for cropping out the right area.
 */
class CirclePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Set in onMeasure. With the default ratios, a width of 1000 px gives outerRadius 500 and
     * innerRadius 250.
     */
    private var outerRadius = -1f
    /**
     * Used as the width of one ring band: the touchable band runs from maxRadius minus innerRadius
     * up to maxRadius.
     */
    private var innerRadius = -1f
    private var outerRatio = 0.5f
    private var ringWidthRatio = 0.25f
    /**
     * Each extra ring adds innerRadius to the overall radius.
     */
    private var ringCount = 0
    private var background: Drawable
    private var ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var selectedTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val labelView = TextView(context)
    private var items: Array<CharSequence>
    /**
     * The item drawn at the top. For infinite adapters it can go below 0 or past size - 1, and it
     * reaches the adapter unchanged.
     */
    private var selectedIndex = 0
    private var adapter: CircleAdapter? = null
    /** The angle in degree between two items*/
    private var itemAngle = 0f
    /**
     * Rotation in degrees of all drawn items, where positive is clockwise. applyScroll keeps it
     * within plus or minus itemAngle.
     */
    private var scrollOffset = 0f
    /** Distance of the tick's start from the inner edge of the ring */
    private var tickOffsetBottom = 0f
    /** Distance of the tick's end from the outer edge of the ring */
    private var tickOffsetTop = 0f
    private var animator: ValueAnimator? = null
    private val center = PointF(0f, 0f)
    private val outerRingPath = Path()
    private val innerRingPath = Path()
    private val tickPath = Path()
    private val tickPathScratch = Path()
    private val outerBounds = RectF()
    private val innerBounds = RectF()
    private val arcBounds = RectF()
    /** Circumference at the middle of the ring, updated every time the radii change. */
    private var angleRange = -1f
    /** Inner and outer radius of the touchable ring. */
    private var touchMinRadius = -1f
    private var touchMaxRadius = -1f
    private var middleRadius = -1f

    /**
     * Rotations about the centre by one item angle and by half an item angle. They step copies of
     * the arc and the tick around the ring.
     */
    private val rotateForward = Matrix()
    private val rotateBackward = Matrix()
    private val halfForward = Matrix()
    private val halfBackward = Matrix()
    private val scratchPath = Path()
    private val clipPath = Path()
    private val arcPath = Path()

    /**
     * Drawing and scrolling do nothing while no adapter is set.
     */
    var circleAdapter: CircleAdapter?
        get() = adapter
        set(value) {
            adapter = value
        }

    var selectedItem: Int
        get() = selectedIndex
        set(value) {
            selectedIndex = value
            // Dropping the partial scroll puts the chosen item exactly at the top.
            scrollOffset = 0f
            invalidate()
        }

    init {
        setWillNotDraw(false)
        textPaint.color = Color.RED
        textPaint.textSize = 60f
        textPaint.textAlign = Paint.Align.CENTER
        ringPaint.style = Paint.Style.STROKE
        ringPaint.strokeCap = Paint.Cap.ROUND
        indicatorPaint.strokeCap = Paint.Cap.ROUND
        indicatorPaint.style = Paint.Style.STROKE
        selectedTextPaint.set(textPaint)
        selectedTextPaint.typeface = Typeface.DEFAULT_BOLD
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePickerView)
        ringCount = typedArray.getInt(R.styleable.CirclePickerView_cpv_ringCount, 0)
        background = typedArray.getDrawable(R.styleable.CirclePickerView_cpv_backgroundDrawable) ?: ColorDrawable(Color.GRAY)
        // The angle is scaled like a text size, so it grows with font scale and scaled density.
        // Example: 30 becomes 33.75 at fontScale 1, then about 39.0 at scaledDensity 2.
        itemAngle = scaleTextSize(typedArray.getFloat(R.styleable.CirclePickerView_cpv_itemAngle, 30f))
        ringPaint.color = typedArray.getColor(R.styleable.CirclePickerView_cpv_ringColor, Color.BLACK)
        ringPaint.strokeWidth = typedArray.getDimension(R.styleable.CirclePickerView_cpv_ringStrokeWidth, 10f)
        tickOffsetTop = typedArray.getDimension(R.styleable.CirclePickerView_cpv_indicatorTickOffsetTop, 20f)
        tickOffsetBottom = typedArray.getDimension(R.styleable.CirclePickerView_cpv_indicatorTickOffsetBottom, 20f)
        indicatorPaint.color = typedArray.getColor(R.styleable.CirclePickerView_cpv_indicatorTickColor, Color.BLACK)
        outerRatio = typedArray.getFloat(R.styleable.CirclePickerView_cpv_outerRatio, 0.5f)
        ringWidthRatio = typedArray.getFloat(R.styleable.CirclePickerView_cpv_ringWidthRatio, 0.25f)
        // labelView only turns a text appearance style into a paint, which is then copied.
        labelView.setTextAppearance(context, typedArray.getResourceId(R.styleable.CirclePickerView_cpv_textAppearance, R.style.AndroidH2Regular))
        textPaint.set(labelView.paint)
        labelView.setTextAppearance(context, typedArray.getResourceId(R.styleable.CirclePickerView_cpv_textAppearanceSelected, R.style.AndroidH2Bold))
        selectedTextPaint.set(labelView.paint)
        // Alignment is set again because set() copied the label paint's alignment. Centred text
        // places each label at the middle of its arc.
        textPaint.textAlign = Paint.Align.CENTER
        selectedTextPaint.textAlign = Paint.Align.CENTER
        items = typedArray.getTextArray(R.styleable.CirclePickerView_cpv_circleItems) ?: arrayOf()
        typedArray.recycle()
    }

    private fun scaleTextSize(textSize: Float) = applyDensityScale(applyFontScale(textSize))

    private fun applyFontScale(textSize: Float): Float {
        val config = resources.configuration
        val fontScale = 1.25.pow(config.fontScale.toDouble()).toFloat()
        return textSize + fontScale / 10 * textSize
    }

    private fun applyDensityScale(textSize: Float): Float {
        val metrics = resources.displayMetrics
        val densityScale = 1.25.pow(metrics.scaledDensity.toDouble()).toFloat()
        return textSize + densityScale / 10 * textSize
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // These colours override any colours that come from the text appearance styles.
        textPaint.set(TextPaint(textPaint).apply { color = ContextCompat.getColor(context, R.color.text_secondary_disabled) })
        selectedTextPaint.set(TextPaint(selectedTextPaint).apply { color = ContextCompat.getColor(context, R.color.text_primary) })
        if (isInEditMode && items.isNotEmpty()) {
            adapter = TextItemAdapter(items)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animator?.cancel()
    }

    private fun snapBack() {
        animator?.cancel()
        // Each frame multiplies the current offset by the animated value, so the offset shrinks
        // faster than the 1-to-0 curve. The final value of 0 leaves the offset at exactly 0.
        animator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 200
            addUpdateListener { animation ->
                val offset = animation.animatedValue as Float
                scrollOffset *= offset
                invalidate()
            }
        }
        animator?.start()
    }

    private fun recomputePaths() {
        clipPath.reset()
        arcPath.reset()
        outerRingPath.reset()
        innerRingPath.reset()
        tickPath.reset()
        rotateBackward.reset()
        rotateForward.reset()
        halfBackward.reset()
        halfForward.reset()
        // Example with outerRadius 500, innerRadius 250 and no extra rings: the touch band runs
        // from 250 to 500, the middle radius is 375 and angleRange is about 2356.
        val maxRadius = outerRadius + innerRadius * ringCount
        touchMaxRadius = maxRadius
        touchMinRadius = maxRadius - innerRadius
        middleRadius = (touchMinRadius + maxRadius) / 2f
        angleRange = (middleRadius * 2f * PI.toFloat())
        outerBounds.set(center.x - maxRadius, center.y - maxRadius, center.x + maxRadius, center.y + maxRadius)
        innerBounds.set(center.x - touchMinRadius, center.y - touchMinRadius, center.x + touchMinRadius, center.y + touchMinRadius)
        arcBounds.set(center.x - middleRadius, center.y - middleRadius, center.x + middleRadius, center.y + middleRadius)
        rotateBackward.preRotate(-itemAngle, center.x, center.y)
        rotateForward.preRotate(itemAngle, center.x, center.y)
        halfBackward.preRotate(-itemAngle / 2, center.x, center.y)
        halfForward.preRotate(itemAngle / 2, center.x, center.y)
        // An arc one item angle wide, centred on 270 degrees directly above the centre, where the
        // selected item's text goes.
        arcPath.addArc(arcBounds, 270 - itemAngle / 2, itemAngle)
        // A vertical tick above the centre that starts tickOffsetBottom outside the inner edge and
        // stops tickOffsetTop inside the outer edge.
        tickPath.moveTo(center.x, center.y - touchMinRadius - tickOffsetBottom)
        tickPath.lineTo(center.x, center.y - touchMaxRadius + tickOffsetTop)
        outerRingPath.addArc(outerBounds, 0f, 360f)
        innerRingPath.addArc(innerBounds, 0f, 360f)
        clipPath.addPath(outerRingPath)
        clipPath.addPath(innerRingPath)
        // Even-odd filling of the two circles leaves only the band between them, so the background
        // and the ring are clipped to it.
        clipPath.fillType = Path.FillType.EVEN_ODD
        background.setBounds(outerBounds.left.toInt(), outerBounds.top.toInt(), outerBounds.right.toInt(), outerBounds.bottom.toInt())
    }

    private fun applyScroll(offset: Float) {
        animator?.cancel()
        val adapter = adapter ?: return
        // Example with itemAngle 30: an offset going from 0 to 70 steps twice (70, then 40, then
        // 10) and lowers selectedIndex by 2.
        scrollOffset += offset
        while (scrollOffset > itemAngle / 2 && (selectedIndex > 0 || adapter.isInfinite)) {
            scrollOffset -= itemAngle
            --selectedIndex
        }
        while (scrollOffset < -itemAngle / 2 && (selectedIndex < adapter.size - 1 || adapter.isInfinite)) {
            scrollOffset += itemAngle
            ++selectedIndex
        }
        // At the ends of a finite list the offset is capped at one item angle, and snapBack undoes
        // it on release.
        scrollOffset = if (scrollOffset > itemAngle) {
            itemAngle.toFloat()
        } else if (scrollOffset < -itemAngle) {
            -itemAngle.toFloat()
        } else {
            scrollOffset
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.save()
        canvas.clipPath(clipPath)
        background.draw(canvas)
        // The clip ends at the outer circle, so only the inner half of the stroke shows.
        canvas.drawPath(outerRingPath, ringPaint)
        canvas.restore()
        // Items are drawn after restore, so they are not clipped to the ring.
        drawItems(canvas)
    }

    /**
     * Draws pre-calculated paths.
     *
     * 1. Rotate canvas by current offset.
     *
     * 2. Draw the selected item on `arcPath`.
     *
     * 3. Rotate a copy of `arcPath` backward step by step and draw an item and a tick each time.
     *
     * 4. Do the same forward as in step 3.
     */
    private fun drawItems(canvas: Canvas) {
        val adapter = this.adapter ?: return
        canvas.save()
        canvas.rotate(scrollOffset, center.x, center.y)

        drawTextOnArc(canvas, arcPath, adapter, selectedIndex, selectedTextPaint)

        var offset: Float
        var position: Int

        run {
            // Rotate backward
            offset = 90 + itemAngle.toFloat()
            position = selectedIndex
            scratchPath.set(arcPath)
            // Shift half tick backward
            tickPathScratch.set(tickPath)
            tickPathScratch.transform(halfBackward)
        }

        while (offset > 0 && (position > 0 || adapter.isInfinite)) {
            offset -= itemAngle.toFloat()
            --position
            // Lower positions go counter-clockwise. Each tick is drawn before it is rotated, so it
            // sits between this item and its neighbour toward the selection. No tick is drawn past
            // the last item.
            scratchPath.transform(rotateBackward)
            drawTextOnArc(canvas, scratchPath, adapter, position, textPaint)
            canvas.drawPath(tickPathScratch, indicatorPaint)
            tickPathScratch.transform(rotateBackward)
        }

        run {
            // Rotate forward
            offset = 90 + itemAngle.toFloat()
            position = selectedIndex
            scratchPath.set(arcPath)
            // Shift half tick forward
            tickPathScratch.set(tickPath)
            tickPathScratch.transform(halfForward)
        }

        // Mirrors the backward loop, with higher positions going clockwise.
        while (offset > 0 && (position < adapter.size - 1 || adapter.isInfinite)) {
            offset -= itemAngle.toFloat()
            position += 1
            scratchPath.transform(rotateForward)
            drawTextOnArc(canvas, scratchPath, adapter, position, textPaint)
            canvas.drawPath(tickPathScratch, indicatorPaint)
            tickPathScratch.transform(rotateForward)
        }
        canvas.restore()
    }

    private fun drawTextOnArc(canvas: Canvas, path: Path, adapter: CircleAdapter, position: Int, paint: TextPaint) {
        val lines = adapter[position].lines()
        // step is one line height. An odd line count shifts the text down by the descent, and an
        // even count shifts it up.
        val step = -paint.fontMetrics.top + paint.fontMetrics.descent
        val offset = if (lines.size % 2 == 0) -paint.fontMetrics.descent else paint.fontMetrics.descent

        // Each further line is drawn one step further below the arc, toward the centre. Example:
        // two lines with top -50 and descent 10 get offsets of -10 and 50.
        lines.forEachIndexed { index: Int, text: String ->
            canvas.drawTextOnPath(text, path, 0f, offset + index * step, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        if (widthMode != MeasureSpec.AT_MOST || heightMode != MeasureSpec.AT_MOST) {
            throw InvalidParameterException("Only AT_MOST measure spec is supported as we have to figure out parent max size, try wrap_content layout params")
        }
        outerRadius = widthSize * outerRatio
        innerRadius = widthSize * (outerRatio - ringWidthRatio)
        val maxRadius = outerRadius + innerRadius * ringCount
        // The height is only the radius because the centre sits on the bottom edge, so only the
        // upper half of the circle is shown.
        val maxHeight = min(heightSize, ceil(maxRadius).toInt())
        val maxWidth = min(widthSize, ceil(maxRadius * 2).toInt())
        setMeasuredDimension(maxWidth, maxHeight)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        center.apply {
            x = w / 2f
            y = h.toFloat()
        }
        recomputePaths()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // For a down event outside the band, onDown returns false, so this returns false and the
        // rest of that gesture skips this view.
        val handled = gestureDetector.onTouchEvent(event)
        return when {
            handled -> true
            // An up event that the detector doesn't consume ends the drag with snapBack.
            event.actionMasked == MotionEvent.ACTION_UP -> {
                snapBack()
                true
            }
            else -> handled
        }
    }

    /** Computes the delta angle of the user's touch. */
    private fun computeAngle(vec: PointF, p: PointF): Float {
        // a is the current touch relative to the centre, and b is the previous touch, because
        // GestureDetector distances are the previous position minus the current one.
        val a = PointF(p.x - center.x, p.y - center.y)
        val b = PointF(a.x + vec.x, a.y + vec.y)
        // Example: moving from (-10, -375) to (0, -375), rightwards across the top, gives a
        // negative cross product and so a positive, clockwise delta.
        val sign = if (a.x * b.y - a.y * b.x < 0) 1f else -1f
        val len = vec.length()
        // Converts the movement length into degrees of the middle circumference. With angleRange
        // 2356, a 65 px drag gives about 10 degrees, and radial movement counts as well.
        return sign * 360f / angleRange * len
    }

    private val gestureListener: SimpleOnGestureListener = object : SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            val point = PointF(e.x - center.x, e.y - center.y)
            // Accepts touches from touchMinRadius inclusive up to touchMaxRadius exclusive.
            return point.length() < touchMaxRadius && point.length() >= touchMinRadius
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val p1 = PointF(distanceX, distanceY)
            val p2 = PointF(e2.x, e2.y)
            val delta = computeAngle(p1, p2)
            applyScroll(delta)
            return true
        }
    }

    /**
     * Declared after gestureListener because properties initialise in order, so the listener
     * already exists when the detector is built.
     */
    private val gestureDetector = GestureDetector(context, gestureListener)
}
