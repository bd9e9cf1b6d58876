/*
 * Shows a dialog with a one-shot animation and a message, closed by its OK button. The factory
 * stores the animation type and string resource as arguments, and the delegated properties read
 * them back under the same key strings, so the keys must match on both sides. Once the view
 * exists, the resource comes from the enum and plays once at half speed, and the message text is
 * set.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.actioninformation

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseDialogFragment
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import kotlinx.android.synthetic.main.dialog_action.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

/*
 *  Animated Dialog to signal a user action etc...
 */

class ActionDialogFragment : BaseDialogFragment(R.layout.dialog_action) {

    companion object Factory {
        fun newInstance(animationType: AnimationType, @StringRes message: Int): ActionDialogFragment =
                ActionDialogFragment().apply {
                    withArguments("KEY_ANIMATION_TYPE" to animationType, "KEY_MSG" to message)
                }
    }

    enum class AnimationType(val resId: Int) {
        TICK(R.raw.lottie_tick),
        BASKET(R.raw.lottie_basket),
        BELL(R.raw.lottie_bell),
        LOCK(R.raw.lottie_tick),
    }

    /**
     * Both properties read the values that newInstance stored, looked up by the same key strings.
     */
    private val animationType: AnimationType by argument("KEY_ANIMATION_TYPE")
    private @get:StringRes val message: Int by argument("KEY_MSG")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Clearing the window background leaves only the inflated layout visible, without the
        // default dialog frame behind it.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        uiAnimationView.setAnimation(animationType.resId)
        // A repeat count of 0 plays the animation once, and speed 0.5 runs it at half its normal
        // rate.
        uiAnimationView.repeatCount = 0
        uiAnimationView.speed = 0.5f

        actionDescriptionTextView.setText(message)
        okButton.setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
