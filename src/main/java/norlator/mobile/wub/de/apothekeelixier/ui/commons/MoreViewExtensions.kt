package norlator.mobile.wub.de.apothekeelixier.ui.commons

import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.NumberPicker
import android.widget.ScrollView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.recyclerview.widget.RecyclerView
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout

/** The view drawn at [width] x [height] pixels, measured and laid out for it (also when not attached). */
fun View.toBitmap(width: Int, height: Int): Bitmap {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }
}

/** Shakes the view sideways, e.g. at a wrong input. */
fun View.shake() {
    ObjectAnimator.ofFloat(this, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f)
        .setDuration(SHAKE_DURATION_MS)
        .start()
}

private const val SHAKE_DURATION_MS = 500L

/** Scrolls smoothly so that [y] is at the top. */
fun ScrollView.adjustScroll(y: Int) = smoothScrollTo(0, y)

fun NestedScrollView.adjustScroll(y: Int) = smoothScrollTo(0, y)

fun RecyclerView.resolveDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

/** In a dialog the toolbar keeps its navigation icon (to close it); embedded in a screen it has none. */
fun Toolbar.setupToolbar(showsDialog: Boolean) {
    if (!showsDialog) navigationIcon = null
}

/** The colour of the lines around the selected value. */
fun NumberPicker.setDividerColor(color: Int) {
    try {
        NumberPicker::class.java.getDeclaredField("mSelectionDivider").apply {
            isAccessible = true
            set(this@setDividerColor, ColorDrawable(color))
        }
        invalidate()
    } catch (e: ReflectiveOperationException) {
        // Platforms without the field keep their own divider.
    }
}

/**
 * Shows an error on the name input when it is empty; true when the name is missing.
 */
fun validateName(input: ExtendedInputLayout): Boolean {
    val missing = input.text.isNullOrBlank()
    input.error = if (missing) input.context.getString(R.string.name_missing_error) else null
    return missing
}

/** A pager adapter with one fragment per page. */
fun <T> createPagerAdapter(fm: FragmentManager, pages: List<T>, factory: (T) -> Fragment): FragmentStatePagerAdapter =
    createPagerAdapter(fm, pages) { _: Int, page: T -> factory(page) }

@JvmName("createIndexedPagerAdapter")
fun <T> createPagerAdapter(fm: FragmentManager, pages: List<T>, factory: (Int, T) -> Fragment): FragmentStatePagerAdapter =
    @Suppress("DEPRECATION")
    object : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount(): Int = pages.size

        override fun getItem(position: Int): Fragment = factory(position, pages[position])
    }

/** New padding on the sides given; the others keep theirs. */
fun View.updatePadding(
    left: Int = paddingLeft,
    top: Int = paddingTop,
    right: Int = paddingRight,
    bottom: Int = paddingBottom
) = setPadding(left, top, right, bottom)
