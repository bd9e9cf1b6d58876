/*
 * Holds the only instance of a slower slide-right transition set, passing the slow in-from-right
 * and out-to-right animations twice, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class SlideRightSlowAnimator extends FragmentAnimations {

    public static final SlideRightSlowAnimator INSTANCE = new SlideRightSlowAnimator();

    private SlideRightSlowAnimator() {
        super(
                R.anim.slide_in_from_right_slow,
                R.anim.slide_out_to_right_slow,
                R.anim.slide_in_from_right_slow,
                R.anim.slide_out_to_right_slow,
                null
        );
    }

}
