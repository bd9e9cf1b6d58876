// Stand-in for the indicator-fast-scroll library (com.reddit:indicator-fast-scroll), which no registry here serves.
package com.reddit.indicatorfastscroll

/** One entry of a [FastScrollerView]. */
sealed class FastScrollItemIndicator {

    /** An entry shown as text, e.g. a letter. */
    data class Text(val text: String) : FastScrollItemIndicator()
}
