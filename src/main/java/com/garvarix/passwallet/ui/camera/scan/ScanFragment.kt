/*
 * Runs a live barcode scan and ends the host activity with a ScanResult. onViewCreated checks for
 * a camera, the camera permission and Play services. Once the permission is granted, setupCamera
 * builds a BarcodeDetector, checks it and wraps it in a CameraSource. onResume starts that source
 * in the preview, onPause stops it and onDestroyView releases it. A barcode found by
 * BarcodeTracker and each failed check both go through finishWithResult, which stores the
 * ScanResult in the result intent that getResult reads.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import camera.CameraSource
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.CameraSourcePreview
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.checkPermissions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.MultiProcessor
import com.google.android.gms.vision.Tracker
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import delegates.IntentProperty as ImmutableDataChannel
import app.logging.CrashReporter

class ScanFragment : Fragment() {

    private lateinit var permissionHelper: SafHelper
    private var cameraSource: CameraSource? = null
    private lateinit var preview: CameraSourcePreview

    private lateinit var flashButton: ImageButton

    /**
     * Flipped by the flash button, this holds the torch state last requested from the camera
     * source.
     */
    private var torchOn: Boolean = false
    private var autoFocus: Boolean = true

    private lateinit var galleryLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        permissionHelper = SafHelper()
        // Registered in onCreate because result launchers must be registered before the fragment
        // starts. A returned Uri replaces the container with a PageImportFragment on the back
        // stack, so Back returns to scanning.
        galleryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val uri = result.data?.data
                if (uri != null) {
                    val f = PageImportFragment.newInstance(uri)
                    requireActivity().supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.container, f)
                        .addToBackStack(null)
                        .commit()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_scan, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Later callbacks need both views: onResume, onPause and onDestroyView use preview, and
        // setupFlashButton uses flashButton.
        flashButton = view.findViewById<ImageButton>(R.id.scan_flash)!!
        preview = view.findViewById<CameraSourcePreview>(R.id.scan_preview)!!

        checkCameraAvailable()
        checkCameraPermission()

        checkPlayServices()

        setupFlashButton()
    }

    override fun onResume() {
        super.onResume()
        // Does nothing until setupCamera has created cameraSource.
        startPreview()
    }

    override fun onPause() {
        super.onPause()
        preview.stop()
    }

    override fun onDestroyView() {
        // preview is lateinit, so this relies on onViewCreated having run.
        preview.release()
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != 1) return

        // The flag is read before any update so that it reflects earlier denials. For example, a
        // first denial with never-ask-again gives no rationale and a false flag, so the flag
        // becomes true; a later denial leaves it unchanged.
        val deniedBefore = Settings.getInstance().isCameraPermissionHelp
        if (allGranted(grantResults)) {
            setupCamera()
        } else {
            // Not asked again: remember that the permission was permanently denied.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) && !deniedBefore) {
                Settings.getInstance().isCameraPermissionHelp = true
            }
            finishWithResult(ScanResult.NoCameraPermission)
        }
    }

    private fun checkCameraAvailable() {
        val packageManager = activity?.packageManager ?: return
        val cameraAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        if (!cameraAvailable) {
            finishWithResult(ScanResult.NoCamera)
        }
    }

    private fun checkCameraPermission() {
        // Request code 1 matches the check in onRequestPermissionsResult. The lambda clears the
        // help flag and builds the camera.
        checkPermissions(arrayOf(Manifest.permission.CAMERA), 1) {
            Settings.getInstance().isCameraPermissionHelp = false
            setupCamera()
        }
    }

    private fun checkPlayServices() {
        val googleApiAvailability = GoogleApiAvailability.getInstance()

        val status = googleApiAvailability.isGooglePlayServicesAvailable(requireContext())
        // Any status other than SUCCESS ends the scan, and NoGoogleApi carries the status code.
        if (status != ConnectionResult.SUCCESS) {
            finishWithResult(ScanResult.NoGoogleApi(status))
        }
    }

    /**
     * The detector gets its processor first, is then checked, and is then wrapped in the camera
     * source that startPreview later starts.
     */
    private fun setupCamera() {
        val detector = createDetector()
        verifyDetector(detector)
        startCameraSource(detector)
    }

    private fun createDetector(): BarcodeDetector {
        val detector = BarcodeDetector.Builder(requireContext()).build()
        // MultiProcessor gives each newly tracked barcode its own BarcodeTracker, and every
        // tracker holds this fragment.
        val processor = MultiProcessor.Builder<Barcode> { BarcodeTracker(this) }.build()
        detector.setProcessor(processor)
        return detector
    }

    private fun verifyDetector(detector: BarcodeDetector) {
        val context = activity ?: return
        if (!detector.isOperational) {
            // Detector not usable: report whether the device is low on storage.
            val hasLowStorage = context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null

            if (hasLowStorage) {
                finishWithResult(ScanResult.NoVisionApiLowStorage)
            } else {
                finishWithResult(ScanResult.NoVisionApi)
            }
        }
    }

    private fun startCameraSource(detector: BarcodeDetector) {
        // autoFocus starts true, which gives continuous-picture focus; false would pass a null
        // focus mode to the builder.
        val focusMode = if (autoFocus) {
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else {
            null
        }
        cameraSource = CameraSource.Builder(activity, detector)
                .setRequestedPreviewSize(1600, 1024)
                .setFocusMode(focusMode)
                .build()
    }

    @SuppressLint("MissingPermission")
    private fun startPreview() {
        val cameraSource = cameraSource ?: return
        try {
            preview.start(cameraSource)
        } catch (e: Exception) {
            e.printStackTrace()
            CrashReporter.recordException(e)
            // Releasing and clearing the source makes later onResume calls return early instead of
            // retrying a start that failed.
            cameraSource.release()
            this.cameraSource = null
            Toast.makeText(requireContext(), "Unable to start camera", Toast.LENGTH_SHORT).show()
        }
    }

    private fun finishWithResult(result: ScanResult) {
        val intent = Intent()
        // Stored through the scanResult delegate so that getResult can read it back from the
        // returned intent.
        intent.scanResult = result

        // Failures also use RESULT_OK, so callers tell outcomes apart by the ScanResult type.
        activity?.setResult(Activity.RESULT_OK, intent)
        activity?.finish()
    }

    private fun setupFlashButton() {
        // With no camera source yet, a tap only flips torchOn and the icon. While the torch is on,
        // the button shows ic_flash_off.
        flashButton.setOnClickListener { view ->
            torchOn = !torchOn

            val flashMode = if (torchOn) {
                Camera.Parameters.FLASH_MODE_TORCH
            } else {
                Camera.Parameters.FLASH_MODE_OFF
            }

            val flashIcon = if (torchOn) {
                R.drawable.ic_flash_off
            } else {
                R.drawable.ic_flash
            }

            cameraSource?.setFlashMode(flashMode)
            flashButton.setImageResource(flashIcon)
        }
    }

    /**
     * Holds the fragment so the first new barcode can end the scan with a Success carrying its raw
     * value and format.
     */
    private class BarcodeTracker(val fragment: ScanFragment) : Tracker<Barcode>() {

        override fun onNewItem(id: Int, barcode: Barcode) {
            val scanResult = ScanResult.Success(barcode.rawValue, barcode.format)
            fragment.finishWithResult(scanResult)
        }
    }

    companion object {
        private val resultChannel = ImmutableDataChannel<ScanResult>()

        // Scan result carried by the result intent.
        private var Intent.scanResult: ScanResult by resultChannel

        /**
         * Reads back the ScanResult that finishWithResult wrote into the intent the activity
         * returned.
         */
        fun getResult(data: Intent): ScanResult = data.scanResult
    }
}
