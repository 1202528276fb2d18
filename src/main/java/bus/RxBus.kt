/*
 * A process-wide event bus. post pushes any object into one serialized PublishSubject, and listen
 * filters that stream down to one type. Subscribers get only the events posted after they
 * subscribe.
 */
package bus

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object RxBus {
    val publisher: Subject<Any> = PublishSubject.create<Any>().toSerialized()

    fun post(event: Any) {
        publisher.onNext(event)
    }

    inline fun <reified T : Any> listen(): Observable<T> = publisher.ofType(T::class.java)
}
