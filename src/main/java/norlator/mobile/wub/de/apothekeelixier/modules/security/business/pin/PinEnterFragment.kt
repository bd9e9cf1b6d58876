/*
 * A PIN entry dialog that shows how many attempts are left and hands the typed PIN to
 * `resultListener`. The attempt count lives in the fragment arguments under "ATTEMPTS_COUNT",
 * written by `newInstance` and read by `actualAttemptsCount`. A PIN reaches `confirm()` either
 * through the confirm button or through the completion listener that `refreshState` installs. The
 * count changes only through `onAttemptsChanged`, which then clears the input and enables it or
 * locks it.
 */
package norlator.mobile.wub.de.apothekeelixier.modules.security.business.pin

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.poovam.pinedittextfield.SquarePinField
import norlator.mobile.wub.de.apothekeelixier.modules.security.business.AbstractSecurityDialogFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments
import mobile.wub.de.SertuernerApothekeEverswinkel.R
import validator.core.android.ui.input.validation.FragmentValidator
import validator.core.android.ui.input.validation.rules.PinRule

class PinEnterFragment : AbstractSecurityDialogFragment() {

  companion object {

    fun newInstance(attemptsLeft: Int): PinEnterFragment {
      return PinEnterFragment().also {
        // This key must match the one `actualAttemptsCount` reads through its `argument` delegate.
        it.withArguments("ATTEMPTS_COUNT" to attemptsLeft)
      }
    }
  }

  private var actualAttemptsCount: Int by argument("ATTEMPTS_COUNT")

  /**
   * Returns number of attempts left to enter the PIN.
   */
  override fun getAttemptsLeft() = actualAttemptsCount

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Hands the attempts label and the reset button to the base class.
    setAttemptsViews(requireView().findViewById<TextView>(R.id.pin_enter_attempts), requireView().findViewById<AppCompatTextView>(R.id.pin_enter_reset))

    themer.applyLightButtonStyle(requireView().findViewById<AppCompatTextView>(R.id.pin_enter_confirm),
        requireView().findViewById<AppCompatTextView>(R.id.pin_enter_cancel),
        requireView().findViewById<AppCompatTextView>(R.id.pin_enter_reset))
    themer.tintPinFields(requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput))

    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_confirm).setOnClickListener(
{ confirm() })

    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_cancel).setOnClickListener(
{ cancelResult() })

    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_reset).setOnClickListener(
{ showResetDialog() })
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Removes the auto-confirm listener that `refreshState` installed, so completing the input no
    // longer calls `confirm()` on this fragment.
    requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).onTextCompleteListener = null
  }

  override fun refreshState() {
    // Filling in every digit submits the PIN the same way a tap on the confirm button does.
    requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).onTextCompleteListener = object : com.poovam.pinedittextfield.PinField.OnTextCompleteListener {
      override fun onTextComplete(enteredText: String): Boolean {
        confirm()
        return false
      }
    }
    updateAttemptsText()
  }

  /**
   * Last attempt counter handling.
   */
  override fun updateAttemptsText() {
    // Any count of zero or below locks the dialog.
    val canEnter = actualAttemptsCount > 0
    requireView().findViewById<AppCompatTextView>(R.id.pin_enter_confirm).setVisible(canEnter)

    // The input is cleared, and enabled only while attempts are left.
    requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).setText("")
    requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).isEnabled = canEnter
    // Focus goes to the input only while it is enabled; otherwise the keyboard is hidden so that
    // no further input is offered.
    if (canEnter) {
      // the updated attempts counter lets the user proceed.
      requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).requestFocus()
    } else {
      // no attempts left: hide the keyboard.
      ViewUtils.hideKeyboard(this)
    }

    super.updateAttemptsText()
  }

  /**
   * Validates the entered PIN and notifies the [resultListener] about the positive result.
   */
  private fun confirm() {
    // Throws `IllegalStateException` before any validation when no listener is attached.
    checkNotNull(resultListener) { "PinResultListener is not set!" }

    // A PIN that fails `PinRule` is never passed to the listener.
    if (!FragmentValidator.validate(this, PinRule(context))) {
      return
    }

    // The attempt count is not changed here; it changes only when `onAttemptsChanged` is called.
    resultListener?.onResult(readPin())
  }

  /**
   *  @return the PIN value entered in UI.
   */
  private fun readPin(): String {
    // A null text from the field becomes an empty string, so callers always get a non-null PIN.
    return requireView().findViewById<SquarePinField>(R.id.uiPinEnterInput).text?.toString() ?: ""
  }

  /**
   * Re-applies the current attempts counter to the UI.
   */
  fun refreshAttemptsText() {
    updateAttemptsText()
  }

  /**
   * Updates the number of attempts to try entering the PIN.
   */
  fun onAttemptsChanged(attempts: Int) {
    // For example, `onAttemptsChanged(0)` hides the confirm button, clears and disables the input
    // and hides the keyboard, while `onAttemptsChanged(2)` clears the input, re-enables it and
    // focuses it.
    actualAttemptsCount = attempts

    updateAttemptsText()

  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? = inflater.inflate(R.layout.dialog_pin_enter, container, false)
}
