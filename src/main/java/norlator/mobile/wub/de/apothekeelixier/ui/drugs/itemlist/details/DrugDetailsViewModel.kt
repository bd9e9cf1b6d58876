/*
 * refreshDetails shows the given view at once and then the item that the refresher delivers. Every
 * shown view goes through show, which keeps it in details and posts the item, its favourite flag
 * and its reminder icon. Changes to my list and to the note are made on details.item and stored
 * through DrugManager, and then the saved copy is kept. details stays null until refreshDetails,
 * and pharmacy until loadDetails succeeds, so actions called earlier do nothing. The reminder,
 * preorder and refresh events pass on LiveData inherited from ItemDetailsViewModel.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.domain.rating.RatingManager
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AddItemToCartUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.business.DrugManager
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.business.PharmacyManager
import norlator.mobile.wub.de.apothekeelixier.modules.pharmacy.domain.PharmacyDetails
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.DrugItemRefresher
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.items.usecase.ReminderExistenceForItemUseCase
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.ReminderPreferences
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.SaveItemAsPendingReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/**
 * A drug item (of my list or a leaflet): its details, refreshed from the server when stored; adding
 * it to or removing it from my list, reserving it, a reminder for it, its "for whom" and note, and
 * calling or mailing the pharmacy.
 */
