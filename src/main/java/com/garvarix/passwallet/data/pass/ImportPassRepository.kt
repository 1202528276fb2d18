/*
 * Builds custom, photo and boarding passes through PassWalletSdk and exposes the results as RxJava
 * Singles. The preview methods build a pass from the editor's colours, images and field map, then
 * render the pass or its barcode to a bitmap without importing anything. The import methods
 * serialize a pass description to JSON with Gson, hand it to the SDK with images and a create
 * type, and complete their Single from the shared importListener. That listener reports to the one
 * emitter field, which each call replaces, so only the latest import receives the result. The
 * loaded pass is also kept in pendingPass.
 */
package com.garvarix.passwallet.data.pass

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import app.layout.PassRenderer
import barcode.BarcodeEncoder
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.pass.model.generate.BoardingPass
import com.garvarix.passwallet.data.pass.model.generate.CustomPass
import com.garvarix.passwallet.data.pass.model.generate.GenericPass
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.ImportResult
import com.garvarix.passwallet.sdk.datatype.PassLoadType
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener
import com.garvarix.passwallet.ui.camera.scan.ScanResult
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.SingleEmitter

class ImportPassRepository(
    private val context: Context,
    private val sdk: PassWalletSdk,
    private val preferences: SharedPreferences
) {
    /**
     * Each create call overwrites this field. Results for an earlier, overlapping import therefore
     * go to the newer subscriber, and the earlier Single never completes.
     */
    var emitter: SingleEmitter<SdkPass>? = null

    private val importListener = object : PassWalletImportListener {
        override fun onPassLoaded(pass: SdkPass, loadType: PassLoadType) {
            // The loaded pass is stored before the emitter is notified, so a subscriber reacting
            // to success already finds it in pendingPass.
            pendingPass = pass
            emitter?.onSuccess(pass)
        }

        override fun onError(result: ImportResult) {
            emitter?.onError(Exception("Import failed: ${result.status}"))
        }

        // Progress is ignored, so subscribers see only success or error.
        override fun onProgress(percentage: Int) {}
    }

    /**
     * Renders the full pass at the screen size from Settings. The Pair also carries the path to
     * the pass JSON.
     */
    fun createPreview(
        encoder: BarcodeEncoder?, logo: Bitmap?, logo2x: Bitmap?, strip: Bitmap?,
        backgroundColor: Int, labelColor: Int, foregroundColor: Int,
        fieldData: Map<String, Map<String, Map<String, String>>>, passFolder: String?
    ): Single<Pair<Bitmap, String?>> = Single.fromCallable {
        val pass = createPass(encoder, logo, logo2x, strip, backgroundColor, labelColor, foregroundColor, fieldData, passFolder)
        val settings = Settings.getInstance()
        val image = PassRenderer().renderPass(pass, settings.screenWidth, settings.screenHeight, false)
        Pair(image.nativeBitmap as Bitmap, pass.passJsonPath)
    }

    fun createBarcodePreview(
        encoder: BarcodeEncoder, logo: Bitmap?, logo2x: Bitmap?, strip: Bitmap?,
        backgroundColor: Int, labelColor: Int, foregroundColor: Int,
        fieldData: Map<String, Map<String, Map<String, String>>>, passFolder: String?
    ): Single<Pair<Bitmap, String?>> = Single.fromCallable {
        val pass = createPass(encoder, logo, logo2x, strip, backgroundColor, labelColor, foregroundColor, fieldData, passFolder)
        val width = Settings.getInstance().screenWidth
        // Renders the barcode alone, one third as high as it is wide. A pass without a barcode
        // fails the Single with IllegalStateException.
        val image = pass.createBarcodeBitmap(width, width / 3, 0xffffff) ?: throw IllegalStateException("No barcode")
        Pair(image.nativeBitmap as Bitmap, pass.passJsonPath)
    }

    /**
     * Always uses create type 0. An icon is required here, while the general method accepts null.
     */
    fun createAndImportPass(
        encoder: BarcodeEncoder?, icon: Bitmap, logo: Bitmap?, logo2x: Bitmap?, strip: Bitmap?, strip2x: Bitmap?,
        front: Bitmap?, back: Bitmap?, backgroundColor: Int, labelColor: Int, foregroundColor: Int,
        passFolder: String?, fieldData: Map<String, Map<String, Map<String, String>>>, previousPass: CustomPass?
    ): Single<SdkPass> = generatePassFromGeneralConstructorObservable(
        encoder, icon, logo, logo2x, strip, strip2x, front, back,
        backgroundColor, labelColor, foregroundColor, passFolder, fieldData, previousPass, 0
    )

    /**
     * The outer Single is completed only by importListener, not by the inner callable. Passing
     * previousPass supplies that pass's serial number and pass type identifier to the new pass
     * description.
     */
    fun generatePassFromGeneralConstructorObservable(
        encoder: BarcodeEncoder?, icon: Bitmap?, logo: Bitmap?, logo2x: Bitmap?, strip: Bitmap?, strip2x: Bitmap?,
        front: Bitmap?, back: Bitmap?, backgroundColor: Int, labelColor: Int, foregroundColor: Int,
        passFolder: String?, fieldData: Map<String, Map<String, Map<String, String>>>, previousPass: CustomPass?,
        createType: Int
    ): Single<SdkPass> = Single.create { emitter ->
        this.emitter = emitter
        Single.fromCallable {
            val json = Gson().toJson(
                CustomPass.fromGeneralConstructor(
                    encoder, backgroundColor, labelColor, foregroundColor, fieldData,
                    previousPass?.serialNumber, previousPass?.passTypeIdentifier, createType
                )
            )
            sdk.exportPass(json, front, back, icon, logo, logo2x, strip, strip2x, passFolder, createType, importListener)
        }.subscribe(ImportPassRepositoryGeneratePassFromGeneralConstructorObservableClosure1x1(emitter)::invoke)
    }

    fun createPhotoObservable(front: Bitmap, back: Bitmap, scan: ScanResult.Success, dominantColor: Int): Single<SdkPass> =
        Single.create { emitter ->
            this.emitter = emitter
            // The scanned value and format become the pass barcode, and the dominant colour is
            // passed into the pass description.
            val json = Gson().toJson(GenericPass.fromBarcode(dominantColor, scan.value, scan.format))
            sdk.createPassWithImages(json, front, back, 2, importListener)
        }

    // A boarding pass read from a scanned BCBP barcode: no images, drawn with the plane logo (create type 1)
    fun createBoardingPassObservable(pass: BoardingPass): Single<SdkPass> =
        Single.create { emitter ->
            this.emitter = emitter
            sdk.createPassWithImages(Gson().toJson(pass), null, null, 1, importListener)
        }

    /**
     * Used only for previews. The SDK gets no front, back, icon or second strip image and uses
     * create type 0. A null result from the SDK is turned into IllegalStateException.
     */
    private fun createPass(
        encoder: BarcodeEncoder?, logo: Bitmap?, logo2x: Bitmap?, strip: Bitmap?,
        backgroundColor: Int, labelColor: Int, foregroundColor: Int,
        fieldData: Map<String, Map<String, Map<String, String>>>, passFolder: String?
    ): Pass {
        val json = Gson().toJson(CustomPass.fromGeneralConstructor(encoder, backgroundColor, labelColor, foregroundColor, fieldData))
        return sdk.createPass(json, null, null, null, logo, logo2x, strip, null, passFolder, 0)
            ?: throw IllegalStateException("No preview pass")
    }

    companion object {
        /**
         * Shared by all instances. It holds the pass most recently reported by any import and is
         * never cleared here.
         */
        var pendingPass: SdkPass? = null
    }
}
