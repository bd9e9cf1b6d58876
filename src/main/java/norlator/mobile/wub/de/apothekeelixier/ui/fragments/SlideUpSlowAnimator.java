/*
 * Holds the only instance of a slower slide-up transition set, passing the slow in-from-bottom and
 * out-to-bottom animations twice, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class SlideUpSlowAnimator extends FragmentAnimations {

    public static final SlideUpSlowAnimator INSTANCE = new SlideUpSlowAnimator();

    private SlideUpSlowAnimator() {
        super(
                R.anim.slide_in_from_bottom_slow,
                R.anim.slide_out_to_bottom_slow,
                R.anim.slide_in_from_bottom_slow,
                R.anim.slide_out_to_bottom_slow,
                null
        );
    }

}
