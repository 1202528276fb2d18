/*
 * Runs Request objects against Api and fetches a new token whenever the request needs one. execute
 * first checks the stored token: if it is empty or expired, it authorizes before sending.
 * Otherwise it sends the request and, on a 401, authorizes and repeats once. The authorizing
 * subject is shared state: while it is true, other callers wait for it to become false and then
 * re-execute, so concurrent requests do not each start their own authorization.
 */
package com.garvarix.passwallet.api

import auth.Jwt
import com.garvarix.passwallet.common.Settings
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import requests.AuthRequest
import requests.Request
import responses.AuthResponse
import retrofit2.Response

class ApiClient(private val api: Api, private val settings: Settings) {
    private val lock = Any()
    // true while an authorization request is in flight
    private val authorizing = BehaviorSubject.createDefault(false)

    private fun authorize(): Single<Response<AuthResponse>> {
        // Clears the token first, so a failed authorization leaves no stale token stored.
        settings.token = ""

        val request = AuthRequest()
        // This is set when authorize is called, not on subscription, so the caller holding the
        // lock has already marked authorization as running before it releases the lock.
        authorizing.onNext(true)

        return execute<AuthResponse>(request)
            .subscribeOn(scheduler())
            .doOnSuccess {
                if (it.isSuccessful) {
                    it.body()?.let {
                        token ->
                        settings.token = token.token
                    }
                }
                // The flag is reset on both the success and error paths, which releases the
                // callers waiting in repeatOnAuthorization.
                authorizing.onNext(false)
            }
            .doOnError { authorizing.onNext(false) }
    }

    /**
     * If authorization fails, the original 401 response is returned unchanged.
     */
    private fun <T> authorizeAndRepeat(request: Request<T>, response: Response<T>): Single<Response<T>> = authorize().flatMap {
        if (it.isSuccessful) execute(request)
        else Single.just(response)
    }

    /**
     * A failed authorization becomes an error Response carrying the auth call's code and body.
     */
    private fun <T> authorizeAndRequest(request: Request<T>): Single<Response<T>> = authorize().flatMap {
        if (it.isSuccessful) execute(request)
        else Single.just(Response.error(it.code(), it.errorBody()))
    }

    fun <T> execute(request: Request<T>): Single<Response<T>> {
        val token = settings.token
        val jwt = Jwt.parse(token)
        // A token that Jwt.parse cannot read counts as expired.
        val expired = jwt?.isExpired() ?: true

        // token missing or expired?
        if (request.isAuthorized() && (token.isEmpty() || expired)) {
            return executeSynchronized(request)
        }

        return request.invoke(api)
                .flatMap {

                    if (request.isAuthorized() && it.code() == 401) {
                        synchronized(lock) {
                            if (authorizing.value!!) repeatOnAuthorization(request) else authorizeAndRepeat(request, it)
                        }

                    } else {
                        Single.just(it)
                    }

                }
                .subscribeOn(scheduler())
    }

    private fun <T> executeSynchronized(request: Request<T>): Single<Response<T>> {
        synchronized(lock) {
            return if (authorizing.value!!) repeatOnAuthorization(request) else authorizeAndRequest(request)
        }
    }

    /**
     * Because BehaviorSubject replays its current value, execute runs at once if authorization has
     * already finished.
     */
    private fun <T> repeatOnAuthorization(request: Request<T>): Single<Response<T>> = authorizing
            .filter { !it }
            .take(1)
            .flatMap {
                execute(request).toObservable()
            }
            .singleOrError()

    private fun scheduler() = Schedulers.io()

}
