/*
 * Holds the state of the reservation form for one cart. init seeds the pickup time and loads the
 * stored user and the pharmacy's branches. The update and focus methods keep an edited copy of the
 * user and the field errors current. onDateChanged and onTimeChanged edit one Calendar, which
 * checkDue tests against the lead time and the opening hours. makeReservation runs the same
 * checks, then sends the reservation, closes the cart and saves the user if wanted, in that order.
 * The private user, note, due and pharmacy fields are what sending reads; most LiveData fields are
 * outputs for the view.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.makereservation

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.CurrentPharmacyUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.OpeningHours
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PreorderBranches
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderIssue
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderManager
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Cart
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.domain.Reservation
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.endpoints.PreorderService
import norlator.mobile.wub.de.apothekeelixier.modules.user.business.UserManager
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.InsuranceType
import norlator.mobile.wub.de.apothekeelixier.modules.user.domain.User
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.extractors.ItemTitleProvider
import norlator.mobile.wub.de.apothekeelixier.ui.userdata.UserDataViewModel
import norlator.mobile.wub.de.apothekeelixier.ui.validationerror.ValidationError
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * The reservation form of one cart: the user's data (prefilled from the settings and saved back
 * when wanted), insurance, a note, the pickup time (at least [MIN_LEAD_HOURS] hours ahead, while
 * the pharmacy is open) and the branch. Sending closes the cart.
 */
