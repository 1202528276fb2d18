/*
 * Runs a two-step camera capture that photographs the front and then the back of a card, then
 * hands both images to the import repository to build a pass. A State value steps through
 * WAIT_FRONT, FROM_TAKEN, WAIT_BACK and BACK_TAKEN, and the take and reset buttons dispatch on it.
 * Each capture flows through capturePhoto, onPhotoCaptured, rotateBitmap and cropToCard, and then
 * a per-side callback stores and shows the bitmap. The front image also feeds an asynchronous
 * dominant-colour extraction that is used during generation. The camera source is created once
 * permission is granted, started in onResume, stopped in onPause and released in onDestroyView.
 */
package com.garvarix.passwallet.ui.camera.constructor.simple

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import camera.CameraSource
import app.canvas.BackgroundTask
import app.color.DominantColor
import bus.RxBus
import app.logging.CrashReporter
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.CameraSourcePreview
import com.garvarix.passwallet.ui.list.recycler.ListState
import com.garvarix.passwallet.utils.DisplayUtils
import com.garvarix.passwallet.utils.ExifUtils
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.checkPermissions
import com.garvarix.passwallet.utils.onClick
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.setVisible
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView
import io.reactivex.disposables.Disposable

class SimpleConstructorPassFragment : Fragment() {

    private val preview by bindView<CameraSourcePreview>(R.id.constructor_simple_preview)
    private val previewImageView by bindView<ImageView>(R.id.constructor_simple_preview_image)
    private val descriptionTextView by bindView<TextView>(R.id.constructor_description)
    private val takeButton by bindView<ImageButton>(R.id.constructor_simple_take_photo)
    private val resetButton by bindView<ImageButton>(R.id.constructor_simple_reset_button)

    /**
     * These are the captured images, already rotated and cropped; the fragment owns them and
     * recycles each one when its side is reset.
     */
    private var frontBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    /**
     * This colour is passed three times to the generator and stays white until extraction from the
     * front photo finishes, so generating before that uses white.
     */
    private var dominantColor: Int = Color.WHITE

    private var cameraSource: CameraSource? = null
    private var state = State.WAIT_FRONT
    /**
     * Holds the generation subscription so that its callback can dispose it and clear this field
     * once a result or error arrives.
     */
    private var loadingDialog: Disposable? = null

    /**
     * Rotates and then crops; the intermediate rotated bitmap is recycled only when cropping
     * produced a different object, because Bitmap.createBitmap can return its source unchanged.
     */
    private fun rotateBitmap(image: Bitmap, degree: Float) = Matrix().let {
        it.postRotate(degree)
        val rotated = Bitmap.createBitmap(image, 0, 0, image.width, image.height, it, true)
        val crop = cropToCard(rotated)
        if (crop != rotated) {
            rotated.recycle()
        }
        crop
    }


    private fun checkCameraAvailable() {
        // This is null when the fragment has no activity, so only an explicit false finishes the
        // screen.
        val hasCamera = activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA)

