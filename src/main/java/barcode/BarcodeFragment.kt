/*
 * A full-screen barcode dialog that newInstance builds with the SdkPass in its arguments.
 * onViewCreated reads the pass back, sizes the image from the shorter screen side, and picks a
 * square or wide shape from the barcode format.
 */
package barcode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.dataobjects.Pass.PKBarcodeFormat
import com.garvarix.passwallet.sdk.SdkPass
import kotlin.math.min

/** The barcode of a pass, full screen on white, drawn from the pass's barcode message; a tap closes it. */
class BarcodeFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, so the full-screen, title-free light theme is in place before the
        // dialog is built.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Light_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_barcode, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dismiss() returns Unit, so the elvis both closes the dialog and leaves onViewCreated
        // when the argument or its pass is missing.
        val pass = requireArguments().getParcelable<SdkPass>(KEY_PASS)?.pass ?: return dismiss()

        val metrics = resources.displayMetrics
        // 90% of the shorter side, so the same size fits either orientation: a 1080×2340 screen
        // gives 972.
        val width = min(metrics.widthPixels, metrics.heightPixels) * 9 / 10
        val square = pass.barcodeFormat in SQUARE_FORMATS
        // QR, Aztec and Data Matrix get a square bitmap; other formats are three times wider than
        // tall, so 972 wide gives 972×324.
        val barcode = pass.createBarcodeBitmap(width, if (square) width else width / 3, Color.WHITE)

        // A null result from createBarcodeBitmap leaves the image view empty.
        view.findViewById<ImageView>(R.id.barcode_image)!!.setImageBitmap(barcode?.nativeBitmap as Bitmap?)
        // Null or empty alternative text falls back to the raw barcode message.
        view.findViewById<TextView>(R.id.barcode_text)!!.text = pass.barcode?.altText.takeUnless { it.isNullOrEmpty() } ?: pass.barcodeMessage
        view.setOnClickListener { dismiss() }
    }

    companion object {
        private const val KEY_PASS = "pass"

        private val SQUARE_FORMATS = setOf(
            PKBarcodeFormat.PKBarcodeFormatQR,
            PKBarcodeFormat.PKBarcodeFormatAztec,
            PKBarcodeFormat.PKBarcodeFormatDataMatrix
        )

        /**
         * The pass is stored in the fragment arguments under KEY_PASS, so it is still there when
         * the fragment is recreated.
         */
        fun newInstance(pass: SdkPass) = BarcodeFragment().apply { arguments = bundleOf(KEY_PASS to pass) }
    }
}
