/*
 * Base for item detail screens: each public method starts one Rx use case for an item and reports
 * the outcome through LiveEvent fields the screen observes. Every subscription is added to one
 * CompositeDisposable, and onCleared disposes it, so results arriving after that are no longer
 * delivered. Cart additions and reminder saves that succeed are also reported to the
 * TrackingManager. Only failed cart additions produce a user-facing message; failures in the other
 * two flows are just logged.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.drugs.itemlist.details

import androidx.lifecycle.ViewModel
import norlator.mobile.wub.de.apothekeelixier.commons.IoMainSingle
import norlator.mobile.wub.de.apothekeelixier.commons.applySchedulers
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import norlator.mobile.wub.de.apothekeelixier.commons.plusAssign
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.AddItemToCartUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.drug.domain.local.Item
import norlator.mobile.wub.de.apothekeelixier.modules.preorder.business.PreorderBusinessException
import norlator.mobile.wub.de.apothekeelixier.services.tracking.business.TrackingManager
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.ui.drugs.reminders.schedule.SaveItemAsPendingReminderUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import mobile.wub.de.SertuernerApothekeEverswinkel.R

abstract class ItemDetailsViewModel(
        private val addItemToCartUseCase: AddItemToCartUseCase,
        private val reminderIconVisibleForItemUseCase: IoMainSingle<Boolean, Item>,
        private val saveItemAsPendingReminderUseCase: SaveItemAsPendingReminderUseCase,
        protected val trackingManager: TrackingManager
) : ViewModel() {

    val addToCartEvent = LiveEvent<Unit>()
    val saveReminderEvent = LiveEvent<Unit>()
    val reminderIconVisible = LiveEvent<Boolean>()
    /**
     * Carries a string resource id, not text. It is set only when adding to the cart fails.
     */
    val errorMessageId = LiveEvent<Int>()

    private val disposables = CompositeDisposable()

    /**
     * Disposing here ends every subscription started by the methods below. A call made after this
     * point adds to a container that is already disposed.
     */
    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }

    fun addItemToCart(item: Item) {
        disposables += addItemToCartUseCase.start(item)
                .subscribe(
                        Action {
                            addToCartEvent.call()
                            // Tracking runs after the event is fired, so a tracking failure cannot
                            // stop the screen from being notified.
                            trackingManager.trackItemAddedToCart()
                        },
                        ErrorConsumer("Could not add $item to order") { error ->
                            errorMessageId.setValue(
                                    if (error is PreorderBusinessException) {
                                        R.string.preorder_cannot_add_narcotics
                                    } else {
                                        R.string.preorder_cannot_add_this_item
                                    }
                            )
                        }
                )
    }

    /**
     * Unlike addItemToCart, this chain calls applySchedulers itself before subscribing.
     */
    fun savePendingReminder(item: Item) {
        disposables += saveItemAsPendingReminderUseCase.save(item)
                .applySchedulers()
                .subscribe(
                        Action {
                            saveReminderEvent.call()
                            trackingManager.trackPendingReminderSaved()
                        },
                        Consumer<Throwable> { AppLog.e(this, "", it) }
                )
    }

    /**
     * Each call adds another subscription. Calling it twice for the same item keeps both alive
     * until onCleared, and both write to reminderIconVisible.
     */
    fun observeReminderIcon(item: Item) {
        disposables += reminderIconVisibleForItemUseCase.start(item)
                .subscribe(
                        Consumer<Boolean> { reminderIconVisible.setValue(it) },
                        Consumer<Throwable> { AppLog.e(this, "", it) }
                )
    }
}
