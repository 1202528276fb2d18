/*
 * Takes photos of a card's front and back through a camera preview and turns them into a pass,
 * together with the scan result and an extracted colour. onViewCreated reads the scan result,
 * checks the camera hardware and permission, and builds the CameraSource. onResume starts the
 * preview, while onPause and onDestroyView stop and release it. A four-value State decides what
 * the take and reset buttons do. Each photo is rotated, cropped to the card frame and shown before
 * the state moves on.
 */
package com.garvarix.passwallet.ui.camera.create

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import camera.CameraSource
import app.color.DominantColor
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.CameraSourcePreview
import com.garvarix.passwallet.ui.camera.scan.ScanResult
import com.garvarix.passwallet.ui.list.recycler.ListState
import com.garvarix.passwallet.utils.ExifUtils
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.checkPermissions
import com.garvarix.passwallet.utils.screenHeight
import com.garvarix.passwallet.utils.screenWidth
import com.garvarix.passwallet.utils.onClick
import com.garvarix.passwallet.utils.isVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import bus.RxBus
import kotterknife.bindView
import logging.Logger
import app.canvas.BackgroundTask
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class CreatePassFragment : Fragment() {

    /**
     * Take taps move WAIT_FRONT → FROM_TAKEN → WAIT_BACK → BACK_TAKEN. Reset moves back only from
     * FROM_TAKEN or BACK_TAKEN, to the waiting state of the same side.
     */
    enum class State {
        WAIT_FRONT,
        FROM_TAKEN,
        WAIT_BACK,
        BACK_TAKEN,
    }

    private val preview: CameraSourcePreview by bindView(R.id.create_preview)
    private val previewImageView: ImageView by bindView(R.id.create_preview_image)
    private val descriptionTextView: TextView by bindView(R.id.create_description)
    private val takeButton: ImageButton by bindView(R.id.create_take_photo)
    private val resetButton: ImageButton by bindView(R.id.create_reset_button)

    private var scanResult: ScanResult.Success? = null
    private var camera: CameraSource? = null

    private var frontBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null

    private var pendingTask: Disposable? = null
    /**
     * Stays -1 until colour extraction of the front photo delivers a value; generatePass passes
     * whatever it holds at that moment.
     */
    private var dominantColor: Int = -1

    private var state: State = State.WAIT_FRONT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_pass, container, false)
    }

    override fun onDestroyView() {
        preview.release()

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()

        preview.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Request code 1 matches the one checkPermissions uses. Any result that is not fully
        // granted finishes the activity. The help flag is set to true only when no rationale is to
        // be shown and the flag was false before.
        if (requestCode == 1) {
            val isDenied = Settings.getInstance().isCameraPermissionHelp
            if (allGranted(grantResults)) {
                startCamera()
            } else if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) || isDenied) {
            } else {
                Settings.getInstance().isCameraPermissionHelp = true
            }
            if (!allGranted(grantResults)) activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()

        startCameraPreview()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A host other than CreatePassActivity finishes the activity. A missing scan result also
        // finishes it and returns before the camera is touched.
        when (val activity = activity) {
            is CreatePassActivity -> {
                scanResult = activity.getScanResult()
                if (scanResult == null) {
                    Logger.warn("CPF", "scanResult is empty. Finishing the activity")
                    activity.finish()
                    return
                }
            }
            else -> activity?.finish()
        }

        checkCameraHardware()
        checkCameraPermissions()
        initListeners()
    }

    private fun checkCameraHardware() {
        if (activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            activity?.finish()
        }
    }
    private fun checkCameraPermissions() {
        // The lambda clears the help flag and builds the camera.
        checkPermissions(arrayOf(Manifest.permission.CAMERA), 1) {
            Settings.getInstance().isCameraPermissionHelp = false
            startCamera()
        }
    }
    private fun startCamera() {
        val c = activity ?: return
        // Only builds the CameraSource, asking for a preview the size of the screen; the preview
        // itself starts in onResume.
        camera = CameraSource.Builder(c, null)
                .setRequestedPreviewSize(c.screenWidth(), c.screenHeight())
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()
    }

    @SuppressLint("MissingPermission")
    private fun startCameraPreview() {
        val camera = camera ?: return

        // If starting fails, the camera is released and dropped, so onResume and takePhoto return
        // early until startCamera runs again.
        try {
            preview.start(camera)
        } catch (e: Exception) {
            e.printStackTrace()
            camera.release()
            this.camera = null
        }
    }

    private fun initListeners() {
        takeButton.onClick {
            onTakeClicked()
        }
        resetButton.onClick {
            onResetClicked()
        }
    }
    private fun showPreview(bitmap: Bitmap) {
        Glide.with(previewImageView)
                .load(bitmap)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(previewImageView)
    }

    /**
     * Rotates by the given angle and then crops to the card area. The rotated intermediate is
     * recycled only when the crop returned a different object, because Bitmap.createBitmap may
     * return its input.
     */
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(angle) }
        val finalBitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        val resultBitmap = cropToCard(finalBitmap)

        if (resultBitmap !== finalBitmap) {
            finalBitmap.recycle()
        }

        return resultBitmap
    }
    // Cuts the card-shaped area (height = 0.63084114 of width) seen inside the preview frame
    private fun cropToCard(source: Bitmap): Bitmap {
        val w = source.width.toFloat()
        val h = source.height.toFloat()
        // The delta's width and height, plus 25 dp and 115 dp, give the side and top margins in
        // view pixels. These margins are scaled to bitmap pixels by the ratio of bitmap size to
        // view size.
        val previewCrop = preview.delta
        val dw = previewCrop.width.toFloat() + requireContext().dpToPx(25)
        val dh = previewCrop.height.toFloat() + requireContext().dpToPx(115)
        // Example: with a preview width of 1080, dw of 50 and a bitmap width of 2160, left = 100.
        // That gives cropWidth = 1960 and a crop height of (1960 × 0.63084114).toInt() = 1236.
        val left = dw / preview.width * w
        val top = dh / preview.height * h
        val cropWidth = (w - 2 * left).toInt()
        // The same margin is cut from both sides, but vertically only from the top; the crop
        // height comes from the width, not from h.
        return Bitmap.createBitmap(source, left.toInt(), top.toInt(), cropWidth, (cropWidth * 0.63084114f).toInt())
    }

    private fun onTakeClicked() {
        when (state) {
            State.WAIT_FRONT -> takeFrontSide()
            State.FROM_TAKEN -> showBackSideCapture()
            State.WAIT_BACK -> takeBackSide()
            State.BACK_TAKEN -> generatePass()
        }
    }
    private fun onResetClicked() {
        // Reset does nothing in the two waiting states, where the reset button is hidden.
        when (state) {
            State.FROM_TAKEN -> resetFrontSide()
            State.BACK_TAKEN -> resetBackSide()
            else -> Unit
        }
    }

    private fun takeFrontSide() {
        if (state != State.WAIT_FRONT) return
        takePhoto {
            frontBitmap = it
            showPreview(it)
            resetButton.isVisible = true
            takeButton.setImageResource(R.drawable.ic_next)
            state = State.FROM_TAKEN

            extractDominantColor(it)
        }
    }
    private fun takeBackSide() {
        if (state != State.WAIT_BACK) return
        takePhoto {
            backBitmap = it
            showPreview(it)
            resetButton.isVisible = true
            takeButton.setImageResource(R.drawable.ic_done)
            state = State.BACK_TAKEN
        }
    }
    @SuppressLint("CheckResult")
    private fun takePhoto(callback: (Bitmap) -> Unit) {
        // Without a camera (not yet built, or dropped after a failed start) the tap has no effect
        // and the state stays as it is.
        val cam = camera ?: return
        cam.takePicture({}, { pictureData ->
            val sourceBitmap = run {
                val rotation = ExifUtils.getRotationDegrees(pictureData)
                val sourceBitmap = BitmapFactory.decodeByteArray(pictureData, 0, pictureData.size)
                // Only EXIF rotations of 90, 180 and 270 are applied; any other value, including
                // 0, keeps the orientation as decoded.
                val angleAsFloat = when (rotation) {
                    90 -> 90f
                    180 -> 180f
                    270 -> 270f
                    else -> 0f
                }

                val bitmap = rotateBitmap(sourceBitmap, angleAsFloat)

                if (sourceBitmap !== bitmap) {
                    sourceBitmap.recycle()
                }
                bitmap
            }

            // The callback changes views and state. It is invoked through
            // BackgroundTask.postToHandler rather than directly inside the picture callback.
            BackgroundTask.postToHandler {
                callback(sourceBitmap)
            }
        })
    }
    @SuppressLint("CheckResult")
    private fun extractDominantColor(image: Bitmap) {
        // The colour is computed on the io scheduler and written to dominantColor from there; an
        // error is only printed and leaves the previous value.
        Single.fromCallable {
            DominantColor.dominantColor(image)
        }.subscribeOn(Schedulers.io())
                .subscribe { result, error ->
                    error?.printStackTrace()
                    result?.let {
                        dominantColor = it
                    }
                }
    }
    private fun showBackSideCapture() {
        // The front bitmap is kept, and hiding the reset button means the front can no longer be
        // retaken from here.
        state = State.WAIT_BACK

        resetButton.isVisible = false
        previewImageView.setImageBitmap(null)
        takeButton.setImageResource(R.drawable.ic_take)
        descriptionTextView.setText(R.string.take_photo_back_side)
    }
    private fun resetFrontSide() {
        state = State.WAIT_FRONT

        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.isVisible = false
        previewImageView.setImageBitmap(null)
        frontBitmap?.recycle()
        frontBitmap = null
    }
    private fun resetBackSide() {
        state = State.WAIT_BACK

        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.isVisible = false
        previewImageView.setImageBitmap(null)
        backBitmap?.recycle()
        backBitmap = null
    }
    private fun generatePass() {
        // All three inputs are required; if any is missing, the tap does nothing and the activity
        // stays open.
        val scan = scanResult ?: return
        val front = frontBitmap ?: return
        val back = backBitmap ?: return

        // A null repository means nothing is subscribed. On success the new item's typeCode is
        // posted to RxBus as a ListState.Counter, and errors are only printed.
        pendingTask = PassWalletApplication.instance.importPassRepository
                ?.createPhotoObservable(front, back, scan, dominantColor)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { item, error ->
                    error?.printStackTrace()
                    item?.let {
                        RxBus.post(ListState.Counter(it.typeCode))
                    }
                    pendingTask?.dispose()
                    pendingTask = null
                }
        // The activity finishes right after subscribing, without waiting for the pass to be
        // created.
        activity?.finish()
    }

}
