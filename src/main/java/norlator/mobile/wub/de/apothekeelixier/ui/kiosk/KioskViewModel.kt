package norlator.mobile.wub.de.apothekeelixier.ui.kiosk

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetIssueDescriptorsUseCase
import norlator.mobile.wub.de.apothekeelixier.modules.norlator.domain.IssueDescriptor
import norlator.mobile.wub.de.apothekeelixier.ui.commons.LiveEvent
import norlator.mobile.wub.de.apothekeelixier.utils.rx.ErrorConsumer
import javax.inject.Inject

/** The kiosk: loads the issue list and asks to open the newest issue, or reports that it could not. */
class KioskViewModel @Inject constructor(
    private val getIssueDescriptorsUseCase: GetIssueDescriptorsUseCase
) {

    enum class KioskEvent {
        /** The issue list could not be loaded or is empty. */
        ERROR_FETCHING_ELIXIRS
    }

    private val loadingData = MutableLiveData<Boolean>()

    val errorEvent = LiveEvent<KioskEvent>()
    val issueEvent = LiveEvent<IssueDescriptor>()
    val loadingState: LiveData<Boolean> get() = loadingData

    private var loadSubscription = Disposables.disposed()

    fun load() {
        loadSubscription.dispose()
        loadingData.value = true
        loadSubscription = getIssueDescriptorsUseCase.start()
            .firstOrError()
            .doFinally { loadingData.value = false }
            .subscribe(
                { issueEvent.value = it },
                ErrorConsumer("Could not load the issues") { errorEvent.value = KioskEvent.ERROR_FETCHING_ELIXIRS }
            )
    }
}
