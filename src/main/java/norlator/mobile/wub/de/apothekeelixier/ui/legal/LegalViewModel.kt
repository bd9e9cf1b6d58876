/*
 * Loads one legal text through GetSimpleContentUseCase and publishes its HTML in content. A failed
 * load is only logged, so content keeps whatever it held before.
 */
package norlator.mobile.wub.de.apothekeelixier.ui.legal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import norlator.mobile.wub.de.apothekeelixier.domain.usecases.GetSimpleContentUseCase
import norlator.mobile.wub.de.apothekeelixier.utils.AppLog
import javax.inject.Inject

/** One legal text (imprint or privacy policy) as HTML. */
class LegalViewModel @Inject constructor(private val getSimpleContentUseCase: GetSimpleContentUseCase) : ViewModel() {

    private val html = MutableLiveData<String>()
    private var disposable: Disposable = Disposables.disposed()

    val content: LiveData<String> get() = html

    fun load(key: ContentKeys) {
        // Disposing the earlier load first means only the last requested key can set html. A
        // slower answer for an earlier key is dropped.
        disposable.dispose()
        disposable = getSimpleContentUseCase.start(key)
            .subscribe({ html.value = it }, { AppLog.e(null, "Could not load $key", it) })
    }

    override fun onCleared() {
        disposable.dispose()
    }
}