class DrugDetailsViewModel @Inject constructor(
    addItemToCartUseCase: AddItemToCartUseCase,
    reminderExistence: ReminderExistenceForItemUseCase,
    saveItemAsPendingReminderUseCase: SaveItemAsPendingReminderUseCase,
    trackingManager: TrackingManager,
    private val drugManager: DrugManager,
    private val drugItemRefresher: DrugItemRefresher,
    private val pharmacyManager: PharmacyManager,
    private val ratingManager: RatingManager,
    private val reminderPreferences: ReminderPreferences
) : ItemDetailsViewModel(addItemToCartUseCase, reminderExistence, saveItemAsPendingReminderUseCase, trackingManager) {

    /**
     * What pharmacyContactEvent asks the screen to do with the pharmacy.
     */
    enum class ContactType { PHONE, EMAIL }

    private val disposables = CompositeDisposable()
    /**
     * The view shown last, kept by show and saveNoteDraft. It is null before refreshDetails, and
     * until then setFavorite and saveNoteDraft return at once.
     */
    private var details: ItemDetailsView? = null
    /**
     * Null until loadDetails succeeds; until then callPharmacy and emailPharmacy post nothing.
     */
    private var pharmacy: PharmacyDetails? = null

    private val alreadyInFavorites = LiveEvent<Item>()
    private val itemDetails = MutableLiveData<ItemDetailsView>()
    private val noteUpdated = LiveEvent<Unit>()
    private val dialog = LiveEvent<RatingManager.DialogResult>()
    private val finishedDialog = LiveEvent<RatingManager.DialogResult>()
    private val addedToFavorites = LiveEvent<Unit>()
    private val removedFromFavorites = LiveEvent<Unit>()
    private val pharmacyContact = LiveEvent<Pair<PharmacyDetails, ContactType>>()
    private val openReminders = LiveEvent<Unit>()
    private val favoriteVisible = MutableLiveData<Boolean?>()
    /**
     * True while the refresher runs, false once it delivers an item or fails.
     */
    private val loading = MutableLiveData<Boolean>()

    fun alreadyInFavoritesEvent(): LiveData<Item> = alreadyInFavorites

    fun itemDetailsEvent(): LiveData<ItemDetailsView> = itemDetails

    fun noteUpdatedEvent(): LiveData<Unit> = noteUpdated

    fun dialogEvent(): LiveData<RatingManager.DialogResult> = dialog

    fun finishedDialogEvent(): LiveData<RatingManager.DialogResult> = finishedDialog

    /** A pending reminder was kept for the item: the reminders screen opens after the legal notice. */
    fun reminderStateEvent(): LiveData<Unit> = saveReminderEvent

    fun addedToFavoritesEvent(): LiveData<Unit> = addedToFavorites

    fun removedFromFavoritesEvent(): LiveData<Unit> = removedFromFavorites

    fun openPreorderEvent(): LiveData<Unit> = addToCartEvent

    fun pharmacyContactEvent(): LiveData<Pair<PharmacyDetails, ContactType>> = pharmacyContact

    /** An item without a reminder offers to add one. */
    fun reminderVisibleEvent(): LiveData<Boolean> = Transformations.map(reminderIconVisible) { !it }

    fun openRemindersEvent(): LiveData<Unit> = openReminders

    fun favoriteVisibleEvent(): LiveData<Boolean?> = favoriteVisible

    /** The item cannot be reserved (a narcotic, or blocked from preorders). */
    fun refreshEvent(): LiveData<Unit> = Transformations.map(errorMessageId) { Unit }

    fun loadingEvent(): LiveData<Boolean> = loading

    /** Loads the pharmacy that the call and mail actions reach. */
    fun loadDetails() {
        // The pharmacy is kept for the call and mail actions; a failure leaves it null.
        disposables.add(pharmacyManager.pharmacy
            .applySchedulers()
            .subscribe({ pharmacy = it }, ErrorConsumer("Could not load the pharmacy")))
    }

    /** Shows the item, first as given, then with its details from the database and the server. */
    fun refreshDetails(view: ItemDetailsView) {
        details = view
        // Shown as given first, so the screen has content while the refresh runs.
        show(view)
        loading.value = true
        disposables.add(drugItemRefresher.start(view.item)
            .subscribe({ item ->
                loading.value = false
                // Each item delivered is shown in the same kind of view as before.
                show(view.with(item))
            }, ErrorConsumer("Could not refresh ${view.item}") { loading.value = false }))
    }

    fun onReturnedFromEdit() {
        // Nothing happens before the first refreshDetails.
        details?.let { refreshDetails(it) }
    }

    fun setFavorite(favorite: Boolean) {
        val view = details ?: return
        val item = view.item
        // Adding an item that is already in my list stores nothing and posts the item instead.
        if (favorite && item.isFavorite) {
            alreadyInFavorites.value = item
            return
        }
        // The flag is set on the shown item itself before it is stored.
        item.setFavorite(favorite)
        disposables.add(drugManager.updateItem(item)
            .applySchedulers()
            .subscribe({ saved ->
                show(view.with(saved))
                if (favorite) {
                    addedToFavorites.value = Unit
                    // The rating prompt is only considered after adding to my list, and only
                    // posted when RatingManager says it is due.
                    if (ratingManager.isPromptDueAfterSave()) dialog.value = RatingManager.DialogResult.PromptState
                } else {
                    removedFromFavorites.value = Unit
                }
            }, ErrorConsumer("Could not change my list for $item")))
    }

    fun callPharmacy() = contact(ContactType.PHONE)

    fun emailPharmacy() = contact(ContactType.EMAIL)

    /** Keeps the "for whom" and note texts of the item. */
    fun saveNoteDraft(draft: String) {
        val view = details ?: return
        // The draft replaces the freetext of the kept item.
        view.item.freetext = draft
        disposables.add(drugManager.updateItem(view.item)
            .applySchedulers()
            .subscribe({ saved ->
                details = view.with(saved)
                noteUpdated.value = Unit
            }, ErrorConsumer("Could not save the note of ${view.item}")))
    }

    fun openReminders() {
        openReminders.value = Unit
    }

    /** The legal notice of reminders was accepted, here or on the reminders screen. */
    fun isReminderLegalInfoAccepted(): Boolean = reminderPreferences.isLegalInfoDisabled

    fun acceptReminderLegalInfo() {
        // Stored, so isReminderLegalInfoAccepted returns true from then on.
        reminderPreferences.isLegalInfoDisabled = true
    }

    private fun show(view: ItemDetailsView) {
        details = view
        itemDetails.value = view
        // The favourite flag follows the shown item.
        favoriteVisible.value = view.item.isFavorite
        // Called for every shown item, including each refreshed copy.
        observeReminderIcon(view.item)
    }

    private fun contact(type: ContactType) {
        pharmacy?.let { pharmacyContact.value = it to type }
    }

    /**
     * Keeps the kind of view: a Leaflet stays a Leaflet, now holding the new item.
     */
    private fun ItemDetailsView.with(item: Item): ItemDetailsView = when (this) {
        is ItemDetailsView.MyDrugs -> ItemDetailsView.MyDrugs(item)
        is ItemDetailsView.Leaflet -> ItemDetailsView.Leaflet(item)
    }

    override fun onCleared() {
        disposables.dispose()
        super.onCleared()
    }
}
