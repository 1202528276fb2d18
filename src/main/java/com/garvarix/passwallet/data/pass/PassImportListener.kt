package com.garvarix.passwallet.data.pass

import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.sdk.SdkPass
import f0.PassUpdateProgressListener
import y0.UpdateResultCollector

class PassImportListener(
    private val collector: UpdateResultCollector,
    private val sdkPass: SdkPass,
    private val repository: ImportPassRepository,
) : PassUpdateProgressListener {

    override fun onProgress(progress: Int, total: Int) {
        // do nothing
    }

    override fun onPassUpdated(text: String, aPass: Pass) {
        val pass = SdkPass()
        pass.pass = aPass

        collector.collect(text, pass, sdkPass.typeCode.toString())
        repository.emitter?.onSuccess(sdkPass)
    }

    override fun onUpdateFinished(code: Int) {
        repository.emitter?.onSuccess(sdkPass)
    }
}
