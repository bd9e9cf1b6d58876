/*
 * Binds a reservation form for one cart to ReservationViewModel. In onViewCreated every LiveData
 * the view model exposes is observed and pushed into inputs, switches, error texts and the branch
 * selector. Text watchers, focus and check listeners, picker callbacks and button clicks feed user
 * changes back into the view model. The cart id comes from the arguments written by newInstance
 * and is passed to init, makeReservation and the navigation calls. The success and error dialogs
 * each keep a Disposable that is replaced on each new event and released in onDestroy.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText

import norlator.mobile.wub.de.apothekeelixier.ui.commons.setVisible
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderIssue
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType
import norlator.mobile.wub.de.apothekeelixier.ui.actioninformation.ActionDialogLauncher
import norlator.mobile.wub.de.apothekeelixier.ui.base.BaseFragment
import norlator.mobile.wub.de.apothekeelixier.ui.calendar.CreateCalendarEventScreen
import norlator.mobile.wub.de.apothekeelixier.ui.commons.TextWatcherAdapter
import norlator.mobile.wub.de.apothekeelixier.ui.commons.adjustScroll
import norlator.mobile.wub.de.apothekeelixier.ui.commons.ViewUtils
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.preordernavigation.PreorderNavigation
import norlator.mobile.wub.de.apothekeelixier.ui.validationerror.ValidationError

import norlator.mobile.wub.de.apothekeelixier.commons.argument
import norlator.mobile.wub.de.apothekeelixier.commons.withArguments

import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables

import java.text.DateFormat
import java.util.Date

import javax.inject.Inject
import javax.inject.Named

import kotlinx.android.synthetic.main.fragment_make_reservation.*

import mobile.wub.de.SertuernerApothekeEverswinkel.R

/**
 * Implements both picker listener interfaces so date and time results can arrive here; onDateSet
 * and onTimeSet forward them to the view model unchanged.
 */
