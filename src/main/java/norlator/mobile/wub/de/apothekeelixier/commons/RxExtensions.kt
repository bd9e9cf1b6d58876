package norlator.mobile.wub.de.apothekeelixier.commons

import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

// Work on the io scheduler, results on the main thread.

fun <T> Single<T>.applySchedulers(): Single<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.applySchedulers(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Flowable<T>.applySchedulers(): Flowable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Maybe<T>.applySchedulers(): Maybe<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun Completable.applySchedulers(): Completable =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

/** Results on the main thread, the work where it is. */
fun <T> Observable<T>.observeMain(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

fun Disposable.addTo(compositeDisposable: CompositeDisposable): Disposable =
    apply { compositeDisposable.add(this) }

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

/** Marks loading as started when the subscription begins (on any thread). */
class LoadingStartAction(private val loading: MutableLiveData<Boolean>) : Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
        loading.postValue(true)
    }
}

/** Marks loading as finished when the stream ends (on any thread). */
class LoadingStopAction(private val loading: MutableLiveData<Boolean>) : Action {
    override fun run() {
        loading.postValue(false)
    }
}
