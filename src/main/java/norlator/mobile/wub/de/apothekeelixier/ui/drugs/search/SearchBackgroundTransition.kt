package norlator.mobile.wub.de.apothekeelixier.ui.drugs.search

import android.graphics.drawable.TransitionDrawable

/** Fades the search background between its unfocused and focused looks. */
object SearchBackgroundTransition {

    private const val DURATION_MS = 200

    fun animate(drawable: TransitionDrawable, focused: Boolean) {
        if (focused) drawable.startTransition(DURATION_MS) else drawable.reverseTransition(DURATION_MS)
    }
}
