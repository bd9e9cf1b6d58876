/*
 * Two-step pattern setup. The first drawn pattern is kept in state, and a second drawing must
 * match it as a JSON string before the result goes to the listener and the fragment closes. A
 * mismatch shows a warning and keeps the first pattern, so only the confirmation step repeats.
 * state is saved as a Parcelable and restored in onCreate, so the first entry survives recreation.
 * The listener, set through setResultListener, is not saved, and after recreation the safe calls
 * simply skip it.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pattern

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.app.Dialog
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.view.View

import com.google.gson.Gson
import javax.inject.Inject

import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyResultListener
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_pattern_init.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

class PatternInitFragment : BaseFragment2(R.layout.fragment_pattern_init) {

    @Inject
    lateinit var gson: Gson

    private var resultListener: SecurityStrategyResultListener? = null

    /**
     * The key is built from PatternEnterFragment's class name, not this class's.
     */
    private val stateKey = PatternEnterFragment::class.java.simpleName + "_INSTANCE_STATE"
    private var state =
        State()

    private fun cancelInit() {
        resultListener?.onCancel()
        dismiss()
    }

    private fun handlePatternInput(pinCode: String) {
        // A null or empty stored pattern means this is the first drawing.
        if (TextUtils.isEmpty(state.pattern)) {
            state.pattern = pinCode
            repeatPrompt.visibility = View.VISIBLE
        } else {
            // Both values come from gson.toJson, so equal node sequences give equal strings.
            if (TextUtils.equals(state.pattern, pinCode)) {
                resultListener?.onResult(pinCode)
                dismiss()
            } else {
                showWarning(getString(R.string.security_init_not_equal))
            }
        }
    }

    private fun showWarning(text: String) {
        // Passing an empty string hides the warning instead of showing blank text.
        var visibility = View.GONE
        if (!TextUtils.isEmpty(text)) {
            visibility = View.VISIBLE
            warning.text = text
        }
        warning.setVisible(visibility == View.VISIBLE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(stateKey, state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The toolbar, and with it the back navigation, shows only when the fragment is displayed
        // as a dialog.
        toolbar.setVisible(showsDialog)

        toolbar.setNavigationOnClickListener { cancelInit() }
        patternInput.setOnConnectPatternListener(
            object : PatternEnteredListener() {
                override fun onPatternEntered(result: ArrayList<Int>) {
                    val pinCode = gson.toJson(result)
                    handlePatternInput(pinCode)
                }
            })

        patternEnterCancel.setOnClickListener { cancelInit() }
        themer.applyLightButtonStyle(patternEnterCancel)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With back and outside taps blocked, leaving goes through cancelInit, which tells the
        // listener.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }


    fun setResultListener(resultListener: SecurityStrategyResultListener): PatternInitFragment {
        this.resultListener = resultListener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // If the key is missing, the current empty state is kept.
            state = savedInstanceState.getParcelable(stateKey) ?: state
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds one nullable string, and writeToParcel and the Parcel constructor must read and write
     * it in the same order.
     */
    private class State : Parcelable {
        var pattern: String? = null

        constructor() {}

        constructor(parcel: Parcel) {
            pattern = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(pattern)
        }

        private class StateCreator : Parcelable.Creator<State> {

            override fun createFromParcel(source: Parcel): State {
                return State(source)
            }

            override fun newArray(size: Int): Array<State?> {
                return arrayOfNulls(size)
            }
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<State> = StateCreator()
        }
    }
}
