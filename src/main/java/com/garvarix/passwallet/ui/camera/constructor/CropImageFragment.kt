/*
 * Lets the user crop one page of an image or PDF, picked by URI, and hands the cropped bitmap back
 * to the target fragment. onViewCreated reads the URI argument and checks its MIME type. An image
 * is decoded straight away, while a PDF is rendered later through a Handler post. Both paths end
 * in setPages, which installs a PageAdapter and refreshes the paging buttons. Swiping is blocked,
 * so pages change only through the previous and next buttons. The crop button starts an async crop
 * on the current page, and onCropComplete either returns the result and pops the back stack or
 * shows an alert.
 */
package com.garvarix.passwallet.ui.camera.constructor

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.fragment.app.Fragment

import app.logging.CrashReporter

import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.ui.views.DeactivatableViewPager
import com.garvarix.passwallet.utils.Alerts
import com.garvarix.passwallet.utils.ViewUtils
import com.theartofdev.edmodo.cropper.CropImageView
import com.garvarix.passwallet.ui.camera.scan.PageAdapter

import kotterknife.bindView

class CropImageFragment : Fragment() {

    /**
     * Number of pages handed to the current adapter, set by setPages and read by updateButtons.
     */
    private var pageCount: Int = 0
    private var uri: Uri? = null
    /**
     * Kept so the crop actions can reach the crop view of the page currently shown.
     */
    private var pagerAdapter: PageAdapter? = null

    private val viewPager: DeactivatableViewPager by bindView(R.id.crop_view_pager)

    private val forwardButton: ImageButton by bindView(R.id.crop_forward_button)

    private val resetButton: ImageButton by bindView(R.id.crop_reset_button)

    private val prevPageButton: ImageButton by bindView(R.id.crop_prev_page)

    private val nextPageButton: ImageButton by bindView(R.id.crop_next_page)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_crop_image, container,
            false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Disabling the pager and consuming every touch stops swiping, so the page changes only
        // through movePage.
        viewPager.isEnabled = false
        viewPager.setOnTouchListener {
            v, event -> consumeTouch(v, event)
        }

        resetButton.setOnClickListener { onBackClick(it) }
        prevPageButton.setOnClickListener { onPrevClick(it) }
        nextPageButton.setOnClickListener { onNextClick(it) }
        forwardButton.setOnClickListener { onCropClick(it) }

