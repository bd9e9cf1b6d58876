/*
 * Keeps one User copy as the edited form. loadUserData fills it together with the field LiveData,
 * each input handler replaces it with a changed copy, and onSaveClicked stores it once showErrors
 * finds no invalid field. The three companion functions do all the validation. Per-field errors
 * appear while typing only after start(), whereas canSave is recomputed on every change from the
 * beginning. Focus handlers either clear a field's error or ask the screen to scroll to the
 * bottom.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.userdata

import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.validationerror.ValidationError
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * The user's contact and insurance data in the settings. Name, e-mail and phone are needed (e-mail
 * and phone in a valid form); a field is checked when the user leaves it, all of them on saving.
 * Private insurance has no free-of-charge payment.
 */
class UserDataViewModel @Inject constructor(private val userManager: UserManager) : ViewModel() {

    private val name = MutableLiveData<String>()
    private val email = MutableLiveData<String>()
    private val phone = MutableLiveData<String>()
    private val insuranceNumber = MutableLiveData<String>()
    private val insuranceName = MutableLiveData<String>()
    private val freeOfCharge = MutableLiveData<Boolean>()
    private val insuranceType = MutableLiveData<InsuranceType>()
    private val loading = MutableLiveData<Boolean>()
    private val canSave = MutableLiveData<Boolean>()
    private val nameError = MutableLiveData<ValidationError>()
    private val emailError = MutableLiveData<ValidationError>()
    private val phoneError = MutableLiveData<ValidationError>()
    private val scrollToError = LiveEvent<Pair<ValidationError, Int>>()
    private val finishScreen = LiveEvent<Unit>()
    private val scrollToBottom = LiveEvent<Unit>()

    private val disposables = CompositeDisposable()
    /**
     * Input handlers change only this copy. The field LiveData keep the values set by
     * loadUserData.
     */
    private var user = User()
    /**
     * Until this is true, typing updates canSave but sets no field error.
     */
    private var started = false

    fun name(): LiveData<String> = name
    fun email(): LiveData<String> = email
    fun phone(): LiveData<String> = phone
    fun insuranceNumber(): LiveData<String> = insuranceNumber
    fun insuranceName(): LiveData<String> = insuranceName
    fun freeOfCharge(): LiveData<Boolean> = freeOfCharge
    fun insuranceType(): LiveData<InsuranceType> = insuranceType
    fun loading(): LiveData<Boolean> = loading
    fun canSave(): LiveData<Boolean> = canSave
    fun nameError(): LiveData<ValidationError> = nameError
    fun emailError(): LiveData<ValidationError> = emailError
    fun phoneError(): LiveData<ValidationError> = phoneError

    /** The first invalid field and its place in the form (0 name, 1 e-mail, 2 phone). */
    fun scrollToError(): LiveData<Pair<ValidationError, Int>> = scrollToError
    fun finishScreen(): LiveData<Unit> = finishScreen
    fun scrollToBottom(): LiveData<Unit> = scrollToBottom

