package com.garvarix.passwallet.data.pass

import com.garvarix.passwallet.sdk.SdkPass
import k7.t_2
import app.logging.CrashReporter

class ImportPassRepositoryGeneratePassFromGeneralConstructorObservableClosure1x1(
    private val emitter: t_2<SdkPass>,
) : (Unit?, Throwable?) -> Unit {
    override fun invoke(unit: Unit?, err: Throwable?) {
        if (err != null) {
            CrashReporter.recordException(err)
            emitter.onError(err)
        }
    }
}
