/*
 * Dialog for entering an unlock pattern. The remaining attempts come from the fragment arguments.
 * Each drawn pattern is turned into a JSON string with Gson and passed as a PIN to
 * resultListener.onResult. The owner then sends back the new count through updateAttempts, which
 * refreshes the text and turns the input off once no attempts are left.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.gson.Gson
import javax.inject.Inject

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

import norlator.mobile.wub.de.apothekeelixier.modules.security.business.AbstractSecurityDialogFragment

import kotlinx.android.synthetic.main.dialog_pattern_enter.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PatternEnterFragment : AbstractSecurityDialogFragment() {

    @Inject
    lateinit var mGson: Gson

    /**
     * Delegated to argument under the same key newInstance writes, so the value is present only
     * when the fragment is built through the factory.
     */
    private var mAttemptsCount: Int by argument("ATTEMPTS_COUNT")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setAttemptsViews(
            pattern_enter_attempts,
            pattern_enter_reset
        )
        pattern_enter_cancel.setOnClickListener { cancelResult() }
        pattern_enter_reset.setOnClickListener { showResetDialog() }
        themer.applyLightButtonStyle(pattern_enter_reset, pattern_enter_cancel)
    }

    override fun getAttemptsLeft(): Int {
        return mAttemptsCount
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pattern_enter, container, false)
    }

    override fun refreshState() {
        // The listener is set again on each refresh. A pattern entered with no resultListener set
        // throws IllegalStateException.
        pattern_input.setOnConnectPatternListener(
            object : PatternEnteredListener() {
                override fun onPatternEntered(result: ArrayList<Int>) {
                    val listener =
                        resultListener ?: throw IllegalStateException("PatternResultListener is not set!")
                    // Example: nodes [0, 4, 8] become the string "[0,4,8]", the same encoding
                    // PatternInitFragment stores, so patterns are compared as plain strings.
                    val pinCode = mGson.toJson(result)
                    listener.onResult(pinCode)
                }
            })
        updateAttemptsText()
    }

    override fun updateAttemptsText() {
        super.updateAttemptsText()
        // Example: a count of 0 or less disables drawing, while 1 keeps it enabled.
        pattern_input.isEnabled = mAttemptsCount > 0
    }

    fun updateAttempts(attempts: Int) {
        mAttemptsCount = attempts
        updateAttemptsText()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object FACTORY {
        fun newInstance(attempts: Int): PatternEnterFragment {
            return PatternEnterFragment().withArguments("ATTEMPTS_COUNT" to attempts)
        }
    }
}