class MakeReservationFragment : BaseFragment(R.layout.fragment_make_reservation), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    @Inject @field:Named("hour")
    lateinit var hourFormat: DateFormat

    @Inject @field:Named("date")
    lateinit var dateFormat: DateFormat

    @Inject
    lateinit var animatedActionScreen: ActionDialogLauncher

    @Inject
    lateinit var createCalendarEventScreen: CreateCalendarEventScreen

    @Inject
    lateinit var makeReservationErrorScreen: OrderErrorHandler

    @Inject
    lateinit var pharmacyClosedAtGivenTimeScreen: PharmacyClosedAtGivenTimeScreen

    @Inject
    lateinit var preorderNavigation: PreorderNavigation

    /**
     * Read from the fragment arguments under the key "cartId", the same key newInstance writes, so
     * the two strings must stay identical.
     */
    private val cartId: Long by argument("cartId")

    val cartIdValue: Long
        get() = cartId

    private lateinit var reservationViewModel: ReservationViewModel

    /**
     * Starting from an empty disposable lets the observers and onDestroy call dispose without a
     * null check, since disposing an empty one does nothing.
     */
    private var errorDisposable: Disposable = Disposables.empty()

    private var successDisposable: Disposable = Disposables.empty()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the fragment, but observers use viewLifecycleOwner, so they
        // are dropped with the view and registered again on the next onViewCreated without piling
        // up duplicates.
        reservationViewModel = ViewModelProviders.of(this, viewModelFactory)[ReservationViewModel::class.java].also { viewModel ->
            viewModel.run {
                userName.observe(viewLifecycleOwner, Observer {
                    uiUserNameInput.setText(it)
                })
                userEmail.observe(viewLifecycleOwner, Observer {
                    uiUserEmailInput.setText(it)
                })
                userPhone.observe(viewLifecycleOwner, Observer {
                    uiUserPhoneInput.setText(it)
                })
                insuranceNumber.observe(viewLifecycleOwner, Observer {
                    uiInsuranceNumber.setText(it)
                })
                insuranceName.observe(viewLifecycleOwner, Observer {
                    uiInsuranceName.setText(it)
                })
                freeOfCharge.observe(viewLifecycleOwner, Observer {
                    uiFreeOfChargeSwitch.isChecked = it
                })
                insuranceType.observe(viewLifecycleOwner, Observer {
                    // Any type other than PRIVATE turns the switch on. That fires the listener
                    // from setupInsuranceButtons, which writes the same type back; re-setting an
                    // unchanged checked state does not fire again, so the round trip stops there.
                    uiInsuranceTypeSwitch.isChecked = it != InsuranceType.PRIVATE
                })
                branch.observe(viewLifecycleOwner, Observer {
                    showBranch(it)
                })
                moreThanOneBranch.observe(viewLifecycleOwner, Observer {
                    updateBranchSelection(it)
                })
                // The overlay is shown exactly while the send button is disabled, so taps on the
                // disabled button reach onSendOverlayClick instead of being lost.
                canBeMade.observe(viewLifecycleOwner, Observer {
                    uiMakeReservationSend.isEnabled = it
                    uiMakeReservationSendOverLay.setVisible(!it)
                })
                // The date and hour fields stay disabled from the end of onViewCreated until the
                // first dueDate arrives. Each emission rebuilds all four click listeners, so the
                // pickers open on the latest due date; both pickers start from that same value.
                dueDate.observe(viewLifecycleOwner, Observer {
                    uiMakeReservationDate.run {
                        isEnabled = true
                        setOnClickListener(createDatePickerAction(it))
                    }
                    uiMakeReservationDateDisplay.setOnClickListener(
                        createDatePickerAction(it))
                    uiMakeReservationHour.run {
                        isEnabled = true
                        setOnClickListener(createHourPickerAction(it))
                    }
                    uiMakeReservationHourDisplay.setOnClickListener(
                        createHourPickerAction(it))
                })
                // A new date clears the issue error shown by showDateIssue on both fields, since
                // the earlier choice caused it.
                selectedDate.observe(viewLifecycleOwner, Observer {
                    clearDateHourErrorsInternal()
                    uiMakeReservationDateDisplay.setText(dateFormat.format(it))
                })
                selectedHour.observe(viewLifecycleOwner, Observer {
                    clearDateHourErrorsInternal()
                    uiMakeReservationHourDisplay.setText(hourFormat.format(it))
                })
                loading.observe(viewLifecycleOwner, Observer {
                    uiMakeReservationLoading.setLoadingVisible(it)
                })
                // The previous dialog's subscription is disposed before a new one is stored. The
                // callback chain shows the calendar event screen for this cart, and that screen's
                // own callback restarts the preorder flow.
                success.observe(viewLifecycleOwner, Observer {
                    successDisposable.dispose()
                    successDisposable = animatedActionScreen.showDialogUnlessPhone(R.string.make_reservation_send_success) {
                        createCalendarEventScreen.show(cartIdValue) {
                            preorderNavigation.restart()
                        }
                    }
                })
                preorderIssue.observe(viewLifecycleOwner, Observer {
                    showDateIssue(it)
                })
                // The lambda given to the error handler retries the same reservation for the same
                // cart id.
                error.observe(viewLifecycleOwner, Observer {
                    errorDisposable.dispose()
                    errorDisposable = makeReservationErrorScreen.handleError(it) {
                        reservationViewModel.makeReservation(cartIdValue)
                    }
                })
                pharmacyNote.observe(viewLifecycleOwner, Observer {
                    uiPharmacyNoteInput.setText(it)
                })
                pharmacyNoteEnabled.observe(viewLifecycleOwner, Observer {
                    uiPharmacyNoteInput.isEnabled = it
                })
                nameError.observe(viewLifecycleOwner, Observer {
                    // Only NameEmpty is shown on the name input; any other error value, including
                    // one meant for another field, clears it.
                    uiUserNameInput.error = if (it is ValidationError.NameEmpty) {
                        getString(it.value)
                    } else {
                        null
                    }
                })
                emailError.observe(viewLifecycleOwner, Observer {
                    uiUserEmailInput.error = if (it is ValidationError.EmailEmpty ||
                        it is ValidationError.EmailInvalid) {
                        getString(it.value)
                    } else {
                        null
                    }
                })
                phoneError.observe(viewLifecycleOwner, Observer {
                    uiUserPhoneInput.error = if (it is ValidationError.PhoneEmpty ||
                        it is ValidationError.PhoneInvalid) {
                        getString(it.value)
                    } else {
                        null
                    }
                })
                // Each value is a pair of the error and a scroll amount, unpacked here and handed
                // to showFieldError.
                fieldError.observe(viewLifecycleOwner, Observer { (error, scrollValue) ->
                    showFieldError(error, scrollValue)
                })
            }
        }
        setupTextWatchers()
        // Kept disabled until the dueDate observer enables them and attaches picker listeners.
        uiMakeReservationDate.isEnabled = false
        uiMakeReservationHour.isEnabled = false
        setupInsuranceButtons()
        // The listener is attached before the box is checked on the next line, so if the layout
        // starts it unchecked, checking it writes true into saveUserData.
        uiMakeReservationSaveUserData.setOnCheckedChangeListener { _, isChecked ->
            reservationViewModel.saveUserData.value = isChecked
        }
        uiMakeReservationSaveUserData.isChecked = true
        setupButtons()
        uiPharmacyNoteInput.addAfterTextChangedListener {
            reservationViewModel.updatePharmacyNote(it)
        }
        // Runs after all watchers and listeners are attached, so values the view model loads are
        // shown through the observers above.
        reservationViewModel.init(cartIdValue)
        themer.tintSwitches(uiFreeOfChargeSwitch,
            uiInsuranceTypeSwitch,
            uiMakeReservationSaveUserData)
        themer.tintBackgrounds(uiMakeReservationSend)
        uiInsuranceNumber.setHelpOnClickListener {
            InsuranceNumberHelpFragment().show(childFragmentManager, null)
        }
        setupFocusListeners()
    }

    /**
     * Dialog subscriptions are released when the fragment is destroyed, not when its view is, so a
     * dialog started before a view rebuild keeps running.
     */
    override fun onDestroy() {
        super.onDestroy()
        successDisposable.dispose()
        errorDisposable.dispose()
    }

    private fun clearDateHourErrorsInternal() {
        uiMakeReservationDateDisplay.error = null
        uiMakeReservationHourDisplay.error = null
    }

    private fun hideInsuranceFieldsInternal() {
        uiInsuranceName.setVisible(false)
        uiMakeReservationPaymentsDone.setVisible(false)
        // Unchecking fires the free-of-charge listener from setupFocusListeners, so hiding these
        // fields also sends false to the view model.
        uiFreeOfChargeSwitch.isChecked = false
        uiInsuranceNumber.setVisible(false)
    }

    private fun showInsuranceFieldsInternal() {
        uiInsuranceName.setVisible(true)
        uiMakeReservationPaymentsDone.setVisible(true)
        uiInsuranceNumber.setVisible(true)
    }

    /**
     * Returns null for errors that have no matching input, which makes showFieldError do nothing.
     */
    private fun findErrorFieldView(error: ValidationError): View? {
        return when (error) {
            is ValidationError.NameEmpty -> uiUserNameInput
            is ValidationError.EmailEmpty,
            is ValidationError.EmailInvalid -> uiUserEmailInput
            is ValidationError.PhoneEmpty,
            is ValidationError.PhoneInvalid -> uiUserPhoneInput
            else -> null
        }
    }

    // Focuses the input that failed validation and scrolls it into view
    private fun showFieldError(error: ValidationError, scrollValue: Int) {
        // The scroll target keeps a margin above the input: with the input at y 800 px and a
        // threshold of 48 px, the view scrolls to 752.
        val errorView = findErrorFieldView(error)
        if (errorView != null) {
            uiMakeReservationScrollView.adjustScroll(scrollValue)
            // Focus goes to the edit text inside the input view, found by a shared id, rather than
            // to the wrapper.
            errorView.findViewById<TextInputEditText>(R.id.uiLimitedEditText).requestFocus()
            uiMakeReservationScrollView.scrollTo(0,
                errorView.y.toInt() - resources.getDimensionPixelSize(R.dimen.validate_field_scroll_threshold))
        }
    }

    private fun showBranch(branch: PreorderBranches.PreorderBranch) {
        uiBranchSelectorContainer.setVisible(true)
        uiBranchSelectorName.text = branch.name
    }

    private fun showDateIssue(preorderIssue: PreorderIssue) {
        // The when has no else branch, so it must cover every kind of PreorderIssue; adding a kind
        // means adding a message here.
        val errorStringRes = when (preorderIssue) {
            is PreorderIssue.PharmacyClosed -> R.string.pharmacy_closed_at_selected_date
            is PreorderIssue.PreorderTooSoon -> R.string.preorder_date_too_soon
        }
        val message = getString(errorStringRes)
        // The same message marks both fields, because the issue concerns the chosen date and time
        // together.
        uiMakeReservationDateDisplay.error = message
        uiMakeReservationHourDisplay.error = message
        // Posting delays the scroll to the top until after the error texts have been laid out.
        uiMakeReservationScrollView.post {
            uiMakeReservationScrollView.fullScroll(View.FOCUS_UP)
        }
        uiMakeReservationScrollView.adjustScroll(2)
    }

    /**
     * Returns a closure that captures the due date of the emission that built it. The view model
     * is told of the click before the picker opens, and the fragmentManager!! call throws if the
     * fragment is detached at click time.
     */
    private fun createDatePickerAction(selectedDate: Date): (View) -> Unit {
        return {
            reservationViewModel.onDateFieldClicked()
            DateTimePickers(fragmentManager!!).showDatePicker(selectedDate)
        }
    }

    /**
     * Same as the date action, but opens the time picker and reports the hour field click.
     */
    private fun createHourPickerAction(selectedHour: Date): (View) -> Unit {
        return {
            reservationViewModel.onHourFieldClicked()
            DateTimePickers(fragmentManager!!).showTimePicker(selectedHour)
        }
    }

    private fun setupInsuranceButtons() {
        // Checked means LEGAL and shows the insurance fields; unchecked means PRIVATE and hides
        // them. The scroll to the bottom is posted so it runs after the visibility change has been
        // laid out.
        uiInsuranceTypeSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                showInsuranceFieldsInternal()
            } else {
                hideInsuranceFieldsInternal()
            }
            reservationViewModel.insuranceType.value = if (isChecked) InsuranceType.LEGAL else InsuranceType.PRIVATE
            uiMakeReservationScrollView.post {
                uiMakeReservationScrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    /**
     * Each !! call throws if an input has no inner edit text with this id. Name, phone and email
     * push their final text when focus leaves; note and insurance fields only report that focus
     * arrived.
     */
    private fun setupFocusListeners() {
        uiPharmacyNoteInput.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onNoteFocused()
            }
        }
        uiUserNameInput.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onNameFocused()
            } else {
                reservationViewModel.updateName(uiUserNameInput.text.toString())
            }
        }
        uiUserPhoneInput.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onPhoneFocused()
            } else {
                reservationViewModel.updatePhone(uiUserPhoneInput.text.toString())
            }
        }
        uiUserEmailInput.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onEmailFocused()
            } else {
                reservationViewModel.updateEmail(uiUserEmailInput.text.toString())
            }
        }
        uiInsuranceName.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onInsuranceNameFocused()
            }
        }
        uiInsuranceNumber.findCachedView(R.id.uiLimitedEditText)!!.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                reservationViewModel.onInsuranceNumberFocused()
            }
        }
        // The new value is stored through setFreeOfCharge before onFreeOfChargeToggled is called,
        // so the toggle handler can see it.
        uiFreeOfChargeSwitch.setOnCheckedChangeListener { _, isChecked ->
            reservationViewModel.setFreeOfCharge(isChecked)
            reservationViewModel.onFreeOfChargeToggled()
        }
    }

    private fun setupButtons() {
        uiMakeReservationSend.setOnClickListener {
            // Stale date and hour errors are cleared before sending, so any error shown afterwards
            // comes from this attempt.
            ViewUtils.hideKeyboard(this)
            clearDateHourErrorsInternal()
            reservationViewModel.makeReservation(cartIdValue)
        }
        uiMakeReservationSendOverLay.setOnClickListener {
            reservationViewModel.onSendOverlayClick()
        }
    }

    private fun setupTextWatchers() {
        // Every edit sends the whole current text to the view model, not only the change.
        uiUserNameInput.addTextWatcher(TextWatcherAdapter {
            reservationViewModel.updateName(it.toString())
        })
        uiUserEmailInput.addTextWatcher(TextWatcherAdapter {
            reservationViewModel.updateEmail(it.toString())
        })
        uiUserPhoneInput.addTextWatcher(TextWatcherAdapter {
            reservationViewModel.updatePhone(it.toString())
        })
        uiInsuranceName.addTextWatcher(TextWatcherAdapter {
            reservationViewModel.updateInsuranceName(it.toString())
        })
        uiInsuranceNumber.addTextWatcher(TextWatcherAdapter {
            reservationViewModel.updateInsuranceNumber(it.toString())
        })
    }

    private fun updateBranchSelection(isMoreThanOne: Boolean) {
        // With one branch the container stays clickable but does nothing, and the arrow icon is
        // removed, since 0 means no drawable.
        uiBranchDescription.setText(
            if (isMoreThanOne) {
                R.string.make_reservation_more_branches_description
            } else {
                R.string.make_reservation_one_branch_description
            })
        // The listener is replaced on each emission and captures the flag, so the latest branch
        // count decides whether a tap opens the branch picker.
        uiBranchSelectorContainer.setOnClickListener {
            if (isMoreThanOne) {
                preorderNavigation.pickPreorderBranch(cartIdValue)
            }
        }
        uiBranchSelectorName.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0,
            if (isMoreThanOne) {
                R.drawable.ic_arrow_down
            } else {
                0
            }, 0)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker gives months starting at 0, and they are passed on without change.
        reservationViewModel.onDateChanged(year, month, dayOfMonth)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        reservationViewModel.onTimeChanged(hourOfDay, minute)
    }

    companion object {
        /**
         * Stores the cart id under the key the cartId delegate reads.
         */
        fun newInstance(cartId: Long) = MakeReservationFragment().withArguments("cartId" to cartId)
    }
}