class ReservationViewModel @Inject constructor(
    private val userManager: UserManager,
    private val preorderManager: PreorderManager,
    private val preorderService: PreorderService,
    private val currentPharmacyUseCase: CurrentPharmacyUseCase,
    private val titleProvider: ItemTitleProvider
) : ViewModel() {

    /**
     * These are filled once from the stored user in init. Later edits go into the private user
     * copy, not back into these.
     */
    val userName = MutableLiveData<String>()
    val userEmail = MutableLiveData<String>()
    val userPhone = MutableLiveData<String>()
    val insuranceNumber = MutableLiveData<String>()
    val insuranceName = MutableLiveData<String>()
    val freeOfCharge = MutableLiveData<Boolean>()
    val insuranceType = MutableLiveData<InsuranceType>()
    val branch = MutableLiveData<PreorderBranches.PreorderBranch>()
    val moreThanOneBranch = MutableLiveData<Boolean>()
    /**
     * Starts false, so sending stays disabled until the loaded or typed name, e-mail and phone all
     * validate.
     */
    val canBeMade = MutableLiveData<Boolean>().apply { value = false }
    /**
     * The suggested pickup time from init. Unlike selectedDate and selectedHour, it does not
     * follow later picker changes.
     */
    val dueDate = MutableLiveData<Date>()
    val selectedDate = MutableLiveData<Date>()
    val selectedHour = MutableLiveData<Date>()
    val loading = MutableLiveData<Boolean>()
    /**
     * Posted only after the reservation was sent, the cart closed and, if wanted, the user saved.
     */
    val success = LiveEvent<Unit>()
    val preorderIssue = LiveEvent<PreorderIssue>()
    val error = LiveEvent<Throwable>()
    val pharmacyNote = MutableLiveData<String>()
    val pharmacyNoteEnabled = MutableLiveData<Boolean>().apply { value = true }
    /**
     * ValidationError.Unspecified means the field has no error. The focus handlers reset a field
     * to it while the user edits that field.
     */
    val nameError = MutableLiveData<ValidationError>()
    val emailError = MutableLiveData<ValidationError>()
    val phoneError = MutableLiveData<ValidationError>()

    /** The first invalid field and its place in the form (0 name, 1 e-mail, 2 phone). */
    val fieldError = LiveEvent<Pair<ValidationError, Int>>()

    /** Whether the entered data is stored in the settings when the reservation is sent. */
    val saveUserData = MutableLiveData<Boolean>().apply { value = true }

    /**
     * Holds the subscriptions of init and makeReservation. They are disposed in onCleared, so no
     * callback writes to LiveData after the view model is gone.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set only when init's pharmacy load succeeds. Until then checkDue cannot test the opening
     * hours, and any time far enough ahead passes.
     */
    private var pharmacy: PharmacyDetails? = null
    /**
     * The edited copy of the contact data. The update methods replace it, and only makeReservation
     * writes it back to the settings, and only when saveUserData is true.
     */
    private var user = User()
    /**
     * A blank note is sent as no note at all.
     */
    private var note = ""
    /**
     * The one pickup time that the pickers edit in place. init must set it before any picker
     * changes it.
     */
    private var due: Calendar = Calendar.getInstance()

    /**
     * Must run before the form is used, because it sets the due time that the pickers and checks
     * read. The two loads run independently, and a failure of one goes to its own ErrorConsumer
     * without touching the fields of the other.
     */
    fun init(cartId: Long) {
        due = suggestedDue()
        dueDate.value = due.time
        selectedDate.value = due.time
        selectedHour.value = due.time
        disposables.add(userManager.getUser()
            .applySchedulers()
            .subscribe({ stored ->
                user = stored
                // Null fields become empty strings, so the text fields never receive null.
                userName.value = stored.name.orEmpty()
                userEmail.value = stored.email.orEmpty()
                userPhone.value = stored.phone.orEmpty()
                insuranceNumber.value = stored.insuranceNumber.orEmpty()
                insuranceName.value = stored.insuranceName.orEmpty()
                insuranceType.value = stored.insuranceType
                freeOfCharge.value = stored.freeOfCharge
                // Recomputed here because the stored user may already be complete, which allows
                // sending without any edit.
                updateCanBeMade()
            }, ErrorConsumer("Could not load the user data")))
        // The pharmacy is loaded first because the branches are looked up by its customer number.
        // The cart's own branch is preselected, otherwise the first branch: with branches [7, 9],
        // cart branch 9 gives 9 and cart branch 4 gives 7.
        disposables.add(currentPharmacyUseCase.execute()
            .flatMap { details ->
                pharmacy = details
                // A failed branch request becomes an empty PreorderBranches, so only a failing
                // cart load stops this stream. With no branches, no branch is set and
                // moreThanOneBranch is false.
                Single.zip(
                    preorderService.getBranches(details.customerNumber).onErrorReturnItem(PreorderBranches()),
                    preorderManager.cartById(cartId),
                    io.reactivex.functions.BiFunction { branches: PreorderBranches, cart: Cart -> branches to cart }
                )
            }
            .applySchedulers()
            .subscribe({ (branches, cart) ->
                moreThanOneBranch.value = branches.branches.size > 1
                (branches.branches.firstOrNull { it.id == cart.branchId } ?: branches.branches.firstOrNull())
                    ?.let { branch.value = it }
            }, ErrorConsumer("Could not load the pharmacy of the reservation")))
    }

    /**
     * Each edit replaces the user copy, then validates only its own field, then recomputes
     * canBeMade from all three required fields.
     */
    fun updateName(text: String) = update(user.copy(name = text)) { nameError.value = UserDataViewModel.validateName(text) }

    fun updateEmail(text: String) = update(user.copy(email = text)) { emailError.value = UserDataViewModel.validateEmail(text) }

    fun updatePhone(text: String) = update(user.copy(phone = text)) { phoneError.value = UserDataViewModel.validatePhone(text) }

    /**
     * The insurance fields are not validated. Going through update only keeps canBeMade current.
     */
    fun updateInsuranceName(text: String) = update(user.copy(insuranceName = text)) {}

    fun updateInsuranceNumber(text: String) = update(user.copy(insuranceNumber = text)) {}

    /**
     * The note affects no validity, so it skips update.
     */
    fun updatePharmacyNote(text: CharSequence) {
        note = text.toString()
    }

    fun setFreeOfCharge(checked: Boolean) = update(user.copy(freeOfCharge = checked)) {}

    /**
     * Clearing the error on focus hides the message while typing. The next name edit or a send
     * attempt shows it again.
     */
    fun onNameFocused() {
        nameError.value = ValidationError.Unspecified
    }

    fun onEmailFocused() {
        emailError.value = ValidationError.Unspecified
    }

    fun onPhoneFocused() {
        phoneError.value = ValidationError.Unspecified
    }

    fun onNoteFocused() {}

    fun onInsuranceNameFocused() {}

    fun onInsuranceNumberFocused() {}

    fun onFreeOfChargeToggled() {}

    fun onDateFieldClicked() {}

    fun onHourFieldClicked() {}

    /** [month] counts from 0, as in the date picker. */
    fun onDateChanged(year: Int, month: Int, dayOfMonth: Int) {
        // Calendar.set leaves the hour and minute alone, so changing the day keeps the chosen time
        // of day.
        due.set(year, month, dayOfMonth)
        selectedDate.value = due.time
        // The issue is reported at once, but the change is not undone. The invalid time stays in
        // due until makeReservation rejects it.
        checkDue()
    }

    fun onTimeChanged(hourOfDay: Int, minute: Int) {
        // Only hour and minute change. Seconds and milliseconds stay at the zero that suggestedDue
        // set.
        due.set(Calendar.HOUR_OF_DAY, hourOfDay)
        due.set(Calendar.MINUTE, minute)
        selectedHour.value = due.time
        checkDue()
    }

    /** A tap on the disabled send button shows what is missing. */
    fun onSendOverlayClick() {
        // Both checks run whatever the other returns, so field errors and a pickup-time issue are
        // shown together.
        showErrors()
        checkDue()
    }

    fun makeReservation(cartId: Long) {
        // Because of short-circuiting, checkDue runs only when all three fields are valid.
        if (!showErrors() || !checkDue()) return
        // The insurance type picked in the form wins over the stored one. A null selection keeps
        // the stored value.
        val contact = user.copy(insuranceType = insuranceType.value ?: user.insuranceType)
        // Copied before the async chain, so a picker change during sending does not alter what is
        // sent or what the cart is closed with.
        val dueTime = due.time
        loading.value = true
        // the pharmacy's details, also when the form is sent before they were loaded
        disposables.add(currentPharmacyUseCase.execute()
            .flatMapCompletable { details ->
                preorderManager.cartById(cartId).flatMapCompletable { cart ->
                    preorderService.sendReservation(details.customerNumber, reservationOf(cart, contact, dueTime))
                }
            }
            .andThen(preorderManager.closeCart(cartId, dueTime))
            .andThen(if (saveUserData.value == true) userManager.saveUser(contact) else io.reactivex.Completable.complete())
            .applySchedulers()
            .doFinally { loading.value = false }
            .subscribe({ success.call() }, ErrorConsumer("Could not send the reservation of cart $cartId") {
                // Any failing step (sending, closing the cart or saving the user) ends the chain
                // here, and the later steps do not run. A failed send therefore leaves the cart
                // open. doFinally resets loading in both outcomes.
                error.value = it
            }))
    }

    /**
     * Contact fields are trimmed. Insurance name and number are sent only for a non-private
     * insurance, and a null type counts as non-private. Free of charge is true only when the
     * insurance is non-private and the box is ticked.
     */
    private fun reservationOf(cart: Cart, contact: User, dueTime: Date): Reservation {
        val isPublic = contact.insuranceType != InsuranceType.PRIVATE
        return Reservation(
            name = contact.name.orEmpty().trim(),
            email = contact.email.orEmpty().trim(),
            phone = contact.phone.orEmpty().trim(),
            insuranceType = contact.insuranceType,
            insuranceName = contact.insuranceName.takeIf { isPublic },
            insuranceNumber = contact.insuranceNumber.takeIf { isPublic },
            freeOfCharge = isPublic && contact.freeOfCharge,
            note = note.takeIf { it.isNotBlank() },
            orderDue = dueTime.time,
            branchId = branch.value?.id,
            orders = cart.orderList.orEmpty().map { order ->
                val item = order.orderItem ?: Item.NULL_ITEM
                // An order without an item uses Item.NULL_ITEM, so the title provider still
                // receives an item. The offer's title wins over the item's title, and a missing
                // substitute flag is sent as false.
                Reservation.ReservedOrder(
                    pzn = item.drug?.pzn,
                    title = order.offer?.title ?: titleProvider.getItemTitle(item),
                    amount = order.amount,
                    allowSubstitute = order.allowSubstitute ?: false
                )
            }
        )
    }

    /**
     * Order matters: the user is replaced before validate and updateCanBeMade read it.
     */
    private fun update(changed: User, validate: () -> Unit) {
        user = changed
        validate()
        updateCanBeMade()
    }

    private fun updateCanBeMade() {
        // Reads the private user copy, not the LiveData, so it reflects the latest edit.
        canBeMade.value = UserDataViewModel.validateName(user.name) == ValidationError.Unspecified &&
            UserDataViewModel.validateEmail(user.email) == ValidationError.Unspecified &&
            UserDataViewModel.validatePhone(user.phone) == ValidationError.Unspecified
    }

    /** Shows every field error and reports the first; true when there is none. */
    private fun showErrors(): Boolean {
        // Validates all three fields, not just the first bad one, so every error shows at once.
        // For example, a valid name with a bad e-mail and a bad phone gives fieldError (e-mail
        // error, 1).
        val errors = listOf(
            UserDataViewModel.validateName(user.name),
            UserDataViewModel.validateEmail(user.email),
            UserDataViewModel.validatePhone(user.phone)
        )
        nameError.value = errors[0]
        emailError.value = errors[1]
        phoneError.value = errors[2]
        val first = errors.indexOfFirst { it != ValidationError.Unspecified }
        if (first >= 0) fieldError.value = Pair(errors[first], first)
        return first < 0
    }

    /** Reports a pickup time that is too soon or outside the opening hours; true when it can be used. */
    private fun checkDue(): Boolean {
        // The lead check comes first, so a time that is both too soon and outside the opening
        // hours is reported as too soon. With MIN_LEAD_HOURS 2 and the clock at 10:30, 12:29 is
        // too soon and 12:30 passes.
        val issue = when {
            due.timeInMillis < System.currentTimeMillis() + TimeUnit.HOURS.toMillis(MIN_LEAD_HOURS) ->
                PreorderIssue.PreorderTooSoon
            // A missing pharmacy or missing opening hours yields null, which is not false, so the
            // time counts as open.
            pharmacy?.openingHours?.let { isOpen(it, due) } == false -> PreorderIssue.PharmacyClosed
            else -> null
        }
        // Only a found issue is posted, so a valid time does not clear an earlier issue.
        issue?.let { preorderIssue.value = it }
        return issue == null
    }

    /** Days count from 0 for Monday; times are "HHmm". */
    private fun isOpen(hours: OpeningHours, time: Calendar): Boolean {
        // Calendar numbers Sunday 1 through Saturday 7. Adding 5 and taking the remainder by 7
        // maps Monday (2) to 0 and Sunday (1) to 6.
        val day = (time.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Packs hour and minute into HHmm form for comparison with the slot strings, so 14:05
        // becomes 1405.
        val minutes = time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE)
        return hours.openingHoursDuringWeek.filter { it.day == day }.flatMap { it.slots }.any { slot ->
            val open = slot.open.filter(Char::isDigit).toIntOrNull() ?: return@any false
            val close = slot.close.filter(Char::isDigit).toIntOrNull() ?: return@any false
            // Opening is inclusive and closing exclusive: in slot 0800 to 1230, 12:29 is open and
            // 12:30 is not. One matching slot of the day is enough.
            minutes in open until close
        }
    }

    /**
     * Adds MIN_LEAD_HOURS + 1 hours and then cuts back to the full hour, so the suggestion is
     * still at least the lead time ahead. At 10:45 it gives 13:00.
     */
    private fun suggestedDue(): Calendar = Calendar.getInstance().apply {
        add(Calendar.HOUR_OF_DAY, MIN_LEAD_HOURS.toInt() + 1)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    /**
     * Disposes the loads and the send, so none of them delivers to this view model after it is
     * cleared.
     */
    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }

    companion object {
        /** The least time, in hours, the pharmacy gets to prepare a reservation. */
        const val MIN_LEAD_HOURS = 2L
    }
}
