/*
 * Holds the only instance of a slide-left transition set, passing the in-from-left and out-to-left
 * animations twice, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class SlideLeftAnimator extends FragmentAnimations {

    public static final SlideLeftAnimator INSTANCE = new SlideLeftAnimator();

    private SlideLeftAnimator() {
        super(
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_left,
                R.anim.slide_in_from_left,
                R.anim.slide_out_to_left,
                null
        );
    }

}