    fun loadUserData() {
        loading.value = true
        disposables.add(userManager.getUser()
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ stored ->
                user = stored
                name.value = stored.name.orEmpty()
                email.value = stored.email.orEmpty()
                phone.value = stored.phone.orEmpty()
                insuranceNumber.value = stored.insuranceNumber.orEmpty()
                insuranceName.value = stored.insuranceName.orEmpty()
                insuranceType.value = stored.insuranceType
                freeOfCharge.value = stored.freeOfCharge
                // Loaded data that is already complete enables saving right away.
                updateCanSave()
            }, ErrorConsumer("Could not load the user data")))
    }

    /** From now on inputs are checked. */
    fun start() {
        started = true
        updateCanSave()
    }

    fun onNameFocused() {
        // Focusing a field clears its error until the next input or save attempt sets it again.
        nameError.value = ValidationError.Unspecified
    }

    fun onEmailFocused() {
        emailError.value = ValidationError.Unspecified
    }

    fun onPhoneFocused() {
        phoneError.value = ValidationError.Unspecified
    }

    /**
     * These handlers only request a scroll; insurance fields and the switch are never validated.
     */
    fun onInsuranceNameFocused() = scrollToBottom.call()

    fun onInsuranceNumberFocused() = scrollToBottom.call()

    fun onFreeOfChargeToggled() = scrollToBottom.call()

    fun onNameInput(text: String) {
        user = user.copy(name = text)
        if (started) nameError.value = validateName(text)
        updateCanSave()
    }

    fun onEmailInput(text: String) {
        user = user.copy(email = text)
        if (started) emailError.value = validateEmail(text)
        updateCanSave()
    }

    fun onPhoneInput(text: String) {
        user = user.copy(phone = text)
        if (started) phoneError.value = validatePhone(text)
        updateCanSave()
    }

    fun onInsuranceNameInput(text: String) {
        user = user.copy(insuranceName = text)
    }

    fun onInsuranceNumberInput(text: String) {
        user = user.copy(insuranceNumber = text)
    }

    /** A checked switch means public (legal) insurance. */
    fun onInsuranceTypeChanged(isPublic: Boolean) {
        val type = if (isPublic) InsuranceType.LEGAL else InsuranceType.PRIVATE
        // Switching to private clears freeOfCharge, and switching back to public does not restore
        // it. Example: LEGAL with freeOfCharge true, then PRIVATE gives false, then LEGAL still
        // gives false.
        user = user.copy(insuranceType = type, freeOfCharge = isPublic && user.freeOfCharge)
    }

    fun onFreeOfChargeChanged(checked: Boolean) {
        user = user.copy(freeOfCharge = checked)
    }

    fun onSaveClicked() {
        // Validates all three fields whether or not start() ran. Any error stops the save and
        // scrolls to that field.
        if (!showErrors()) return
        loading.value = true
        // finishScreen fires only after a successful save. A failure goes to ErrorConsumer, and
        // the screen stays open.
        disposables.add(userManager.saveUser(user)
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ finishScreen.call() }, ErrorConsumer("Could not save the user data")))
    }

    /** A tap on the disabled save button shows what is missing. */
    fun onOverlayClicked() {
        showErrors()
    }

    /** Shows every field error and scrolls to the first; true when there is none. */
    private fun showErrors(): Boolean {
        // All three fields are checked even when an earlier one fails, so every field shows its
        // own error.
        val errors = listOf(validateName(user.name), validateEmail(user.email), validatePhone(user.phone))
        nameError.value = errors[0]
        emailError.value = errors[1]
        phoneError.value = errors[2]
        // Example: a valid name, an empty e-mail and an invalid phone give first = 1, so the
        // screen scrolls to the e-mail with EmailEmpty. With no errors, first is -1 and the method
        // returns true.
        val first = errors.indexOfFirst { it != ValidationError.Unspecified }
        if (first >= 0) scrollToError.value = Pair(errors[first], first)
        return first < 0
    }

    private fun updateCanSave() {
        // Runs the same checks as showErrors but leaves the error fields untouched, so the button
        // state can change while errors stay hidden.
        canSave.value = validateName(user.name) == ValidationError.Unspecified &&
            validateEmail(user.email) == ValidationError.Unspecified &&
            validatePhone(user.phone) == ValidationError.Unspecified
    }

    /**
     * Stops a pending load or save, so its callbacks no longer write to LiveData.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    companion object {

        /**
         * A name made only of whitespace counts as empty.
         */
        fun validateName(name: String?): ValidationError =
            if (name.isNullOrBlank()) ValidationError.NameEmpty() else ValidationError.Unspecified

        fun validateEmail(email: String?): ValidationError = when {
            // Blankness is checked first, so an empty field reports EmailEmpty and never
            // EmailInvalid. Surrounding spaces are trimmed only for matching and stay in the saved
            // user.
            email.isNullOrBlank() -> ValidationError.EmailEmpty()
            !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() -> ValidationError.EmailInvalid()
            else -> ValidationError.Unspecified
        }

        fun validatePhone(phone: String?): ValidationError = when {
            phone.isNullOrBlank() -> ValidationError.PhoneEmpty()
            // Patterns.PHONE needs at least three characters, starting and ending with a digit,
            // with spaces, dashes or dots allowed in between and an optional plus prefix or
            // bracketed group. Example: "0251 123" passes, while "12" gives PhoneInvalid.
            !Patterns.PHONE.matcher(phone.trim()).matches() -> ValidationError.PhoneInvalid()
            else -> ValidationError.Unspecified
        }
    }
}
