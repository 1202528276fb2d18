package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Starts the suspending [block] with [receiver] as a cancellable coroutine, dispatched through the
 * interceptor of [completion], with an optional [onCancellation] handler.
 */
@PublishedApi
internal fun <R, T> startCoroutineCancellable(
    block: suspend R.() -> T,
    receiver: R,
    completion: Continuation<T>,
    onCancellation: ((cause: Throwable) -> Unit)? = null
) =
    runSafely(completion) {
        // The coroutine is created without an interceptor and then wrapped with the one in
        // completion's context, so its first step is dispatched rather than run on the caller's
        // thread. Resuming with Unit starts the body, and onCancellation is handed to that resume.
        block.createCoroutineUnintercepted(receiver, completion).intercepted()
            .resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/**
 * Runs [block]; if it fails, [c] is resumed with the exception and the exception is rethrown.
 */
private inline fun runSafely(c: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        // A failure while starting is delivered to the continuation and also rethrown, so both the
        // coroutine and the caller see it.
        resumeAndRethrow(c, e)
    }
}

@PublishedApi
internal fun resumeAndRethrow(completion: Continuation<*>, e: Throwable) {
    completion.resumeWithException(e)
    throw e
}

/**
 * Resumes this coroutine, created unintercepted, through its interceptor. A failure while starting it is
 * reported to [fatalCompletion].
 */
@PublishedApi
internal fun Continuation<Unit>.startCoroutineCancellable(fatalCompletion: Continuation<*>) =
    runSafely(fatalCompletion) {
        // The Unit resume only starts the body. Its result reaches the completion later.
        intercepted().resumeCancellableWith(Result.success(Unit))
    }
