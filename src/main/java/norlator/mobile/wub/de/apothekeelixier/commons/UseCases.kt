/*
 * Six interfaces: in five, implementers write the stream method and a default start only adds
 * applySchedulers; the suffix counts the parameters, 0 for none and 2 for two, no suffix for one.
 * UnscheduledCompletable0 declares no start.
 */
package norlator.mobile.wub.de.apothekeelixier.commons

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

// Use cases: an implementation gives the unscheduled stream, callers start it on io with results
// on the main thread.

interface IoMainSingle<R, P> {
    fun unscheduledStream(param: P): Single<R>

    /**
     * unscheduledStream adds no scheduler, so subscribing to it directly runs the work on the
     * subscribing thread unless the stream picks its own.
     */
    fun start(param: P): Single<R> = unscheduledStream(param).applySchedulers()
}

interface IoMainSingle0<R> {
    fun unscheduledStream(): Single<R>

    fun start(): Single<R> = unscheduledStream().applySchedulers()
}

interface IoMainSingle2<R, P1, P2> {
    fun unscheduledStream(param1: P1, param2: P2): Single<R>

    fun start(param1: P1, param2: P2): Single<R> = unscheduledStream(param1, param2).applySchedulers()
}

interface IoMainObservable0<R> {
    fun unscheduledStream(): Observable<R>

    fun start(): Observable<R> = unscheduledStream().applySchedulers()
}

interface IoMainCompletable<P> {
    fun unscheduledStream(param: P): Completable

    fun start(param: P): Completable = unscheduledStream(param).applySchedulers()
}

/**
 * No start is declared, so whoever subscribes chooses the threads.
 */
interface UnscheduledCompletable0 {
    fun unscheduledStream(): Completable
}
