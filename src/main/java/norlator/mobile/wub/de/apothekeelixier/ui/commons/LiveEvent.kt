package norlator.mobile.wub.de.apothekeelixier.ui.commons

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/** A LiveData event: each value set reaches the observers once, not again after a configuration change. */
open class LiveEvent<T> : MutableLiveData<T>() {

    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer<T> { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        })
    }

    override fun setValue(value: T?) {
        pending.set(true)
        super.setValue(value)
    }

    /** Calls [onEvent] with each new value while [owner] is started. */
    fun observeEvent(owner: LifecycleOwner, onEvent: (T) -> Unit) = observe(owner, Observer<T> { onEvent(it) })

    /** An event without a value. */
    fun call() = setValue(null)
}