        // The cast below assumes a Uri was stored under ARG_URI.
        val uri = this.arguments?.get(ARG_URI)
        if (uri != null) {
            this.uri = uri as Uri
            val contentResolver = view.context.contentResolver
            if (contentResolver != null) {
                // getType can return null, and both MIME checks return false for null, so that
                // case falls through to showLoadError.
                val type = contentResolver.getType(uri)

                if (hasImageMime(type)) {
                    val bitmap = loadBitmap(contentResolver, uri);
                    if (bitmap != null) setPages(listOf(bitmap))
                    else showLoadError()
                }
                else if (hasPdfMime(type))
                    // Deferred until after this callback returns, because loadPdfPages sizes its
                    // bitmaps from the pager's measured width and height.
                    Handler().post { loadPdfPages(contentResolver) }
                else showLoadError()
            }
        }
    }

    /**
     * Replaces any earlier adapter on each call, so pageCount and the adapter always describe the
     * same list.
     */
    fun setPages(pages: List<Bitmap>) {
        pageCount = pages.size
        val pagerAdapter = PageAdapter(childFragmentManager, pages)
        this.pagerAdapter = pagerAdapter
        viewPager.adapter = pagerAdapter
        updateButtons()
    }

    /**
     * Example: with 3 pages on item 2, both buttons are shown, previous is enabled and next is
     * disabled; with 1 page, both are hidden.
     */
    fun updateButtons() {
        ViewUtils.setVisible(prevPageButton, pageCount > 1)
        ViewUtils.setVisible(nextPageButton, pageCount > 1)
        prevPageButton.isEnabled = viewPager.currentItem > 0
        nextPageButton.isEnabled = viewPager.currentItem != pageCount - 1
    }

    /**
     * Keeps delta in range only because updateButtons disables the button at either end.
     */
    fun movePage(delta: Int) {
        viewPager.currentItem += delta
        updateButtons()
    }

    fun onBackClick(view: View) {
        fragmentManager?.popBackStack()
    }

    fun onPrevClick(view: View) {
        movePage(-1)
    }

    fun onNextClick(view: View) {
        movePage(1)
    }

    /**
     * The listener is attached just before the crop starts, so the result of this crop reaches
     * onCropComplete.
     */
    fun onCropClick(view: View) {
        setCropListener()
        pagerAdapter?.primaryFragment?.cropView?.getCroppedImageAsync()
    }

    fun setCropListener() {
        pagerAdapter?.primaryFragment?.cropView?.setOnCropImageCompleteListener {
            view, result -> onCropComplete(view, result)
        }
    }

    fun onCropComplete(view: CropImageView, result: CropImageView.CropResult) {
        val bitmap = result.bitmap
        // Clears the window-change listener on the current page's crop view before the result is
        // used.
        pagerAdapter?.primaryFragment?.cropView?.setOnCropWindowChangedListener(null)
        if (bitmap != null) setResultBitmap(bitmap)
        else Alerts.showCropFailed(this.activity as BaseActivity)
    }

    /**
     * Needs uri set by onViewCreated; any exception, a null descriptor or a null page list ends in
     * showLoadError.
     */
    fun loadPdfPages(resolver: ContentResolver) {
        try {
            val fd = resolver.openFileDescriptor(uri as Uri, "r");
            var done = false

            if (fd != null) {
                // Example: a 1080-wide, 1920-high pager gives aspect 1.78 and pages of 2048x3640;
                // an unmeasured pager (0/0) gives NaN, which becomes 0, so renderPdfPages returns
                // null.
                val aspect = viewPager.measuredHeight.toFloat() / viewPager.measuredWidth
                val maxWidth = 2048.0
                val maxHeight = aspect * maxWidth
                val pages = renderPdfPages(fd, 0, maxWidth.toInt(), maxHeight.toInt())
                if (pages != null) {
                    setPages(pages)
                    done = true
                }
            }

            if (!done) showLoadError()
        } catch (ex: Exception) {
            showLoadError()
        }
    }

    /**
     * The bitmap travels as an extra under ARG_BITMAP to the target fragment's onActivityResult,
     * which is called directly before this fragment is popped.
     */
    private fun setResultBitmap(bitmap: Bitmap) {
        val intent = Intent()
        intent.putExtra(ARG_BITMAP, bitmap)
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, intent)
        fragmentManager?.popBackStack()
    }

    // Swallows all touches so the pages can't be swiped
    fun consumeTouch(v: View, event: MotionEvent) = true

    /**
     * Used for every load failure; it alerts the user and then leaves the screen.
     */
    private fun showLoadError() {
        Alerts.showOpenFileFailed(this.activity as BaseActivity)
        fragmentManager?.popBackStack()
    }

    companion object {
        @JvmField
        val ARG_URI = "arg-uri"

        @JvmField
        val ARG_BITMAP = "arg_bitmap"

        /**
         * A substring match, so "image/jpeg" or "image/png" counts as an image.
         */
        private fun hasImageMime(from: String?): Boolean {
            return from?.contains("image") ?: false
        }

        private fun hasPdfMime(from: String?): Boolean {
            return from?.contains("pdf") ?: false
        }

        /**
         * Returns null when the descriptor is null, when decoding fails, or after an exception
         * that has been recorded with CrashReporter.
         */
        fun loadBitmap(contentResolver: ContentResolver, uri: Uri): Bitmap? {
            var bitmap: Bitmap? = null

            try {
                val fd = contentResolver.openFileDescriptor(uri, "r")
                val decoded = fd?.fileDescriptor?.let { BitmapFactory.decodeFileDescriptor(it) }
                fd?.close()
                bitmap = decoded
            } catch (ex: Exception) {
                CrashReporter.recordException(ex)
            }

            return bitmap
        }

        /**
         * Renders every page, starting from index 0, at the same fixed size; firstPage only
         * decides whether anything is rendered, and null means failure.
         */
        private fun renderPdfPages(fd: ParcelFileDescriptor, firstPage: Int, maxWidth: Int, maxHeight: Int): List<Bitmap>? {
            // Makes a bitmap of the requested size, filled with the background colour so
            // transparent PDF areas come out white.
            fun createBitmap(width: Int, height: Int, background: Int): Bitmap {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(background)
                canvas.drawBitmap(bitmap, 0f, 0f, null)
                return bitmap
            }

            try {
                val renderer = PdfRenderer(fd)
                val pageCount = renderer.pageCount
                if (pageCount <= firstPage) return null

                // A non-positive target size yields null instead of an empty list.
                val result = if (maxWidth > 0 && maxHeight > 0) ArrayList<Bitmap>() else return null
                for (index in 0..pageCount - 1) {
                    val page = renderer.openPage(index)
                    val bitmap = createBitmap(maxWidth, maxHeight, Color.WHITE)
                    // With no clip and no transform, the page is scaled to fill the whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // Each page is closed before the next one opens, since a PdfRenderer allows
                    // only one open page at a time.
                    page.close()
                    result.add(bitmap)
                }

                renderer.close()
                return result.toList()
            } catch (ex: Exception) {
                return null
            }
        }
    }
}
