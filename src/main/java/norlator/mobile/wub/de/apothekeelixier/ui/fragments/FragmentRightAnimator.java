/*
 * Holds the only instance of a transition set built from R.animator resources. It passes right-in,
 * right-out, left-in and left-out, then null, to FragmentAnimations.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.fragments;

import mobile.wub.de.SertuernerApothekeEverswinkel.R;

public final class FragmentRightAnimator extends FragmentAnimations {

    public static final FragmentRightAnimator INSTANCE = new FragmentRightAnimator();

    private FragmentRightAnimator() {
        super(
                R.animator.fragment_right_in,
                R.animator.fragment_right_out,
                R.animator.fragment_left_in,
                R.animator.fragment_left_out,
                null
        );
    }

}
