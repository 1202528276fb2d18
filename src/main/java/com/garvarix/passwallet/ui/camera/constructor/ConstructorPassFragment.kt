/*
 * Guides the user through photographing the front and then the back of a card with the device
 * camera, and returns both crops plus a color to the target fragment. The State enum decides what
 * the take and reset buttons do. Each shot goes through captureImage, which decodes the frame,
 * rotates it by its EXIF angle and crops it to the on-screen guide; a callback then stores the
 * bitmap and advances the state. The camera object is built once permission is granted, and its
 * preview runs from onResume to onPause. The front photo's dominant color is computed on an IO
 * thread.
 */
package com.garvarix.passwallet.ui.camera.constructor

import android.Manifest.permission.CAMERA
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import camera.CameraSource as CameraController
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.CameraSourcePreview
import com.garvarix.passwallet.utils.ExifUtils
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.dpToPx
import com.garvarix.passwallet.utils.onClick
import com.garvarix.passwallet.utils.checkPermissions
import com.garvarix.passwallet.utils.resolveThemeAttributeData
import com.garvarix.passwallet.utils.screenHeight
import com.garvarix.passwallet.utils.screenWidth
import com.garvarix.passwallet.utils.setVisible
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView
import app.logging.CrashReporter
import app.color.DominantColor
import app.canvas.BackgroundTask

class ConstructorPassFragment : Fragment() {

    /**
     * newInstance supplies an empty argument bundle. createArguments builds the result bundle that
     * the caller reads back with the public key values below, which expose the private constants.
     */
    companion object Factory {
        private const val KEY_FRONT = "arg_front"
        private const val KEY_BACK = "arg_back"
        private const val KEY_COLOR = "arg_color"

        fun newInstance(): ConstructorPassFragment {
            val arguments = Bundle()
            return ConstructorPassFragment().apply {
                this.arguments = arguments
            }
        }

        fun createArguments(colorValue: Int, front: Bitmap, back: Bitmap) = bundleOf(
                colorStringKey to colorValue,
                frontStringKey to front,
                backStringKey to back
        )

        val frontStringKey = KEY_FRONT
        val backStringKey = KEY_BACK
        val colorStringKey = KEY_COLOR
    }

    /**
     * Order of a full pass: WAIT_FRONT, then FROM_TAKEN after the front shot, WAIT_BACK once the
     * user confirms, and BACK_TAKEN after the back shot; reset steps back from a *_TAKEN state to
     * the matching WAIT state.
     */
    enum class State {
        WAIT_FRONT,
        FROM_TAKEN,
        WAIT_BACK,
        BACK_TAKEN
    }

    private var frontBitmap: Bitmap? = null
    private var backBitmap: Bitmap? = null
    /**
     * Stays white unless detectDominantColor delivers a color; it is sent with the result as is.
     */
    private var dominantColor: Int = Color.WHITE
    private var camera: CameraController? = null
    private var state: State = State.WAIT_FRONT

