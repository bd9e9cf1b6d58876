/*
 * Holds the only instance of a slide-right transition set, passing the in-from-right and
 * out-to-right animations twice, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class SlideRightAnimator extends FragmentAnimations {

    public static final SlideRightAnimator INSTANCE = new SlideRightAnimator();

    private SlideRightAnimator() {
        super(
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_right,
                R.anim.slide_in_from_right,
                R.anim.slide_out_to_right,
                null
        );
    }

}
