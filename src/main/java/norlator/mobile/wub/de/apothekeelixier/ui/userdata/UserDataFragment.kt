/*
 * Shows the user's contact and insurance details in a form, sends every edit to UserDataViewModel
 * and draws that view model's LiveData back into the form. onViewCreated gets the view model,
 * binds the observers, then calls loadUserData and start. onStart attaches the focus listeners,
 * text watchers, buttons and switch listeners. onStop calls clearListeners on the five input
 * layouts, so each start attaches them again. The view model decides field errors, whether saving
 * is enabled and when the screen finishes; the fragment maps errors to fields and scrolls to them.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.userdata

import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.textfield.TextInputEditText
import norlator.mobile.wub.de.apothekeelixier.commons.showIn
import norlator.mobile.wub.de.apothekeelixier.modules.homescreen.domain.DeviceType
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TextWatcherAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.commons.adjustScroll
import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.ui.customview.ExtendedInputLayout
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation.InsuranceNumberHelpFragment
import norlator.mobile.wub.de.apothekeelixier.ui.main.MainActivity
import norlator.mobile.wub.de.apothekeelixier.ui.validationerror.ValidationError
import norlator.mobile.wub.de.apothekeelixier.commons.argument
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_settings_user.*
import mobile.wub.de.SertuernerApothekeEverswinkel.R

class UserDataFragment : BaseFragment(R.layout.fragment_settings_user) {

    companion object {
        private const val EXTRA_FINISH_ON_SAVE = "EXTRA_FINISH_ON_SAVE"
    }

    /**
     * Read from the fragment arguments and false when absent; it decides whether finishScreen
     * closes the screen or shows the saved toast.
     */
    private val finishOnSave: Boolean by argument(EXTRA_FINISH_ON_SAVE, false)

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject
    lateinit var deviceType: DeviceType

    @Inject
    lateinit var animatedActionScreen: ActionDialogLauncher

    /**
     * Starts as an already disposed Disposable, so dispose() in the finishScreen observer and in
     * onDestroy can run before any toast was shown, with no null check.
     */
    private var saveDisposable: Disposable = Disposables.disposed()

    private lateinit var userDataViewModel: UserDataViewModel
    /**
     * Run from onViewCreated, where viewLifecycleOwner exists; tying each observer to it drops the
     * observers when the view is destroyed and lets a recreated view observe again.
     */
    private val viewModelBinder: (UserDataViewModel) -> Unit = { viewModel ->
        viewModel.name().observe(viewLifecycleOwner, Observer { uiUserNameInput.setText(it) })
        viewModel.email().observe(viewLifecycleOwner, Observer { uiUserEmailInput.setText(it) })
        viewModel.phone().observe(viewLifecycleOwner, Observer { uiUserPhoneInput.setText(it) })
        viewModel.insuranceNumber().observe(viewLifecycleOwner, Observer { uiInsuranceNumber.setText(it) })
        viewModel.insuranceName().observe(viewLifecycleOwner, Observer { uiInsuranceName.setText(it) })

        viewModel.freeOfCharge().observe(viewLifecycleOwner, Observer { uiFreeOfChargeSwitch.isChecked = it })
        viewModel.insuranceType().observe(viewLifecycleOwner, Observer { insuranceType ->
            val isPublic = insuranceType != InsuranceType.PRIVATE
            // Any type other than PRIVATE turns the switch on. If insuranceTypeListener is
            // attached, this change also shows or hides the insurance fields and reports the value
            // back to the view model.
            uiInsuranceTypeSwitch.isChecked = isPublic
        })
        viewModel.loading().observe(viewLifecycleOwner,
                Observer { visible -> uiUserDataLoading.setLoadingVisible(visible) })
        viewModel.canSave().observe(viewLifecycleOwner, Observer { canSave ->
            uiUserDataSave.isEnabled = canSave
            // The overlay is shown only while saving is disabled, so a tap on the disabled button
            // goes to onOverlayClicked instead.
            uiUserDataSaveOverLay.setVisible(!canSave)
        })

        viewModel.nameError().observe(viewLifecycleOwner, Observer { error ->
            uiUserNameInput.setError(
                    if (error is ValidationError.NameEmpty) getString(error.value) else null
            )
        })

        viewModel.emailError().observe(viewLifecycleOwner, Observer { error ->
            uiUserEmailInput.setError(
                    if (error is ValidationError.EmailEmpty || error is ValidationError.EmailInvalid)
                        getString(error.value) else null
            )
        })

        viewModel.phoneError().observe(viewLifecycleOwner, Observer { error ->
            uiUserPhoneInput.setError(
                    if (error is ValidationError.PhoneEmpty || error is ValidationError.PhoneInvalid)
                        getString(error.value) else null
            )
        })

        viewModel.scrollToError().observe(viewLifecycleOwner, Observer { (error, position) ->
            showError(error, position)
        })

        viewModel.finishScreen().observe(viewLifecycleOwner, Observer {
            // With finishOnSave the screen closes through the activity's back handling, and only
            // when the activity is a MainActivity; otherwise the user stays here and sees a toast.
            if (finishOnSave) {
                (activity as? MainActivity)?.onBackPressed()
            } else {
                // The previous toast subscription is released before being replaced, so the field
                // only ever holds the latest one.
                saveDisposable.dispose()
                saveDisposable = animatedActionScreen.showSavedToast()
            }
        })
        viewModel.scrollToBottom().observe(viewLifecycleOwner, Observer {
            // Scrolls the form to its last child.
            uiUserDataScrollView.fullScroll(View.FOCUS_DOWN)
        })
    }

    /**
     * A checked switch means public insurance, matching the mapping in the insuranceType observer:
     * the extra fields appear and the view model gets true.
     */
    private val insuranceTypeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        if (isChecked) {
            showInsuranceFields()
        } else {
            hideInsuranceFields()
        }
        userDataViewModel.onInsuranceTypeChanged(isChecked)
    }

    private fun showInsuranceFields() {
        uiInsuranceName.setVisible(true)
        uiUserDataPaymentsDone.setVisible(true)
        uiInsuranceNumber.setVisible(true)
    }

    private fun hideInsuranceFields() {
        uiInsuranceName.setVisible(false)
        uiUserDataPaymentsDone.setVisible(false)
        // Unchecking this switch also fires its own listener when attached, so the view model is
        // told free of charge is off whenever the fields are hidden.
        uiFreeOfChargeSwitch.isChecked = false
        uiInsuranceNumber.setVisible(false)
    }

    /**
     * Errors outside the name, email and phone cases give null, and showError then does nothing.
     */
    private fun findErrorField(error: ValidationError): View? = when (error) {
        is ValidationError.EmailInvalid, is ValidationError.EmailEmpty -> uiUserEmailInput
        is ValidationError.PhoneInvalid, is ValidationError.PhoneEmpty -> uiUserPhoneInput
        is ValidationError.NameEmpty -> uiUserNameInput
        else -> null
    }

    /**
     * Adjusts the scroll for the reported position, focuses the field's inner edit text, then
     * scrolls so the field sits a threshold below the top: a field at y 800 with a 48 px threshold
     * gives scrollTo(0, 752).
     */
    private fun showError(error: ValidationError, position: Int) {
        findErrorField(error)?.let {
            uiUserDataScrollView.adjustScroll(position)
            it.findViewById<TextInputEditText>(R.id.uiLimitedEditText).requestFocus()
            uiUserDataScrollView.scrollTo(0, it.y.toInt() -
                    resources.getDimensionPixelSize(R.dimen.validate_field_scroll_threshold))
        }
    }

    /**
     * Leaving the name, phone or email field sends its full text to the view model; gaining focus
     * only reports the focus. The two insurance fields report focus gain only.
     */
    private fun attachFocusListeners() {
        (uiUserNameInput.findCachedView(R.id.uiLimitedEditText) as TextInputEditText)
                .setOnFocusChangeListener { _, isFocused ->
                    if (isFocused) {
                        userDataViewModel.onNameFocused()
                    } else {
                        userDataViewModel.onNameInput(uiUserNameInput.text.toString())
                    }
                }
        (uiUserPhoneInput.findCachedView(R.id.uiLimitedEditText) as TextInputEditText)
                .setOnFocusChangeListener { _, isFocused ->
                    if (isFocused) {
                        userDataViewModel.onPhoneFocused()
                    } else {
                        userDataViewModel.onPhoneInput(uiUserPhoneInput.text.toString())
                    }
                }
        (uiUserEmailInput.findCachedView(R.id.uiLimitedEditText) as TextInputEditText)
                .setOnFocusChangeListener { _, isFocused ->
                    if (isFocused) {
                        userDataViewModel.onEmailFocused()
                    } else {
                        userDataViewModel.onEmailInput(uiUserEmailInput.text.toString())
                    }
                }
        (uiInsuranceName.findCachedView(R.id.uiLimitedEditText) as TextInputEditText)
                .setOnFocusChangeListener { _, isFocused ->
                    if (isFocused) {
                        userDataViewModel.onInsuranceNameFocused()
                    }
                }
        (uiInsuranceNumber.findCachedView(R.id.uiLimitedEditText) as TextInputEditText)
                .setOnFocusChangeListener { _, isFocused ->
                    if (isFocused) {
                        userDataViewModel.onInsuranceNumberFocused()
                    }
                }

    }

    /**
     * The keyboard is hidden before the save request goes to the view model.
     */
    private fun setupButtons() {
        uiUserDataSave.setOnClickListener {
            ViewUtils.hideKeyboard(this)
            userDataViewModel.onSaveClicked()
        }

        uiUserDataSaveOverLay.setOnClickListener {
            userDataViewModel.onOverlayClicked()
        }
    }

    /**
     * Every text change goes to the view model as well, so the name, email and phone values also
     * arrive again when their field loses focus.
     */
    private fun setupTextWatchers() {

        uiUserNameInput.addTextWatcher(TextWatcherAdapter {
            userDataViewModel.onNameInput(it.toString())
        })

        uiUserEmailInput.addTextWatcher(TextWatcherAdapter {
            userDataViewModel.onEmailInput(it.toString())
        })

        uiUserPhoneInput.addTextWatcher(TextWatcherAdapter {
            userDataViewModel.onPhoneInput(it.toString())
        })

        uiInsuranceName.addTextWatcher(TextWatcherAdapter {
            userDataViewModel.onInsuranceNameInput(it.toString())
        })

        uiInsuranceNumber.addTextWatcher(TextWatcherAdapter {
            userDataViewModel.onInsuranceNumberInput(it.toString())
        })
    }

    /**
     * Runs on every onStart, after onStop has cleared the input layouts' listeners.
     */
    private fun setupListeners() {
        attachFocusListeners()
        setupTextWatchers()
        setupButtons()

        uiInsuranceTypeSwitch.setOnCheckedChangeListener(
                insuranceTypeListener)

        // Each toggle first passes the new state and then sends a separate toggle event, in that
        // order.
        uiFreeOfChargeSwitch.setOnCheckedChangeListener { _, checked ->
            userDataViewModel.onFreeOfChargeChanged(checked)
            userDataViewModel.onFreeOfChargeToggled()
        }

        // The help action opens InsuranceNumberHelpFragment as a child of this fragment.
        uiInsuranceNumber.setHelpOnClickListener(View.OnClickListener {
            InsuranceNumberHelpFragment().showIn(childFragmentManager)
        })
    }

    override fun onStart() {
        super.onStart()
        setupListeners()
    }

    override fun onStop() {
        super.onStop()
        // The same five layouts that setupListeners wires up.
        listOf(uiUserNameInput,
                uiUserPhoneInput,
                uiUserEmailInput,
                uiInsuranceName,
                uiInsuranceNumber).forEach(ExtendedInputLayout::clearListeners)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model is returned when the view is created
        // again.
        userDataViewModel = ViewModelProviders.of(this, viewModelFactory)[UserDataViewModel::class.java]
        viewModelBinder(userDataViewModel)

        // Both switches and the save button take the colours from the themer.
        themer.tintSwitches(*arrayOf(uiFreeOfChargeSwitch, uiInsuranceTypeSwitch))
        themer.tintBackgrounds(uiUserDataSave)
        // The title appears only on tablets.
        uiUserDataTitle.setVisible(deviceType.isTablet())
        // Loading comes before start, so loadUserData is requested before start runs.
        userDataViewModel.loadUserData()
        userDataViewModel.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The toast subscription is released only when the fragment itself is destroyed, not when
        // its view is.
        saveDisposable.dispose()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