    private val preview: CameraSourcePreview by bindView(R.id.constructor_preview)
    private val previewImageView: ImageView by bindView(R.id.constructor_preview_image)
    private val descriptionTextView: TextView by bindView(R.id.constructor_description)
    private val takeButton: ImageButton by bindView(R.id.constructor_take_photo)
    private val resetButton: ImageButton by bindView(R.id.constructor_reset_button)


    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_constructor_pass, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkCameraAvailable()
        requestCameraPermission()
        initListeners()
    }

    override fun onDestroyView() {
        preview.release()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        preview.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 1 is the request code passed to checkPermissions in requestCameraPermission.
        if (requestCode == 1) {
            val isCameraPermissionHelp = Settings.getInstance().isCameraPermissionHelp()
            if (allGranted(grantResults)) {
                startCamera()
            } else {
                // When the system will no longer show a rationale, the help flag is stored once;
                // requestCameraPermission's grant callback clears it again.
                if (!shouldShowRequestPermissionRationale(CAMERA)
                        && !isCameraPermissionHelp) {
                    Settings.getInstance().setCameraPermissionHelp(true)
                }
                // Any denial closes the host activity, since the screen cannot work without the
                // camera.
                activity?.finish()
            }
        }
    }


    override fun onResume() {
        super.onResume()
        startPreview()
    }

    /**
     * Bitmap.createBitmap may return the source itself for a zero rotation, and cropToCard may
     * return its input. So each intermediate is recycled only when it is a different object from
     * the one returned.
     */
    private fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val cropped = cropToCard(rotated)
        if (cropped != rotated) {
            rotated.recycle()
        }
        return cropped
    }

    /**
     * The bitmaps are attached only when both sides exist. RESULT_OK is sent either way, so the
     * receiver must check for the keys.
     */
    private fun finishWithResult() {
        val onTakePhotos = Intent()
        frontBitmap?.let { front ->
            backBitmap?.let { back ->
                onTakePhotos.putExtras(createArguments(dominantColor, front, back))
            }
        }
        // The result goes straight to the target fragment's onActivityResult rather than through
        // an activity, and the fragment then removes itself from the back stack.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, onTakePhotos)
        fragmentManager?.popBackStack()
    }


    private fun checkCameraAvailable() {
        // A device without a camera feature closes the activity before permission is asked.
        if (activity?.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA) == false) {
            activity?.finish()
        }
    }

    private fun requestCameraPermission() {
        checkPermissions(
                arrayOf(CAMERA),
                1) {
            // The lambda is the grant path: it resets the stored help flag and then builds the
            // camera.
            Settings.getInstance().setCameraPermissionHelp(false)
            startCamera()
        }
    }

    private fun startCamera() {
        val activity = this.activity ?: return
        // The camera is built only here, asking for a preview the size of the screen. startPreview
        // returns early while camera is still null.
        camera = CameraController.Builder(activity, null)
                .setRequestedPreviewSize(activity.screenWidth(), activity.screenHeight())
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .build()
    }

    /**
     * Crops the captured bitmap to the card area outlined on the preview.
     */
    private fun cropToCard(bitmap: Bitmap): Bitmap {
        // Maps the guide offsets from preview pixels to bitmap pixels. Example: a 1000 px wide
        // bitmap, a 500 px preview, a guide width of 50 and 25 dp converting to 75 px give cardX =
        // (50 + 75) / 500 × 1000 = 250. The crop is then 1000 − 2 × 250 = 500 wide and 315 high.
        val guide = preview.delta
        val w = bitmap.width * 1f
        val h = bitmap.height * 1f
        val cardX = (guide.width.toFloat() + dpToPx(requireContext(), 25f)) / preview.width * w
        val cardY = h * ((guide.height.toFloat() + dpToPx(requireContext(), 115f)) / preview.height)
        // The crop is centred horizontally, with equal margins of cardX on each side; if cardX
        // reaches half the width, cardWidth drops to zero or below, and createBitmap throws.
        val cardWidth = (w - 2 * cardX).toInt()
        // height follows the card's aspect ratio
        return Bitmap.createBitmap(bitmap, cardX.toInt(), cardY.toInt(), cardWidth, (cardWidth * 0.63084114f).toInt())
    }

    /**
     * Reached from FROM_TAKEN via the take button. It clears the front preview but keeps
     * frontBitmap for the result.
     */
    private fun promptBackSide() {
        state = State.WAIT_BACK
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        takeButton.setImageResource(R.drawable.ic_take)
        descriptionTextView.setText(R.string.take_photo_back_side)
    }


    @SuppressLint("CheckResult")
    private fun detectDominantColor(bitmap: Bitmap) {
        // The callback runs off the main thread. A failure is only printed, so dominantColor keeps
        // its previous value.
        Single.fromCallable { DominantColor.dominantColor(bitmap) }
                .subscribeOn(Schedulers.io())
                .subscribe { color, throwable ->
                    throwable?.printStackTrace()
                    color?.let {
                        dominantColor = it
                    }
                }
    }

    private fun initListeners() {
        takeButton.onClick {
            onTakePhotoClick()
        }
        resetButton.onClick {
            onResetPhotoClick()
        }
    }

    /**
     * Clickability is always toggled. The background is recolored only when it is a ColorDrawable
     * or GradientDrawable; any other drawable keeps its look.
     */
    private fun setTakeDisabled(disable: Boolean) {
        val ctx = context ?: return
        takeButton.isClickable = disable.not()
        val btnBg = takeButton.background
        val accentColor = resolveThemeAttributeData(ctx.theme, R.attr.colorAccent)
        val disableColor = ContextCompat.getColor(ctx, R.color.color_disable_btn)
        val color = if (disable) disableColor else accentColor
        if (btnBg is ColorDrawable) {
            btnBg.color = color
        } else if (btnBg is GradientDrawable) {
            btnBg.setColor(color)
        }
    }

    private fun showBitmap(bitmap: Bitmap) {
        // Both Glide caches are bypassed so that the freshly captured bitmap is the one displayed.
        Glide.
                with(previewImageView)
                .load(bitmap)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(previewImageView)
    }

    private fun onTakePhotoClick() {
        Log.d("devcpp","Invoke get photo full")
        // The same button captures, advances to the back side or finishes, depending on state.
        when (state) {
            State.WAIT_FRONT -> takeFrontSide()
            State.FROM_TAKEN -> promptBackSide()
            State.WAIT_BACK -> takeBackSide()
            State.BACK_TAKEN -> finishWithResult()
        }
    }

    private fun onResetPhotoClick() {
        // In the WAIT states there is nothing to discard, so reset does nothing.
        when (state) {
            State.FROM_TAKEN -> resetFrontSide()
            State.BACK_TAKEN -> resetBackSide()
            else -> Unit
        }
    }

    /**
     * The bitmap is recycled after the image view is cleared, so the view no longer draws it.
     */
    private fun resetBackSide() {
        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        backBitmap?.recycle()
        backBitmap = null
        state = State.WAIT_BACK
    }

    private fun resetFrontSide() {
        takeButton.setImageResource(R.drawable.ic_take)
        resetButton.setVisible(false)
        previewImageView.setImageBitmap(null)
        frontBitmap?.recycle()
        frontBitmap = null
        state = State.WAIT_FRONT
    }

    @SuppressLint("MissingPermission")
    private fun startPreview() {
        // If starting the preview throws, the camera is released and dropped. Later resumes then
        // return here until startCamera builds a new one.
        val camera1 = this.camera ?: return
        try {
            preview.start(camera1)
        } catch (e: Exception) {
            e.printStackTrace()
            camera1.release()
            this.camera = null
        }
    }

    private fun takeBackSide() {
        // The state guards keep a second tap from starting another capture for the same side.
        if (state != State.WAIT_BACK) return
        captureImage({ bitmap -> backBitmap = bitmap
            showBitmap(backBitmap!!)
            resetButton.setVisible(true)
            takeButton.setImageResource(R.drawable.ic_done)
            state = State.BACK_TAKEN
            setTakeDisabled(disable = false)
        })
    }

    private fun takeFrontSide() {
        if (state != State.WAIT_FRONT) return
        captureImage({ bitmap ->
            frontBitmap = bitmap
            showBitmap(frontBitmap!!)
            resetButton.setVisible(true)
            takeButton.setImageResource(R.drawable.ic_next)
            state = State.FROM_TAKEN
            detectDominantColor(frontBitmap!!)
            setTakeDisabled(disable = false)
        })
    }

    @SuppressLint("CheckResult")
    private fun captureImage(callback: (Bitmap) -> Unit) {
        try {
            // The take button stays disabled until a capture callback re-enables it.
            setTakeDisabled(true)
            // The second lambda receives the encoded image bytes. Their EXIF orientation is read
            // before they are decoded into a bitmap.
            camera?.takePicture({}, { bitmapData ->
                val rotation = ExifUtils.getRotationDegrees(bitmapData)
                // Only 90, 180 and 270 rotate the bitmap; any other value is treated as upright.
                val degrees = when (rotation) {
                    90 -> 90f
                    180 -> 180f
                    270 -> 270f
                    else -> 0f
                }
                var bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.size)
                val rotated = rotateBitmap(bitmap, degrees)
                // bitmap always ends up as the final cropped image, and the decoded original is
                // recycled once replaced.
                if (rotated != bitmap) {
                    bitmap.recycle()
                    bitmap = rotated
                }
                // The callback updates views. It is handed to BackgroundTask.postToHandler rather
                // than run inside the picture callback.
                BackgroundTask.postToHandler {
                    callback(bitmap)
                }

            })
        } catch (ex: Exception) {
            // Only exceptions thrown while starting the capture reach here; they are reported, not
            // rethrown.
            CrashReporter.recordException(ex)
        }
    }
}