        if (hasCamera == false) {
            activity?.finish()
        }
    }

    private fun requestCameraPermission() {
        // request code 1 is handled in onRequestPermissionsResult
        checkPermissions(arrayOf(Manifest.permission.CAMERA), 1) {
            // The block clears the help flag and builds the camera source.
            Settings.getInstance().isCameraPermissionHelp = false
            createCameraSource()
        }
    }

    private fun createCameraSource() {
        val activity = activity ?: return

        // Requests a screen-sized preview with continuous autofocus; the source is only built
        // here, and startCamera in onResume starts it.
        cameraSource = CameraSource.Builder(activity, null)
                .setRequestedPreviewSize(DisplayUtils.getScreenWidth(activity), DisplayUtils.getScreenHeight(activity))
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()
    }

    private fun cropToCard(image: Bitmap): Bitmap {
        val imageWidth = image.width.toFloat()
        val imageHeight = image.height.toFloat()

        val previewSize = preview.getDelta()
        // Preview-space offsets are scaled by the image-to-preview ratio. For example, a delta
        // width of 0, 25dp as 66px, a preview width of 1080 and an image width of 3000 give
        // offsetX = 66/1080*3000 ≈ 183.3.
        val offsetX = (previewSize.width + DisplayUtils.dpToPx(requireContext(), 25)) / preview.width * imageWidth
        val offsetY = (previewSize.height + DisplayUtils.dpToPx(requireContext(), 115)) / preview.height * imageHeight
        // The crop is horizontally symmetric: 3000 - 2*183.3 gives a width of 2633.
        val width = (imageWidth - 2 * offsetX).toInt()

        // fixed height-to-width ratio of the cropped card area
        val height = (width * 0.63084114f).toInt()

        // Height follows from width, so 2633 gives 1661; createBitmap throws if the width is not
        // positive or the rectangle runs past the image edges.
        return Bitmap.createBitmap(image, offsetX.toInt(), offsetY.toInt(), width, height)
    }

    /**
     * Moves from a shown front photo to back capture and keeps frontBitmap; only the preview, the
     * icons and the text are reset.
     */
    private fun resetToBackCapture() {
        state = State.WAIT_BACK
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        takeButton.setImageResource(R.drawable.ic_take)
        descriptionTextView.setText(R.string.take_photo_back_side)
    }

    private fun generatePass() {
        // Both sides are required; if either is missing, the method returns without finishing.
        val frontBmp: Bitmap = frontBitmap ?: return
        val backBmp: Bitmap = backBitmap ?: return

        val logo = BitmapFactory.decodeResource(resources, R.drawable.ic_logo_dark)

        // If the repository is null, nothing is generated, but the activity still finishes below.
        loadingDialog = PassWalletApplication.instance.importPassRepository?.generatePassFromGeneralConstructorObservable(
                null, logo, null, null, null, null, frontBmp, backBmp,
                dominantColor, dominantColor, dominantColor, null, LinkedHashMap(), null, 2)
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { pass, throwable ->
                    throwable?.printStackTrace()
                    if (pass != null) {
                        // A successful pass publishes its type code on RxBus as a list counter;
                        // errors are only printed.
                        RxBus.post(ListState.Counter(pass.typeCode))
                    }
                    loadingDialog?.dispose()
                    loadingDialog = null
                }

        // Finishes without waiting for generation; the subscription is not disposed here and keeps
        // running.
        activity?.finish()
    }

    @SuppressLint("CheckResult")
    private fun extractDominantColor(bitmap: Bitmap) {
        // Computes the colour on the io scheduler and writes the field from that thread; a null
        // colour or an error leaves the previous value.
        Single.fromCallable {
            DominantColor.dominantColor(bitmap)
        }.subscribeOn(Schedulers.io())
                .subscribe { color, throwable ->
                    throwable?.printStackTrace()
                    if (color != null) {
                        dominantColor = color
                    }
                }
    }

    /**
     * The argument means disabled. True makes the button unclickable and tints a ColorDrawable or
     * GradientDrawable background with the disabled colour; false restores clicks and the theme
     * accent. Other background types keep their colour, and nothing changes without a context.
     */
    private fun setTakeButtonEnabled(disabled: Boolean) {
        context?.let {
            takeButton.isClickable = !disabled
            val drawable = takeButton.background
            val theme = it.theme

            val enableColor = theme.resolveThemeAttributeData(R.attr.colorAccent)
            val disableColor = ContextCompat.getColor(it, R.color.color_disable_btn)

            when {
                disabled -> when (drawable) {
                    is ColorDrawable -> drawable.color = disableColor
                    is GradientDrawable -> drawable.setColor(disableColor)
                }
                else -> when (drawable) {
                    is ColorDrawable -> drawable.color = enableColor
                    is GradientDrawable -> drawable.setColor(enableColor)
                }
            }
        }
    }

    private fun showPreview(bitmap: Bitmap) {
        // Skips both Glide caches so that each new capture is shown instead of an earlier cached
        // image.
        com.bumptech.glide.Glide.with(previewImageView)
                .load(bitmap)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(previewImageView)
    }

    private fun onTakeClicked() {
        // Each press advances one step: capture the front, switch to the back, capture the back,
        // then generate.
        when (state) {
            State.WAIT_FRONT -> takeFrontPhoto()
            State.FROM_TAKEN -> resetToBackCapture()
            State.WAIT_BACK -> takeBackPhoto()
            State.BACK_TAKEN -> generatePass()
        }
    }

    private fun onResetClicked() {
        // Reset applies only right after a capture; the waiting states ignore it.
        when (state) {
            State.FROM_TAKEN -> resetFrontCapture()
            State.BACK_TAKEN -> resetBackCapture()
            else -> {
            }
        }
    }

    /**
     * Discards only the back photo and returns to WAIT_BACK; the front photo and the dominant
     * colour are kept.
     */
    private fun resetBackCapture() {
        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        backBitmap?.recycle()
        backBitmap = null
        state = State.WAIT_BACK
    }

    /**
     * Discards the front photo and restarts from WAIT_FRONT; a dominant colour already extracted
     * stays set.
     */
    private fun resetFrontCapture() {
        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        frontBitmap?.recycle()
        frontBitmap = null
        state = State.WAIT_FRONT
    }

    @SuppressLint("MissingPermission")
    private fun startCamera() {
        // Nothing starts until createCameraSource has run.
        val cam = cameraSource ?: return

        try {
            preview.start(cam)
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the source is released and cleared, so later resumes do nothing until a
            // new source is created.
            cam.release()
            cameraSource = null
        }
    }

    private fun takeBackPhoto() {
        // Ignores taps that arrive in any other state.
        if (state != State.WAIT_BACK) {
            return
        }
        capturePhoto { bitmap ->
            backBitmap = bitmap
            showPreview(bitmap)

            resetButton.setVisible(true)
            takeButton.setImageResource(R.drawable.ic_done)
            state = State.BACK_TAKEN

            // Re-enables the button that capturePhoto disabled; it now shows the done icon that
            // triggers generation.
            setTakeButtonEnabled(false)
        }
    }

    private fun takeFrontPhoto() {
        if (state != State.WAIT_FRONT) {
            return
        }
        capturePhoto { bitmap ->
            frontBitmap = bitmap
            showPreview(bitmap)

            resetButton.setVisible(true)
            takeButton.setImageResource(R.drawable.ic_next)
            state = State.FROM_TAKEN

            // Colour extraction runs only on the front photo.
            extractDominantColor(bitmap)

            setTakeButtonEnabled(false)
        }
    }

    @SuppressLint("CheckResult")
    private fun capturePhoto(result: (bitmap: Bitmap) -> Unit) {
        try {
            // Passing true disables the take button, so a second picture cannot be requested
            // before this one returns.
            setTakeButtonEnabled(true)
            // The first callback is empty; the second receives the picture bytes and runs the
            // rotate-and-crop chain.
            cameraSource?.takePicture({
            }, { bytes ->
                onPhotoCaptured(bytes, result)
            })
        } catch (e: Exception) {
            CrashReporter.recordException(e)
        }
    }

    private fun onPhotoCaptured(bytes: ByteArray, result: (Bitmap) -> Unit) {
        // Any EXIF rotation other than 90, 180 or 270, including 0, maps to no rotation; for
        // example, 90 rotates the decoded image by 90 degrees before cropping.
        val orientation = ExifUtils.getRotationDegrees(bytes)
        val input = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val degree = when (orientation) {
            90 -> 90f
            180 -> 180f
            270 -> 270f
            else -> 0f
        }
        val output = rotateBitmap(input, degree)
        // Recycles the decoded input only when rotateBitmap returned a new bitmap, so the result
        // is never recycled.
        if (input != output) {
            input.recycle()
        }
        // The callback is delivered through BackgroundTask.postToHandler rather than called
        // directly from the picture callback.
        BackgroundTask.postToHandler {
            result(output)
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

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_simple_constructor_pass, container, false)
    }

    override fun onDestroyView() {
        // Releases the camera before the view and its bound preview are torn down.
        preview.release()

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Stops the preview whenever the fragment leaves the foreground; onResume starts it again
        // from the same cameraSource.
        preview.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // A grant builds the camera source. A denial without a rationale, while the help flag
            // is unset, sets that flag, and any denial then finishes the screen.
            1 -> {
                val cameraPermissionHelp = Settings.getInstance().isCameraPermissionHelp
                when {
                    allGranted(grantResults) -> createCameraSource()
                    !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !cameraPermissionHelp -> Settings.getInstance().isCameraPermissionHelp = true
                    else -> { }
                }
                if (!allGranted(grantResults)) activity?.finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        startCamera()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A device without a camera finishes the screen; permission is still requested afterwards,
        // and the listeners are attached to the bound views.
        checkCameraAvailable()
        requestCameraPermission()
        initListeners()
    }

    companion object {
        const val ARG_PASS_DATA = "arg_pass_data"
    }

    enum class State {
        WAIT_FRONT,
        FROM_TAKEN,
        WAIT_BACK,
        BACK_TAKEN
    }
}
