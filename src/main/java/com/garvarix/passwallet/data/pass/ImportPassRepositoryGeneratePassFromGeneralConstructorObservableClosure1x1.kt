/*
 * Completion callback for pass generation that records any error with the crash reporter and fails
 * the Single emitter. A result without an error does nothing here.
 */
package com.garvarix.passwallet.data.pass

import com.garvarix.passwallet.sdk.SdkPass
import io.reactivex.SingleEmitter
import app.logging.CrashReporter

class ImportPassRepositoryGeneratePassFromGeneralConstructorObservableClosure1x1(
    private val emitter: SingleEmitter<SdkPass>,
) : (Unit?, Throwable?) -> Unit {
    override fun invoke(unit: Unit?, err: Throwable?) {
        if (err != null) {
            CrashReporter.recordException(err)
            emitter.onError(err)
        }
    }
}
