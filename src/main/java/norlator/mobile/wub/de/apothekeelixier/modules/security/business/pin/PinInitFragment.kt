package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin

import android.app.Dialog
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.poovam.pinedittextfield.LinePinField
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.SecurityStrategyResultListener
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment2
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import kotlinx.android.parcel.Parcelize
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import validator.core.android.ui.input.validation.FragmentValidator
import validator.core.android.ui.input.validation.rules.PinRule

/**
 * Lets the user choose a new PIN and confirm it by entering it a second time.
 */
class PinInitFragment : BaseFragment2(R.layout.fragment_pin_init) {
  private var listener: SecurityStrategyResultListener? = null

  /**
   * Holds the first entry between the two steps. It is saved in onSaveInstanceState and restored
   * in onCreate, so recreating the fragment does not lose the first entry.
   */
  private var state: State = State()

  /**
   * Passes the confirmed PIN to the [listener] and closes the dialog.
   */
  private fun finishWithPin() {
    val pin = readPin()
    // The listener is optional. Without one the PIN goes nowhere, yet the steps below still run.
    listener?.onResult(pin)

    activity?.let { ViewUtils.hideKeyboard(it) }

    dismiss()
  }

  /**
   * @see SecurityStrategyResultListener.onCancel
   */
  private fun cancel() {
    listener?.onCancel()

    dismiss()
  }

  /**
   * Validates the UI input and notifies the [listener] about the result.
   */
  private fun confirm() {
    // Clears any earlier mismatch warning before the new input is checked.
    showWarning(null)

    // On failed validation nothing changes. A rejected first entry stays at step one, and a
    // rejected repeat keeps the cached first PIN.
    if (!FragmentValidator.validate(this, PinRule(context))) {
      return
    }

    // PIN is entered the first time. Validated, cached and now we are waiting for it to enter
    // it again and validate.
    if (TextUtils.isEmpty(state.pin)) {
      // An empty cache means this is the first entry; isEmpty treats null and "" alike.
      state.pin = readPin()
      // The same input field takes the repeat entry, so it is emptied here.
      requireView().findViewById<LinePinField>(R.id.uiPinInitInput).setText("")

      val repeatPrompt = requireView().findViewById<TextView>(R.id.repeat_prompt)
      repeatPrompt.visibility = View.VISIBLE

      requireView().findViewById<LinePinField>(R.id.uiPinInitInput).requestFocus()
    } else if (TextUtils.equals(state.pin, readPin())) {
      // Only a matching repeat reaches the listener. On a mismatch the cached first PIN is kept,
      // so only the repeat entry is retried.
      finishWithPin()
    } else {
      // The two entries differ, so show a warning.
      showWarning(getString(R.string.security_init_not_equal))
    }
  }

  /**
   *  @return the PIN value entered in UI.
   */
  private fun readPin(): String {
    // Null text becomes "", so callers never see null.
    return requireView().findViewById<LinePinField>(R.id.uiPinInitInput).text?.toString() ?: ""
  }

  /**
   * Shows a warning message in UI (if [warning] is not empty) or hides the warning panel otherwise.
   */
  private fun showWarning(warning: String?) {
    if (TextUtils.isEmpty(warning)) {
      requireView().findViewById<TextView>(R.id.warning).visibility = View.GONE
    } else {
      requireView().findViewById<TextView>(R.id.warning).text = warning
      requireView().findViewById<TextView>(R.id.warning).visibility = View.VISIBLE
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putParcelable(STATE_KEY, state)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    themer.applyLightButtonStyle(requireView().findViewById<AppCompatTextView>(R.id.pin_enter_confirm),
        requireView().findViewById<AppCompatTextView>(R.id.pin_enter_cancel))
    themer.tintPinFields(requireView().findViewById<LinePinField>(R.id.uiPinInitInput))
    themer.tintToolbars(requireView().findViewById<Toolbar>(R.id.toolbar))

    requireView().findViewById<Toolbar>(R.id.toolbar).isVisible = showsDialog

    requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(

{ cancel() })

    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_confirm).setOnClickListener(

{ confirm() })

    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_cancel).setOnClickListener(

{ cancel() })

    requireView().findViewById<LinePinField>(R.id.uiPinInitInput).requestFocus()
    // Completing all digits runs the same confirm as the button.
    requireView().findViewById<LinePinField>(R.id.uiPinInitInput).onTextCompleteListener = object : com.poovam.pinedittextfield.PinField.OnTextCompleteListener {
      override fun onTextComplete(enteredText: String): Boolean {
        confirm()
        return false
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    isCancelable = false
    return super.onCreateDialog(savedInstanceState)
  }

  fun setListener(listener: SecurityStrategyResultListener) = apply {
    this.listener = listener
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    if (savedInstanceState != null) {
      // If nothing was saved, the fresh empty State stays, which means the first-entry step.
      savedInstanceState.getParcelable<State>(STATE_KEY)?.let {
        state = it
      }
    }
  }

  /**
   * A wrapper for the new PIN value between the two consecutive attempts to enter the PIN.
   */
  @Parcelize
  class State(var pin: String? = null) : Parcelable

  companion object {

    /**
     * Derived from the class name, e.g. "PinInitFragment_INSTANCE_STATE".
     */
    private val STATE_KEY = "${PinInitFragment::class.java.simpleName}_INSTANCE_STATE"
  }
}
