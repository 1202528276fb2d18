/*
 * Reports update progress during an import. Each detail wraps the updated Pass in a new SdkPass
 * and records it under the original pass's type code. The repository's emitter is then completed
 * with the original SdkPass.
 */
package com.garvarix.passwallet.data.pass

import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.sdk.SdkPass
import app.listener.PassUpdateProgressListener
import app.result.UpdateResultCollector

class PassImportListener(
    private val collector: UpdateResultCollector,
    private val sdkPass: SdkPass,
    private val repository: ImportPassRepository,
) : PassUpdateProgressListener {

    override fun onProgressUpdate(progress: Int, total: Int) {
        // do nothing
    }

    override fun onProgressDetail(text: String, aPass: Pass) {
        val pass = SdkPass()
        pass.pass = aPass

        collector.addResult(text, pass, sdkPass.typeCode.toString())
        // A Single emitter accepts only its first terminal event, so a later onSuccess from
        // onUpdateComplete has no effect.
        repository.emitter?.onSuccess(sdkPass)
    }

    override fun onUpdateComplete(code: Int) {
        repository.emitter?.onSuccess(sdkPass)
    }
}
