package app.coroutine

import b8.f
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.i1_2
import kotlinx.coroutines.u_2
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.internal.z_2

/**
 * Starts this block with a given [receiver] immediately in the current thread without dispatching.
 * The thread context of [completion] is installed while the block runs until its first suspension.
 */
@PublishedApi
internal fun <R, T> (suspend (R) -> T).startUndispatched(receiver: R, completion: Continuation<T>) {
    // The continuation from f.a, not completion itself, receives the block's value or failure.
    val actualCompletion = f.a(completion)
    val value = try {
        val context = completion.context
        // The context is installed only until the block first suspends or returns. The finally
        // restores it even when the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (failure: Throwable) {
        // A throw before the first suspension completes the coroutine exceptionally and does not
        // propagate to the caller.
        actualCompletion.resumeWithException(failure)
        return
    }

    // If the block suspended, its result arrives later through actualCompletion. Only an immediate
    // value is delivered here.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(value as T)
    }
}

/**
 * Runs [block] with [receiver] undispatched in the current thread and returns its final state, or
 * [COROUTINE_SUSPENDED] if the block suspended or the coroutine has to wait for its children.
 */
@PublishedApi
internal fun <T, R> z_2<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    val undispatchedResult = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // The exception is wrapped in u_2 and passed to c0 like any other result, so it is not
        // thrown from this point.
        u_2(e)
    }
    return when {
        undispatchedResult === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> {
            val state = c0(undispatchedResult)
            when {
                // c0 may answer i1_2.b, which is also reported as suspension.
                state === i1_2.b -> COROUTINE_SUSPENDED
                // A final u_2 state is rethrown through its a field.
                state is u_2 -> throw state.a
                else -> i1_2.h(state)
            }
        }
    }
}
