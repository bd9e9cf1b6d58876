/*
 * Holds the only instance of a slide-up transition set, passing the in-from-bottom and
 * out-to-bottom animations twice, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class SlideUpAnimator extends FragmentAnimations {

    public static final SlideUpAnimator INSTANCE = new SlideUpAnimator();

    private SlideUpAnimator() {
        super(
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom,
                R.anim.slide_in_from_bottom,
                R.anim.slide_out_to_bottom,
                null
        );
    }

}
