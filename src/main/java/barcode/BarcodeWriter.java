/*
 * Turns a pass barcode format and message text into a coloured bitmap. create maps the pass format
 * enum onto a ZXing BarcodeFormat and keeps the two colours. encode asks ZXing for a BitMatrix and
 * paints each set module in the foreground colour and every other module in the background colour.
 * A writer holds only those three final values, so one instance can encode any number of messages.
 */
package barcode;

import com.garvarix.passwallet.common.dataobjects.Pass.PKBarcodeFormat;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import app.canvas.AndroidBitmap;

public class BarcodeWriter {

    private final BarcodeFormat format;
    private final int foreground;
    private final int background;

    private BarcodeWriter(BarcodeFormat format, int foreground, int background) {
        this.format = format;
        this.foreground = foreground;
        this.background = background;
    }

    /**
     * Returns null for a null format and for any enum value not listed below, so callers must
     * check the result before calling encode.
     */
    public static BarcodeWriter create(PKBarcodeFormat pkFormat, int foreground, int background) {
        if (pkFormat == null) {
            return null;
        }
        BarcodeFormat format;
        switch (pkFormat) {
            case PKBarcodeFormatQR: format = BarcodeFormat.QR_CODE; break;
            case PKBarcodeFormatPDF417: format = BarcodeFormat.PDF_417; break;
            case PKBarcodeFormatAztec: format = BarcodeFormat.AZTEC; break;
            case PKBarcodeFormatCode128: format = BarcodeFormat.CODE_128; break;
            case PKBarcodeFormatCode39: format = BarcodeFormat.CODE_39; break;
            case PKBarcodeFormatCode93: format = BarcodeFormat.CODE_93; break;
            case PKBarcodeFormatEAN8: format = BarcodeFormat.EAN_8; break;
            case PKBarcodeFormatEAN13: format = BarcodeFormat.EAN_13; break;
            case PKBarcodeFormatCodaBar: format = BarcodeFormat.CODABAR; break;
            case PKBarcodeFormatUPCA: format = BarcodeFormat.UPC_A; break;
            case PKBarcodeFormatUPCE: format = BarcodeFormat.UPC_E; break;
            case PKBarcodeFormatITF: format = BarcodeFormat.ITF; break;
            case PKBarcodeFormatDataMatrix: format = BarcodeFormat.DATA_MATRIX; break;
            default: return null;
        }
        return new BarcodeWriter(format, foreground, background);
    }

    public AndroidBitmap encode(String message, int width, int height) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // The hints ask for UTF-8 text and a zero-width quiet zone, so the code fills the bitmap
        // edge to edge.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix matrix = new MultiFormatWriter().encode(message, format, width, height, hints);
        // The bitmap is sized from the matrix rather than from width and height, because ZXing can
        // return a larger matrix when the code needs more modules.
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The array is row-major. With w = 4, the module at x = 1, y = 2 lands at index 2
                // * 4 + 1 = 9.
                pixels[y * w + x] = matrix.get(x, y) ? foreground : background;
            }
        }
        AndroidBitmap bitmap = new AndroidBitmap(w, h);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
