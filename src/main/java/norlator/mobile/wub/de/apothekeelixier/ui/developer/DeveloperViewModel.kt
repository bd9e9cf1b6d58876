/*
 * load sets loading to true, subscribes to RemindersCalendarText and, on a result, publishes a
 * two-row list: a header, then the result itself. doFinally resets loading after success, error or
 * disposal alike. Every subscription goes into disposables, which onCleared clears.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.developer

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.CompositeDisposable
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.RemindersCalendarText
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The developer screen: the text the reminders give the calendar, under a header naming the export. */
class DeveloperViewModel @Inject constructor(private val remindersCalendarText: RemindersCalendarText) : ViewModel() {

    /**
     * Replaced as a whole list on each result, never appended to, so a second load does not add
     * rows twice.
     */
    private val itemsData = MutableLiveData<List<CalendarExportResult>>()
    private val loadingData = MutableLiveData<Boolean>()
    private val disposables = CompositeDisposable()

    val items: LiveData<List<CalendarExportResult>> get() = itemsData
    val loading: LiveData<Boolean> get() = loadingData

    fun load() {
        // Set before subscribing, so observers see the loading state before the result can arrive.
        loadingData.value = true
        disposables.add(remindersCalendarText.start()
            .doFinally { loadingData.value = false }
            .subscribe({ result ->
                val title = (result as? CalendarExportResult.CalendarTextResult)?.title.orEmpty()
                // The header takes its title from the result when the result is a
                // CalendarTextResult; any other result gets a header with no title.
                itemsData.value = listOf(CalendarExportResult.Header(title), result)
            }, ErrorConsumer("Could not build the calendar text of the reminders")))
    }

    override fun onCleared() {
        // Disposes a load that is still running, so its callbacks no longer write to this view
        // model's LiveData once it is gone.
        disposables.clear()
    }
}
