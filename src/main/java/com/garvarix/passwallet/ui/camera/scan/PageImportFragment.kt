/*
 * Loads the URI passed in the arguments either as one decoded image or as rendered PDF pages, and
 * shows them in a pager whose swiping is blocked so pages change only through the previous and
 * next buttons. Before loading, it checks Google Play services and whether the barcode detector is
 * operational, and ends the activity with a ScanResult when either is missing. The forward button
 * attaches a crop-complete listener, then starts an asynchronous crop of the visible page; that
 * listener runs detection on the crop. Unreadable or unsupported files show a scan error and pop
 * this fragment off the back stack.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment

import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.ui.views.DeactivatableViewPager
import com.garvarix.passwallet.utils.Alerts
import com.garvarix.passwallet.utils.setVisible
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.BarcodeDetector

import delegates.IntentProperty
import kotterknife.bindView
import app.logging.CrashReporter

/**
 * Imports an image or pdf file, shows its pages in a pager and scans the cropped page for a barcode.
 */

class PageImportFragment : Fragment() {

    private val viewPager: DeactivatableViewPager by bindView(R.id.view_pager)
    private val forwardButton: ImageButton by bindView(R.id.forward_button)
    private val resetButton: ImageButton by bindView(R.id.reset_button)
    private val prevPageButton: ImageButton by bindView(R.id.prev_page)
    private val nextPageButton: ImageButton by bindView(R.id.next_page)

    /**
     * Set in onCreate from the ARG_URI argument; without that argument, the first read in
     * onViewCreated throws because the property was never initialised.
     */
    private lateinit var uri: Uri
    /**
     * Mirrors the number of bitmaps handed to the adapter and drives the navigation button state.
     */
    private var pageCount = 0
    private lateinit var barcodeDetector: BarcodeDetector
    /**
     * Null until setupPages runs, so button clicks before then reach no crop view and do nothing.
     */
    private var pagerAdapter: PageAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.get(ARG_URI)?.apply {
            uri = this as Uri
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_pages_import, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Play services and the detector are checked before any file is opened; both checks report
        // failure by finishing the activity with a specific ScanResult.
        checkPlayServices()
        viewPager.isEnabled = false
        barcodeDetector = BarcodeDetector.Builder(activity).build()
        checkDetectorOperational(barcodeDetector)

        // Consuming every touch event stops swiping, so movePage is the only way to change pages.
        viewPager.setOnTouchListener { _, _ -> true }

        resetButton.setOnClickListener {
            fragmentManager?.popBackStack()
        }

        prevPageButton.setOnClickListener { movePage(-1) }
        nextPageButton.setOnClickListener { movePage(1) }

        // The listener is attached before the crop starts so the asynchronous result has a
        // receiver on the fragment that is primary at that moment.
        forwardButton.setOnClickListener {
            attachCropListener()
            pagerAdapter?.primaryFragment?.cropView?.getCroppedImageAsync()
        }

        val contentResolver = view.context.contentResolver
        val fileType = contentResolver.getType(uri)
        if (isImage(fileType)) {
            val bitmap = decodeBitmap(contentResolver, uri)
            if (bitmap == null) {
                failAndClose()
            } else {
                setupPages(listOf(bitmap))
            }
        } else if (isPdf(fileType)) {
            // Posted to a later main-loop message so the pager's measured size is available for
            // the aspect ratio used below.
            Handler().post {
                try {
                    val fd = contentResolver.openFileDescriptor(uri, "r")
                    val pages = fd?.let {
                        // Pages are rendered with the pager's aspect ratio. For example, a 1080 by
                        // 1920 pager gives a ratio of about 1.778, so each page bitmap is 2048 by
                        // 3640.
                        val ratio = viewPager.measuredHeight.toFloat() / viewPager.measuredWidth
                        val expectedWidth = 2048 //just a reasonable number;
                        renderPdfPages(it, 0, expectedWidth, (expectedWidth * ratio).toInt())
                    }

                    // A null descriptor or a null render result both end in failAndClose, and so
                    // does any exception thrown while opening or rendering.
                    pages?.apply { setupPages(pages) } ?: failAndClose()
                } catch (e: Exception) {
                    failAndClose()
                }
            }
        } else {
            failAndClose()
        }
    }

    private fun attachCropListener() {
        pagerAdapter?.primaryFragment?.cropView?.setOnCropImageCompleteListener { _, cropResult ->
            val croppedBitmap = cropResult.bitmap
            // Once a crop has completed, window-change callbacks from the crop view are cleared.
            pagerAdapter?.primaryFragment?.cropView?.setOnCropWindowChangedListener(null)
            if (croppedBitmap == null) {
                Alerts.showScanError(activity as BaseActivity)
            } else {
                try {
                    val frame = Frame.Builder().setBitmap(croppedBitmap).build()
                    val barcodes = barcodeDetector.detect(frame)
                    if (barcodes.size() > 0) {
                        // keyAt(0) takes the entry with the lowest key, so when several barcodes
                        // are found, only that one is returned.
                        val barcode = barcodes.get(barcodes.keyAt(0))
                        finishWithResult(ScanResult.Success(barcode.rawValue, barcode.format))
                    } else {
                        Alerts.showScanError(activity as BaseActivity)
                    }
                } catch (e: Exception) {
                    Alerts.showScanError(activity as BaseActivity)
                }
            }
        }
    }

