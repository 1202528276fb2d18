package rx

import app.logging.CrashReporter
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/** Reports the error of a Single instead of letting it reach the subscriber. */
class SafeSingleTransformer<T> : SingleTransformer<T, T> {
    override fun apply(upstream: Single<T>): SingleSource<T> =
        upstream.onErrorResumeNext { error: Throwable ->
            CrashReporter.exception(error)
            Single.never()
        }
}
