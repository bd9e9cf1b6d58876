/*
 * A FrameLayout that shows a text either cut to two lines ending in "..." or in full, and switches
 * between the two on tap with an animated bounds change and a rotating icon. Its own wrapper
 * layout is inflated first. After XML inflation, the child views named by styled attributes are
 * moved into that layout's wrapper frames. One TextView holds the full text, and a second shows
 * the clipped or full copy, which onMeasure and updateDisplay choose. Whether clipping applies is
 * worked out lazily from the full text's line count and kept in expandableState until refresh
 * clears it.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.customview

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils

import kotlin.math.max
import kotlin.math.min

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Custom View that switches between a clipped version of the text and the full text.
 * When the View is tapped and the text is longer than the clipped version, the displayed
 * text changes with an animated transition.
 */
class ExpandableTextLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) :
    FrameLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Resource ids read from styled attributes, -1 when the attribute is absent.
     */
    private var iconViewId = -1
    private var actualTextViewId = -1
    private var displayedTextViewId = -1
    /**
     * Pixel padding for the clipped-text wrapper; applyPadding sets it and resetPadding zeroes it
     * once the text proves too short to expand.
     */
    private var wrapperPaddingStart = 0
    private var wrapperPaddingEnd = 0
    private var wrapperPaddingTop = 0
    private var wrapperPaddingBottom = 0

    /**
     * Lets updateIconState animate the icon rotation only while attached.
     */
    private var attachedToWindow = false
    /**
     * Every assignment, including the click toggle, re-renders with an animated transition.
     */
    private var expanded = false
        set(value) {
            field = value
            updateDisplay(animated = true)
        }

    /**
     * Stays NOT_CALCULATED until a laid-out line count exists; it is assigned only inside the
     * cachedShouldBeExpandable setter.
     */
    private var expandableState = ExpandableState.NOT_CALCULATED

    // Used to retrieve views by id without repeating findViewById() calls
    private var viewCache: HashMap<Int, View>? = null

    init {
        // Inflates the wrapper layout before any XML children are added; onFinishInflate later
        // moves children into it.
        inflate(context, R.layout.view_expandable_text_layout, this)

        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ExpandableTextLayout,
            defStyle, defStyleRes
        )
        with(typedArray) {
            // Attribute values are read by their position in the styleable array.
            iconViewId = getResourceId(2, -1)
            actualTextViewId = getResourceId(0, -1)
            displayedTextViewId = getResourceId(1, -1)
            wrapperPaddingStart = getDimensionPixelSize(
                5,
                0
            )
            wrapperPaddingEnd = getDimensionPixelSize(
                6,
                0
            )
            wrapperPaddingTop = getDimensionPixelSize(
                4,
                0
            )
            wrapperPaddingBottom = getDimensionPixelSize(
                3,
                0
            )
            recycle()
        }
        applyPadding()

        setOnClickListener {
            // Taps are ignored once the text is known to fit in two lines; before any layout
            // exists shouldBeExpandable returns true, so a tap still toggles.
            if (shouldBeExpandable)
                expanded = !expanded
        }
    }

    /**
     * Creates the map lazily and stores each lookup; entries are never removed, and views moved
     * between wrappers keep their identity and stay descendants.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        return viewCache!!.get(id) ?: findViewById<View>(id).also { viewCache!!.put(id, it) }
    }

    /**
     * The view is detached first because addView throws for a view that still has a parent.
     */
    private fun moveView(view: View, wrapper: ViewGroup) {
        removeView(view)
        wrapper.addView(view)
    }

    /**
     * Runs when expandability resolves to DISABLED: the icon state is updated and the wrapper
     * padding dropped.
     */
    private fun resetPadding() {
        updateIconState()
        (findCachedView(R.id.displayTextWrapper) as FrameLayout).run {
            ViewUtils.setPaddings(this, 0, 0, 0, 0)
        }
    }

    private val actualTextView: TextView?
        get() = findViewById(actualTextViewId)

    private val clippedText: CharSequence?
        get() {
            val maxLines = 2
            val linesInText = actualTextView?.layout?.lineCount ?: 1
            val indexOfClipping =
                actualTextView?.layout?.getLineEnd(min(maxLines - 1, linesInText - 1))
            val text = actualTextView?.text
            return if (text != null && indexOfClipping != null) {
                // max keeps the end index at 0 or more when the cut point is shorter than the
                // ellipsis.
                text.subSequence(0, max(indexOfClipping - "...".length, 0))
                    .toString() + "..."
            } else {
                null
            }
        }

    private val displayedTextView: TextView?
        get() = findViewById(displayedTextViewId)

    /**
     * The full text is shown when expanded or when clipping does not apply.
     */
    private val displayedContent: CharSequence?
        get() =
            (if (!expanded && shouldBeExpandable) clippedText else actualTextView?.text)

    private val iconView: ImageView?
        get() = findViewById(iconViewId)

    private val shouldBeExpandable: Boolean
        get() = when (expandableState) {
            // The first call after layout stores a result through the setter, which zeroes padding
            // for DISABLED, then reads it back from expandableState; more than two lines counts as
            // expandable.
            ExpandableState.NOT_CALCULATED -> {
                val lineCount = actualTextView?.layout?.lineCount
                if (lineCount != null && lineCount > 0) {
                    cachedShouldBeExpandable = ExpandableState.fromExpandable(lineCount > 2)
                    expandableState == ExpandableState.ENABLED
                } else {
                    // No layout yet, so it cannot be calculated; treat the text as expandable
                    true
                }
            }
            ExpandableState.ENABLED -> true
            else -> false
        }

    private fun getTransition(): Transition = TransitionSet().apply {
        ordering = TransitionSet.ORDERING_TOGETHER
        addTransition(ChangeBounds())
        addTransition(Fade(Fade.IN))
        // Takes the icon's current Animation duration if one is set, otherwise keeps the set's own
        // duration.
        duration = iconView?.animation?.duration ?: duration
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Both ids must name child views, or !! throws; after moving them into the wrappers,
        // refresh renders the first state.
        val textView = displayedTextView!!
        moveView(textView, findCachedView(R.id.displayTextWrapper) as FrameLayout)

        val iconView = iconView!!
        moveView(iconView, findCachedView(R.id.textWithIconWrapper) as FrameLayout)
        refresh()
    }

    private fun applyPadding() {
        (findCachedView(R.id.displayTextWrapper) as FrameLayout)
            .apply {
                ViewUtils.setPaddings(
                    this,
                    wrapperPaddingStart,
                    wrapperPaddingEnd,
                    wrapperPaddingTop,
                    wrapperPaddingBottom
                )
            }
    }

    /**
     * Measures, syncs the displayed text, and measures again with it. It then measures a third
     * time with the height capped at the measured height of the view that matches the current
     * state.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val displayedContent = displayedContent
        // Text is set only when it differs, so setText does not request another layout when
        // nothing changed.
        displayedTextView?.run {
            (this.takeIf { displayedContent != text })?.let {
                it.text = displayedContent
            }
        }
        // Measure again with the possibly changed text
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // If the state is still NOT_CALCULATED, this check may compute and cache it.
        val biggerView = if (!shouldBeExpandable) {
            // View should not be expandable, thus always use measured size of the view that
            // displays the text only.
            displayedTextView
        } else {
            // Otherwise use the wrapper that matches the current expanded state.
            findCachedView(
                if (shouldBeExpandable && !expanded) {
                    R.id.displayTextWrapper // when not expanded cut-text is shown
                } else {
                    R.id.textWithIconWrapper // when expanded full-text is shown
                }
            ) as FrameLayout?
        }

        biggerView?.let { activeView ->
            val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                activeView.measuredHeight, // "wrap_content" size
                MeasureSpec.AT_MOST // sets the max size to the "wrap_content" size
            )

            // NOTE: explicitly calling onMeasure() is necessary to apply the new MeasureSpec.
            super.onMeasure(
                widthMeasureSpec,
                newHeightMeasureSpec
            )
        }
    }

    /**
     * Setting writes the full text and recomputes expandability. Reading returns what is
     * displayed, which may be the clipped text ending in "...".
     */
    var text: CharSequence?
        get() = displayedTextView?.text
        set(value) {
            actualTextView?.text = value
            refresh()
        }

    private fun refresh() {
        // clear previous cached values
        (expandableState.takeIf { it != ExpandableState.NOT_CALCULATED })?.run {
            // Any calculated result is cleared, so the next check recomputes it. The padding is
            // applied again because resetPadding may have zeroed it.
            cachedShouldBeExpandable = ExpandableState.NOT_CALCULATED
            applyPadding()
        }

        // Not animated, so new text replaces the old without a transition.
        updateDisplay(animated = false)
    }

    private fun updateIconState() {
        // If layout is not yet complete, listen for change as icon state is different
        // depending on shouldBeExpandable
        iconView?.run {
            // Visibility depends on the line count, which is only valid after layout, so it is
            // deferred to the next layout change while the icon is unlaid or has a pending layout.
            if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
                addOnLayoutChangeListener(object
                    : OnLayoutChangeListener {

                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // The listener removes itself, so each deferral applies visibility once.
                        view.removeOnLayoutChangeListener(this)
                        iconView?.let { it.setVisible(shouldBeExpandable) }
                    }
                })
            } else {
                iconView?.let { it.setVisible(shouldBeExpandable) }
            }
        }
        // The icon is turned half a turn while expanded.
        val rotation = if (expanded) 180f else 0f

        if (attachedToWindow) {
            iconView?.animate()?.rotation(rotation)?.start()
        } else {
            iconView?.rotation = rotation
        }
    }

    private fun updateDisplay(animated: Boolean) {
        if (animated) {
            // The transition starts on the root before the text changes, so it captures the old
            // bounds and animates to the new ones.
            val rootView = rootView as ViewGroup
            TransitionManager.beginDelayedTransition(rootView, getTransition())
        }
        displayedTextView?.text = displayedContent
        (findCachedView(R.id.displayTextWrapper) as FrameLayout).requestLayout()
        requestLayout() // invoke onMeasure to apply possible padding changes
        updateIconState()
    }

    /**
     * Writing DISABLED zeroes the wrapper padding. expandableState is assigned first, so the
     * updateIconState call inside resetPadding reads the stored state and does not compute it
     * again.
     */
    private var cachedShouldBeExpandable: ExpandableState
        get() = expandableState
        set(value) {
            expandableState = value
            if (value == ExpandableState.DISABLED) resetPadding()
        }
}