    /**
     * The buttons are disabled at the first and last page, so delta is applied only while the new
     * index stays inside the adapter's range.
     */
    private fun movePage(delta: Int) {
        viewPager.currentItem += delta
        updateNavButtons()
    }

    private fun checkPlayServices() {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val code = apiAvailability.isGooglePlayServicesAvailable(requireContext())
        if (code != ConnectionResult.SUCCESS) {
            finishWithResult(ScanResult.NoGoogleApi(code))
        }
    }

    private fun checkDetectorOperational(barcodeDetector: BarcodeDetector) {
        val context = activity ?: return

        if (!barcodeDetector.isOperational) {
            // Registering a null receiver only returns the current sticky broadcast, so a non-null
            // result means the device last announced low storage.
            val hasLowStorage = context.registerReceiver(null, IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null
            if (hasLowStorage) {
                finishWithResult(ScanResult.NoVisionApiLowStorage)
            } else {
                finishWithResult(ScanResult.NoVisionApi)
            }
        }
    }

    /**
     * Success and failure alike return RESULT_OK; the caller tells them apart by the ScanResult
     * stored in the intent. If the fragment is detached, nothing is delivered.
     */
    private fun finishWithResult(result: ScanResult) {
        val data = Intent()
        data.scanResult = result
        activity?.apply {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    /**
     * Both loading paths reach this point only with a non-empty list: one decoded image, or at
     * least one rendered PDF page.
     */
    private fun setupPages(bitmaps: List<Bitmap>) {
        pageCount = bitmaps.size

        pagerAdapter = PageAdapter(childFragmentManager, bitmaps)
        viewPager.adapter = pagerAdapter
        updateNavButtons()
    }

    /**
     * Buttons are hidden for a single page. For three pages on the last index 2, previous is
     * enabled and next is disabled.
     */
    private fun updateNavButtons() {
        prevPageButton.setVisible(pageCount > 1)
        nextPageButton.setVisible(pageCount > 1)
        prevPageButton.isEnabled = viewPager.currentItem > 0
        nextPageButton.isEnabled = viewPager.currentItem != pageCount - 1
    }

    private fun failAndClose() {
        // Shows the error first, then removes this fragment so the previous screen returns.
        Alerts.showScanError(activity as BaseActivity)
        fragmentManager?.popBackStack()
    }

    companion object {
        const val ARG_URI = "arg-uri"

        /**
         * Stores the ScanResult inside the result Intent through the IntentProperty delegate.
         */
        private var Intent.scanResult: ScanResult by IntentProperty<ScanResult>()

        /**
         * Matches on a substring of the MIME type, such as application/pdf; a null type matches
         * neither check, so the load fails.
         */
        private fun isPdf(type: String?) = type?.contains("pdf") ?: false
        private fun isImage(type: String?) = type?.contains("image") ?: false

        /**
         * Returns null when no descriptor is available, when BitmapFactory cannot decode the data,
         * or on an exception, which is also reported. The descriptor is closed after decoding.
         */
        private fun decodeBitmap(contentResolver: ContentResolver, uri: Uri): Bitmap? {
            return try {
                val fd = contentResolver.openFileDescriptor(uri, "r")
                val descriptor = fd?.fileDescriptor
                (if (fd == null || descriptor == null) null else BitmapFactory.decodeFileDescriptor(descriptor)).also {
                    fd?.close()
                }
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                null
            }
        }

        /**
         * Every page is rendered at the same fixed size. Returns null when the document has no
         * more pages than vacant, when either size is not positive, or on any exception.
         */
        private fun renderPdfPages(it: ParcelFileDescriptor, vacant: Int, expectedWidth: Int, expectedHeight: Int): List<Bitmap>? {
            return try {
                val renderer = PdfRenderer(it)
                val pageCount = renderer.pageCount
                if (pageCount - vacant <= 0) {
                    null
                } else {
                    if (expectedWidth > 0 && expectedHeight > 0) {
                        val tempList = mutableListOf<Bitmap>()
                        for (index in 0 until pageCount) {
                            val page = renderer.openPage(index)
                            val bitmap = Bitmap.createBitmap(
                                expectedWidth, expectedHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = android.graphics.Canvas(bitmap)
                            // The new ARGB bitmap starts transparent, so it is filled white before
                            // the page content is drawn.
                            canvas.drawColor(Color.WHITE)
                            canvas.drawBitmap(bitmap, 0f, 0f, null)
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            // Each page is closed before the next one is opened, because
                            // PdfRenderer allows only one open page at a time.
                            page.close()
                            tempList.add(bitmap)
                        }
                        renderer.close()
                        tempList.toList()
                    } else null
                }

            } catch (ignore: Exception) {
                null
            }
        }

        /**
         * Puts the URI under ARG_URI, where onCreate reads it before the view is created.
         */
        fun newInstance(uri: Uri): PageImportFragment {
            val result = PageImportFragment()
            val args = Bundle()
            args.putParcelable(ARG_URI, uri)
            result.arguments = args
            return result
        }
    }
}
