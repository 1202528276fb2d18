/*
 * Lays out and draws a pass onto an AndroidBitmap sized from the screen width, and returns that
 * bitmap, watermarked for demo passes. updateLayoutScale must run first, through the two-argument
 * constructor or applyPassColors, because width, height, margin, scale and every metric in
 * settings derive from the screen width. renderPass then fills the background, draws the top row,
 * and stacks field bands downward with createBelowRect according to the pass style. It finishes
 * with the barcode box, the footer image and the card mask. The layout helpers read the pass and
 * canvasBitmap fields that renderPass sets, and colors held in settings are swapped temporarily by
 * layoutPrimaryFields. A companion-level cache shared by all instances keeps ticket masks keyed by
 * image path, and an optional ProgressListener receives percentages between steps.
 */
package app.layout

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.Log
import androidx.annotation.ColorInt
import uk.co.obvetia.ravlib.platform.ui.AppContext
import app.cache.BitmapCache
import app.canvas.AndroidBitmap
import app.canvas.HsvColorModel
import app.canvas.PassHelper
import app.canvas.TimeZoneOffset
import color.ColorMode
import app.crypto.EncryptionEngine
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.ArgbColor
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.common.dataobjects.StandardFieldDictionary
import com.garvarix.passwallet.common.renderer.RenDictionaryItem
import com.garvarix.passwallet.common.renderer.RenImageItem
import com.garvarix.passwallet.common.renderer.RenItem
import com.garvarix.passwallet.common.renderer.RenRect
import com.garvarix.passwallet.common.renderer.RenRegion
import com.garvarix.passwallet.platform.RavArrayListSerializable
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.utils.DisplayUtils
import java.io.IOException
import java.util.Locale

/**
 * Renders pass objects into bitmaps for display in list views.
 *
 * Handles layout calculations, text measurement, image positioning,
 * and visual effects like watermarks and borders. Ticket masks are
 * cached between renders.
 */
class PassRenderer {
    /**
     * Layout metrics and colors shared with every RenRegion and RenDictionaryItem created here.
     * updateLayoutScale fills the metrics. applyPassColors puts color values into elevation,
     * strokeWidth and radius, so those three fields hold ARGB ints rather than lengths.
     */
    val settings: ViewParams = ViewParams()
    /**
     * Set through setProgressListener; while it is null, updateProgress neither stores nor reports
     * a percentage.
     */
    private var progressListener: ProgressListener? = null
    /**
     * Outer spacing of 15 pixels per 480 of width (720 wide gives 22), used by getHeaderRect and
     * around the barcode in drawPassTextOn.
     */
    var margin: Int = 0
    /**
     * Card size in pixels as returned by computeScreenSize; after the no-argument constructor both
     * stay 0 until updateLayoutScale runs through applyPassColors or renderPass.
     */
    var width: Int = 0
    var height: Int = 0
    /**
     * Bitmap that drawBackground, drawStripImage and drawPassText draw into; renderPass and
     * renderPassImage assign it, so those helpers draw nothing before a render has begun.
     */
    var canvasBitmap: AndroidBitmap? = null
    /**
     * Pass being rendered, set by applyPassColors; while it is null most layout helpers return
     * their input rectangle or nothing.
     */
    var pass: Pass? = null
    /**
     * True when either card dimension is at most 320 pixels; passed to the pass image getters to
     * choose which path they return.
     */
    var isSmallScreen: Boolean = false
    /**
     * Last percentage sent to the listener; steps 3 and 4 add to it, so it accumulates over a
     * single render.
     */
    var progress: Int = 0
    /**
     * Image scale of width / 320, 1.5 at width 480; getImageScale halves it for retina-named
     * images.
     */
    var scale: Float = 1.0f
    /**
     * Pass type identifiers that, together with the demo grouping identifier, make
     * applyWatermarkIfDemo stamp the result.
     */
    private val alternateLayoutTypes: List<String> =
        listOf("passwallet.coupon.demo", "passwallet.coupon.eventTicket", "passwallet.storeCard.demo")

    /**
     * Creates a renderer for use when screen dimensions haven't been set.
     * Dimensions will be provided later via applyPassColors().
     */
    constructor() {
        // The shared cache is only created here and only once. If only two-argument instances
        // exist it stays null, and createTicketMask then returns masks without storing them.
        if (bitmapCache == null) {
            bitmapCache = BitmapCache(16 * 1024 * 1024) { }
        }
    }

    /**
     * Creates a renderer configured for specific screen dimensions.
     * @param screenW Screen width in pixels
     * @param screenH Screen height in pixels
     */
    constructor(screenW: Int, screenH: Int) {
        // Sets all dimensions and metrics at once; pass and colors stay unset until
        // applyPassColors.
        updateLayoutScale(screenW, screenH)
    }

    /**
     * Adds date info flags to the current pass when value is a field dictionary containing a date
     * or time: flag true adds 1 and false adds 2. Top fields call it with true, primary fields
     * with false, and layoutItems chooses by bit 1 of its flags. Other values, and a null pass,
     * change nothing.
     */
    fun applyDictionaryFlags(value: Any?, flag: Boolean) {
        val dateFlags = if (flag) 1 else 2
        if (value != null && value is StandardFieldDictionary) {
            if (value.containsDateOrTime()) {
                pass?.addDateInfoFlags(dateFlags)
            }
        }
    }

    /**
     * Empties the LRU part of the cache shared by every renderer, so the next drawCardBorder
     * reloads its mask from disk.
     */
    fun clearCache() {
        bitmapCache?.lruCache?.evictAll()
    }

    /**
     * Stores the pass, recomputes dimensions, and writes three ARGB colors into settings.
     * elevation is the background fill, strokeWidth the value color and radius the label color, as
     * drawBackground and the field items read them.
     */
    fun applyPassColors(pass: Pass, screenW: Int, screenH: Int, inverted: Boolean) {
        this.pass = pass
        updateLayoutScale(screenW, screenH)
        // Inverted mode derives both text colors from the background. An average channel below 136
        // picks -1, otherwise -16777216, and labels reuse the value color. For example, a
        // background averaging 100 gets -1 for both.
        if (inverted) {
            val background: ArgbColor = HsvColorModel(pass.getBackgroundColor())
            if (-1 == background.getArgb()) {
                background.setArgb(-1)
            }
            val text: ArgbColor = HsvColorModel(background.getArgb())
            text.boostContrast()
            if (background.getAverageChannel() < 136.0f) {
                text.setArgb(-1)
            } else {
                text.setArgb(-16777216)
            }
            settings.elevation = background.getArgb()
            settings.strokeWidth = text.getArgb()
            settings.radius = settings.strokeWidth
            return
        } else {
            settings.strokeWidth = pass.getForegroundColor()
            settings.elevation = pass.getBackgroundColor()
            settings.radius = pass.getLabelColor()
            // Passes not created from the server that carry a non-empty background image get label
            // color -1 and value color -3355444 instead of the pass colors. drawBackground paints
            // its blurred image under the same condition, except for store cards and coupons.
            if (!pass.isCreatedFromServer()) {
                if (pass.getBackgroundImagePath(false) != null) {
                    if (EncryptionEngine.isNotEmpty(pass.getBackgroundImagePath(false))) {
                        settings.radius = -1
                        settings.strokeWidth = -3355444
                    }
                }
            }
            return
        }
    }

    /**
     * Loads the flat image scaled to the card size and stores it in the shared cache under its
     * path, replacing any earlier entry; drawCardBorder calls it on a miss or a size mismatch.
     */
    fun createTicketMask(path: String, maskWidth: Int, maskHeight: Int): AndroidBitmap {
        val ticketMask = AndroidBitmap.loadScaled(path, maskWidth, maskHeight)
        bitmapCache?.put(path, ticketMask)
        return ticketMask
    }

    /**
     * Renders a pass to a bitmap for list display.
     *
     * Creates a complete visual representation of the pass including
     * header, body content, and optional footer elements.
     *
     * @param pass Pass to render
     * @param screenW Screen width in pixels
     * @param screenH Screen height in pixels
     * @param inverted Whether to render with inverted colors
     * @return Rendered bitmap
     */
    fun renderPass(pass: Pass, screenW: Int, screenH: Int, inverted: Boolean): AndroidBitmap {
        // Must come first: it sets the pass, width, height and colors that every later step reads.
        applyPassColors(pass, screenW, screenH, inverted)
        pass.getCurrentLanguage()
        // Steps 0 and 1 surround the localisation calls; without a listener they only poll
        // cancellation.
        updateProgress(0)
        pass.applyLocalizedStrings()

        PassbookController.getInstance().renderBothSizes(pass.getPassType())
        
        updateProgress(1)
        // The canvas is stored in canvasBitmap before drawing, because drawBackground,
        // drawStripImage and drawPassText draw into that field rather than a parameter.
        val canvas = AndroidBitmap(this.width, this.height)
        this.canvasBitmap = canvas
        // Filled with a constant first; drawBackground then repaints it with settings.elevation.
        canvas.fillCanvas(-16777216)
        drawBackground(inverted)
        
        // Passes rendered from a front image skip the field layout
        if (pass.isCreateTypeTwo()) {
            return renderPassImage(canvas, pass, screenW)
        }
        
        pass.setRenderedTzOffset(TimeZoneOffset.currentOffsetMillis())
        // Each layout step returns the rectangle it used, and createBelowRect turns that into the
        // next band one gap lower. A band with no fields returns height 0, so no gap is added for
        // it.
        val headerRect = this.getHeaderRect()
        var rect = layoutTopFields(canvas, headerRect, inverted)
        when {
            // Store cards: the primary band, then secondary and auxiliary fields combined by
            // layoutBackFields.
            pass.isStoreCard() -> {
                val storeCardSecondaryRect = layoutPrimaryFields(canvas, this.settings.maxHeight, this.settings.paddingBottom, createBelowRect(rect, this.settings.gravity), inverted)
                rect = layoutBackFields(canvas, this.settings.marginBottom, this.settings.paddingTop, createBelowRect(storeCardSecondaryRect, this.settings.gravity), inverted)
            }
            // Coupons: primary fields, then the secondary group read by layoutHeaderFields, then
            // the auxiliary group read by layoutSecondaryFields.
            pass.isCoupon() -> {
                val secondaryAboveHeaderRect = layoutPrimaryFields(canvas, this.settings.maxHeight, this.settings.paddingBottom, createBelowRect(rect, this.settings.gravity), inverted)
                val headerFieldsRect = layoutHeaderFields(canvas, this.settings.marginBottom, this.settings.paddingTop, createBelowRect(secondaryAboveHeaderRect, this.settings.gravity), inverted)
                rect = layoutSecondaryFields(canvas, this.settings.marginBottom, this.settings.paddingTop, createBelowRect(headerFieldsRect, this.settings.gravity), inverted)
            }
            // Boarding passes use smaller primary sizes (16 and 58 at width 480). The auxiliary
            // band comes before the secondary band, with the wider minWidth gap (30 at width 480)
            // before the last one.
            pass.isBoardingPass() -> {
                val primaryFieldsRect = layoutPrimaryFields(canvas, this.settings.marginTop, this.settings.paddingRight, createBelowRect(rect, this.settings.gravity), inverted)
                val secondaryFieldsRect = layoutSecondaryFields(canvas, this.settings.marginTop, this.settings.marginRight, createBelowRect(primaryFieldsRect, this.settings.gravity), inverted)
                rect = layoutHeaderFields(canvas, this.settings.marginTop, this.settings.marginRight, createBelowRect(secondaryFieldsRect, this.settings.minWidth), inverted)
            }
            else -> {
                // Other styles draw the thumbnail in a region anchored at the right of the header
                // rectangle. Without a thumbnail the region gets width 0 and the band height, so
                // later width subtractions are unaffected. Styles that are neither event tickets
                // nor generic get no further bands, and rect stays the top row.
                var logoRect = createBelowRect(rect, this.settings.gravity)
                val logoImage = this.createLogoItem()
                if (pass.isGeneric() && logoImage != null) {
                    // Generic passes give the thumbnail a border about 1.94 percent of the card
                    // width, 9 pixels at width 480.
                    logoImage.setBorderStyle((this.width.toFloat() * 0.019400353f).toInt(), -1, -2146430960, -2143272896)
                }
                val border = RenRegion(this.settings)
                logoImage?.let {
                    border.alignment = 2
                    border.addItem(it)
                    border.setPosition(headerRect.right - this.settings.height, logoRect.top)
                    border.layoutChildren(logoRect)
                    border.draw(canvas, inverted)
                    border.prepareImageItems()
                } ?: run {
                    border.width = 0
                    border.height = logoRect.height
                }
                // Event tickets narrow the primary and secondary bands by the region width, plus
                // settings.height when a thumbnail exists, and both bands end at the region
                // bottom.
                if (pass.isEventTicket()) {
                    val logoOffset = if (this.hasThumbnail()) this.settings.height else 0
                    val headerFieldsRect = RenRect(headerRect.left, logoRect.top, headerRect.right - logoOffset - border.width, border.bottom)
                    val primaryFieldsRect = this.createBelowRect(this.layoutPrimaryFields(canvas, this.settings.paddingLeft, this.settings.paddingTop, headerFieldsRect, inverted), this.settings.gravity)
                    val secondaryRect = RenRect(headerRect.left, primaryFieldsRect.top, headerRect.right - logoOffset - border.width, border.bottom)
                    val headerFieldsResult = this.layoutHeaderFields(canvas, this.settings.marginBottom, this.settings.paddingTop, secondaryRect, inverted)
                    if (logoImage != null) {
                        // If the thumbnail reaches below the secondary band, the band is stretched
                        // to the thumbnail bottom so the auxiliary band starts under the image.
                        if (border.bottom > headerFieldsResult.bottom) {
                            if (this.hasThumbnail()) {
                                headerFieldsResult.height = headerFieldsResult.height + (border.bottom - headerFieldsResult.bottom)
                            }
                        }
                    }
                    rect = this.layoutSecondaryFields(canvas, this.settings.marginBottom, this.settings.paddingLeft, this.createBelowRect(headerFieldsResult, this.settings.gravity), inverted)
                } else {
                    // Generic passes narrow only the primary band beside the thumbnail, and use
                    // the larger paddingRight value size only when a thumbnail exists (58 against
                    // 28 at width 480).
                    if (pass.isGeneric()) {
                        val logoOffset = if (this.hasThumbnail()) this.settings.height else 0
                        val headerFieldsRect = RenRect(headerRect.left, logoRect.top, headerRect.right - logoOffset - border.width, border.bottom)
                        val primaryPaddingRight = if (this.hasThumbnail()) this.settings.paddingRight else this.settings.paddingTop
                        val primaryFieldsRect = this.layoutPrimaryFields(canvas, this.settings.paddingLeft, primaryPaddingRight, headerFieldsRect, inverted)
                        logoRect = this.createBelowRect(primaryFieldsRect, this.settings.gravity)
                        if (logoImage != null) {
                            if (border.bottom > primaryFieldsRect.bottom) {
                                if (this.hasThumbnail()) {
                                    primaryFieldsRect.height = primaryFieldsRect.height + (border.bottom - primaryFieldsRect.bottom)
                                    logoRect = this.createBelowRect(primaryFieldsRect, this.settings.gravity)
                                }
                            }
                        }
                        // With a barcode format other than PDF417, the secondary band spans the
                        // full header width. With PDF417 or no format, it is bounded by logoRect
                        // and also stretched below the thumbnail.
                        if (pass.getBarcodeFormat() != Pass.PKBarcodeFormat.PKBarcodeFormatPDF417 && pass.getBarcodeFormat() != null) {
                            val secondaryFieldsRect = this.layoutHeaderFields(canvas, this.settings.marginBottom, this.settings.paddingTop, RenRect(headerRect.left, logoRect.top, headerRect.right, headerRect.bottom), inverted)
                            rect = this.layoutSecondaryFields(canvas, this.settings.marginBottom, this.settings.paddingLeft, this.createBelowRect(secondaryFieldsRect, this.settings.gravity), inverted)
                        } else {
                            val rect3 = this.layoutHeaderFields(canvas, this.settings.marginBottom, this.settings.paddingTop, RenRect(headerRect.left, logoRect.top, headerRect.right, logoRect.bottom), inverted)
                            if (logoImage != null) {
                                if (border.bottom > rect3.bottom && this.hasThumbnail()) {
                                    rect3.height = rect3.height + (border.bottom - rect3.bottom)
                                }
                            }
                            rect = this.layoutSecondaryFields(canvas, this.settings.marginBottom, this.settings.paddingLeft, this.createBelowRect(rect3, this.settings.gravity), inverted)
                        }
                    }
                }
            }
        }
        // Everything below the last band becomes the barcode area, and that rectangle is also
        // stored on the pass.
        val contentRect = createBelowRect(rect, settings.gravity)
        pass.setContentRect(contentRect)
        drawPassText(contentRect, pass, inverted)
        
        // An inverted render skips progress step 5 and the card mask.
        if (!inverted) {
            updateProgress(5)
            if (PassHelper.isAvailable()) {
                drawCardBorder(canvas, true)
            }
        }
        
        // Get the final bitmap and apply watermark if it's a demo/sample pass
        val nativeBitmap = canvas.getNativeBitmap() as Bitmap
        val watermarkedBitmap = applyWatermarkIfDemo(nativeBitmap, pass)
        
        val finalBitmap = AndroidBitmap(watermarkedBitmap)
        
        // canvasBitmap ends up pointing at the returned bitmap, which may be the watermarked copy.
        this.canvasBitmap = finalBitmap
        return finalBitmap
    }

    /**
     * Renders a pass from its front image.
     */
    fun renderPassImage(canvas: AndroidBitmap, pass: Pass, screenW: Int): AndroidBitmap {
        // If the front image cannot be loaded, the canvas is returned with only the background
        // that renderPass already drew.
        val bitmap = EncryptionEngine.getBitmap(pass.getFrontBitmapPath()) ?: return canvas
        // Stretched to the full screen width and 0.63084114 of it in height, for example 480 by
        // 302.
        val resizedBitmap = bitmap.scaled(screenW, (screenW * 0.63084114f).toInt())
        val backgroundColor: ArgbColor = HsvColorModel(pass.getBackgroundColor())
        if (-1 == backgroundColor.getArgb()) {
            backgroundColor.setArgb(-1)
        }
        // Tinted at strength 40 with the background color. The source is freed here and the
        // resized copy once drawn, so neither outlives this call.
        resizedBitmap.tintWithColor(40, backgroundColor.getArgb())
        bitmap.recycle()
        val rect = RenRect(0, 0, screenW, resizedBitmap.getHeight2())
        RenImageItem(resizedBitmap).draw(canvas, false)
        resizedBitmap.recycle()
        // The barcode area is laid out one gravity gap below the image, through the same
        // drawPassText path as a field-based render.
        drawPassText(createBelowRect(rect, settings.gravity), pass, false)
        updateProgress(5)
        if (PassHelper.isAvailable()) {
            drawCardBorder(canvas, true)
        }
        this.canvasBitmap = canvas
        return canvas
    }

    /**
     * Scales a bitmap to fit within specified maximum dimensions while maintaining aspect ratio.
     * @param bitmap Bitmap to scale
     * @param scaleFactor Initial scale factor to apply
     * @param maxW Maximum allowed width
     * @param maxH Maximum allowed height
     * @return Scaled bitmap
     */
    fun scaleToFit(bitmap: AndroidBitmap, scaleFactor: Float, maxW: Int, maxH: Int): AndroidBitmap {
        var heightFloat = bitmap.getHeight2().toFloat()
        var widthFloat = bitmap.width.toFloat()
        var newHeight = heightFloat * scaleFactor
        var newWidth = widthFloat * scaleFactor
        // Height is clamped first and width second, so the result fits both limits with the aspect
        // ratio kept. A 200 by 100 bitmap at scale 1.5 becomes 300 by 150; with limits 240 by 200
        // only the width step applies, giving 240 by 120.
        if (newHeight > maxH) {
            val scaleByHeight = maxH / newHeight
            newHeight *= scaleByHeight
            newWidth *= scaleByHeight
        }
        if (newWidth > maxW) {
            val scaleByWidth = maxW / newWidth
            newHeight *= scaleByWidth
            newWidth *= scaleByWidth
        }
        // Sizes are truncated to Int. The input is not recycled here; loadScaledImage and
        // scaleImage do that after calling.
        val scaledBitmap = bitmap.scaled(newWidth.toInt(), newHeight.toInt())
        return scaledBitmap
    }

    /**
     * Creates a barcode bitmap from pass data.
     * @param pass Pass containing barcode data
     * @param barcodeWidth Desired width
     * @param barcodeHeight Desired height
     * @param padding Margin size
     * @param rotation Rotation flag (1 rotates the barcode)
     * @param inverted Whether to use inverted colors
     * @return Barcode bitmap, or null if no barcode data
     */
    fun createBarcode(pass: Pass?, barcodeWidth: Int, barcodeHeight: Int, padding: Int, rotation: Int, inverted: Boolean): AndroidBitmap? {
        if (pass == null) {
            return null
        }
        var barcodeBitmap: AndroidBitmap? = null
        // Text-format barcodes are drawn as text by renderTextBarcode instead of being encoded.
        if (pass.getBarcodeFormat() == Pass.PKBarcodeFormat.PKBarcodeFormatText) {
            barcodeBitmap = renderTextBarcode(pass, barcodeWidth, barcodeHeight, inverted)
        } else {
            // When the pass cannot produce a barcode at the requested size, two larger sizes
            // follow, each adding twice the padding. For 300 by 200 with padding 16, that is 332
            // by 232 and then 364 by 264. If all three fail the result is null.
            barcodeBitmap = pass.createBarcodeBitmap(barcodeWidth, barcodeHeight, 16777215)
            if (barcodeBitmap == null) {
                val doubleMargin = padding * 2
                val widthWithMargin = barcodeWidth + doubleMargin
                val heightWithMargin = barcodeHeight + doubleMargin
                barcodeBitmap = pass.createBarcodeBitmap(widthWithMargin, heightWithMargin, 16777215)
                if (barcodeBitmap == null) {
                    barcodeBitmap = pass.createBarcodeBitmap(widthWithMargin + doubleMargin, heightWithMargin + doubleMargin, 16777215)
                }
            }
        }
        // Rotation 1 replaces the barcode with its rotated copy and frees the upright one; any
        // other value returns it as drawn.
        if (rotation == 1) {
            var rotatedBitmap: AndroidBitmap? = null
            if (barcodeBitmap != null) {
                rotatedBitmap = barcodeBitmap.rotate(1)
            }
            barcodeBitmap?.recycle()
            barcodeBitmap = rotatedBitmap
        }
        return barcodeBitmap
    }

    /**
     * Same as renderPass, but any Exception is printed and turned into null, so callers must
     * handle a missing bitmap.
     */
    fun renderPassSafely(pass: Pass, screenW: Int, screenH: Int, inverted: Boolean): AndroidBitmap? {
        return try {
            renderPass(pass, screenW, screenH, inverted)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Creates a bitmap as wide as the image and 35 dp tall, then draws the image at the origin.
     * The result holds only the top 35 dp of the image, and the input is not recycled.
     */
    fun addBottomStrip(image: AndroidBitmap): AndroidBitmap {
        val context = AppContext.getContext()
        val pixels = DisplayUtils.toPixels(context, 35.0f)
        val height = pixels.toInt()
        val composite = AndroidBitmap(image.width, height)
        composite.drawBitmapAt(image, 0, 0)
        return composite
    }

    /**
     * Adds a pass icon overlay to existing bitmap.
     * @param pass Pass to create icon from
     * @return Bitmap with icon overlay
     */
    fun drawPassIcon(pass: Pass): AndroidBitmap? {
        val iconResource = PassHelper.getUpdateIcon()
        var stripBitmap: AndroidBitmap? = null
        // Without the update icon resource, or if it fails to load, null is returned and no pass
        // icon is read.
        if (iconResource != null) {
            stripBitmap = AndroidBitmap.loadFromSettings(iconResource)
        }
        if (stripBitmap != null) {
            val iconFile: String? = pass.getIconPath()
            var passIcon: AndroidBitmap? = null
            if (iconFile != null) {
                passIcon = EncryptionEngine.getBitmap(iconFile)
            } else {
                passIcon = AndroidBitmap.loadFromSettings(PassHelper.getDefaultPassIcon())
                val iconPath = pass.getPassFolderPath() + "icon.png"
                if (passIcon != null) {
                    try {
                        passIcon.compressTo(1, 100, iconPath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
            if (passIcon != null) {
                // The icon is scaled to a square 80 percent of the strip height, centered
                // horizontally and bottom-aligned, and only its top 95 percent of rows is copied.
                // A 100-pixel strip gets an 80 by 80 icon at y 20 with 76 rows drawn.
                val targetSize = 0.8f
                val scaledIcon = passIcon.scaled((stripBitmap.getHeight2().toFloat() * targetSize).toInt(), (stripBitmap.getHeight2().toFloat() * targetSize).toInt())
                val centerX = stripBitmap.width / 2
                val iconHeight = (scaledIcon.getHeight2().toFloat() * 0.95f).toInt()
                stripBitmap.drawBitmapRegion(scaledIcon, centerX - (scaledIcon.width / 2), stripBitmap.getHeight2() - scaledIcon.getHeight2(), 0, 0, scaledIcon.width, iconHeight)
            }
        }
        return stripBitmap
    }

    /**
     * Keeps the top 0.30448717 of the image height at full width, for example 214 of 705 rows; the
     * input is not recycled.
     */
    fun cropHeader(image: AndroidBitmap): AndroidBitmap {
        val croppedHeight = (image.getHeight2().toFloat() * 0.30448717f).toInt()
        val croppedBitmap = AndroidBitmap(image.width, croppedHeight)
        croppedBitmap.drawBitmapAt(image, 0, 0)
        return croppedBitmap
    }

    /**
     * Computes the top row. The sides are inset by width times 0.041666668, the top is height
     * times 0.0037700282 plus margin, and the height is height times 0.10650887. For a 480 by 705
     * card with margin 15, this gives left 20, top 17, right 460 and bottom 92.
     */
    fun getHeaderRect(): RenRect {
        val h = this.height
        val factor = 0.0037700282f
        val offset = h.toFloat() * factor.toFloat() + this.margin
        val top = offset.toInt()
        val paddingFactor = 0.041666668f
        val offset2 = this.width.toFloat() * paddingFactor.toFloat()
        val paddingLeft = offset2.toInt()
        val heightFactor = 0.10650887f
        val offset3 = this.height.toFloat() * heightFactor.toFloat()
        val headerHeight = offset3.toInt()
        return RenRect(paddingLeft, top, this.width - paddingLeft, headerHeight + top)
    }

    /**
     * Returns the thumbnail as an image item scaled within gravity times 6 by gravity times 8 (96
     * by 128 at width 480), or null when the pass has none or it fails to load.
     */
    fun createLogoItem(): RenImageItem? {
        val currentPass = this.pass
        var item: RenImageItem? = null
        val thumbnailPath: String? = currentPass?.getThumbnailImagePath(this.isSmallScreen)
        thumbnailPath?.let {
            val image = this.loadScaledImage(it, this.settings.gravity * 6, this.settings.gravity * 8, true)
            image?.let { itm -> item = RenImageItem(itm) }
        }
        return item
    }

    /**
     * Loads through EncryptionEngine and scales by getImageScale, capped at 1 when allowUpscale is
     * false, within maxWidth by maxHeight. The loaded original is recycled and only the scaled
     * copy is returned; a failed load gives null.
     */
    fun loadScaledImage(path: String, maxWidth: Int, maxHeight: Int, allowUpscale: Boolean): AndroidBitmap? {
        val image = EncryptionEngine.getBitmap(path)
        val scaledImage: AndroidBitmap? = image?.let {
            val scale = this.getImageScale(path)
            val finalScale: Float = if (!allowUpscale && scale > 1.0f) 1.0f else scale
            val scaledBitmap = this.scaleToFit(it, finalScale, maxWidth, maxHeight)
            it.recycle()
            scaledBitmap
        }
        return scaledImage
    }

    /**
     * Scales an already loaded bitmap by the renderer scale to fit the limits and recycles the
     * input, so callers must use only the returned bitmap; null input returns null.
     */
    fun scaleImage(image: AndroidBitmap?, maxWidth: Int, maxHeight: Int, allowUpscale: Boolean): AndroidBitmap? {
        return image?.let {
            val scaledImage = this.scaleToFit(it, this.scale, maxWidth, maxHeight)
            it.recycle()
            scaledImage
        } ?: image
    }

    /**
     * Maps steps to percentages: 0 is 10, 1 is 20, 2 is 30, 3 and 4 each add 20, and 5 is 85. A
     * store card reports 10, 20, 30, 50, 85; a boarding pass reports 10, 20, 30, 50, 70, 85.
     * checkCancelled runs with or without a listener.
     */
    fun updateProgress(step: Int) {
        val listener = progressListener
        listener?.let { l ->
            when (step) {
                0 -> this.progress = 10
                1 -> this.progress = 20
                2 -> this.progress = 30
                3, 4 -> this.progress += 20
                5 -> this.progress = 85
            }
            l.onProgress(this.progress)
        }
        checkCancelled()
    }

    /**
     * True when the pass gives a thumbnail path for the current screen size; false without a pass.
     */
    fun hasThumbnail(): Boolean = this.pass?.getThumbnailImagePath(this.isSmallScreen) != null

    /**
     * Returns the band below rect, using the same side inset as getHeaderRect, starting gap pixels
     * lower and running to the card bottom. A rect of height 0 adds no gap. At width 480, top 17,
     * height 75 and gap 16 give left 20, top 108 and right 460.
     */
    fun createBelowRect(rect: RenRect, gap: Int): RenRect {
        val paddingFactor = 0.041666668f
        val paddingValue = this.width.toFloat() * paddingFactor.toFloat()
        val padding = paddingValue.toInt()
        val gapValue = if (rect.height == 0) 0 else gap
        val top = rect.top + rect.height + gapValue
        val bottom = this.height
        return RenRect(padding, top, this.width - padding, bottom)
    }

    /**
     * Draws the barcode message as text, shrinking the font by one from paddingTop down to
     * marginBottom until its measured height fits maxHeight (sizes 28 to 20 at width 480).
     * fontSize 0 marks that even the smallest size is too tall.
     */
    fun renderTextBarcode(pass: Pass, width: Int, maxHeight: Int, inverted: Boolean): AndroidBitmap {
        val text = pass.getBarcodeMessage()
        val tempBitmap = AndroidBitmap(width, maxHeight)
        var fontSize = this.settings.paddingTop
        val minFontSize = this.settings.marginBottom
        var textHeight = 0
        var lineCount = 0

        // If the minimum is already larger than the starting size, the loop is skipped and the
        // fallback below applies.
        if (minFontSize <= fontSize) {
            while (true) {
                textHeight = AndroidBitmap.measureTextHeight(fontSize, text, this.width, Typeface.DEFAULT)
                lineCount = tempBitmap.countLinesWithSize(fontSize, text)
                if (textHeight <= maxHeight) {
                    break
                }

                if (fontSize == minFontSize) {
                    fontSize = 0
                    break
                }

                fontSize--
            }
        } else {
            fontSize = 0
        }

        val shrunk: Boolean

        // At size 20, text measuring 90 pixels over 3 lines gives a pitch of 30; with maxHeight
        // 70, 2 lines fit and the output is 60 pixels tall.
        if (fontSize == 0) {
            // Text does not fit even at the smallest size: keep as many whole lines as fit
            fontSize = this.settings.marginBottom
            val lines = tempBitmap.countLinesWithSize(this.settings.marginBottom, text)
            val linePitch = AndroidBitmap.measureTextHeight(this.settings.marginBottom, text, this.width, Typeface.DEFAULT) / lines
            lineCount = maxHeight / linePitch
            textHeight = lineCount * linePitch
            shrunk = true
        } else {
            shrunk = false
        }

        val finalTempBitmap = tempBitmap
        // The text is drawn on the full-height temporary bitmap, then copied into one only
        // textHeight tall, and the temporary bitmap is recycled.
        finalTempBitmap.drawText(text, -16777216, fontSize, 0, 16, RenRect(width, textHeight), lineCount, !shrunk, inverted, false, false)
        val finalBitmap = AndroidBitmap(width, textHeight)
        finalBitmap.drawBitmapAt(finalTempBitmap, 0, 0)
        finalTempBitmap.recycle()
        return finalBitmap
    }

    /**
     * Names recognised as retina images use half the renderer scale, 0.75 instead of 1.5 at width
     * 480.
     */
    fun getImageScale(path: String): Float {
        return if (Pass.isRetinaImageName(path)) this.scale / 2 else this.scale
    }

    /**
     * Only mode 4 has an effect: it sets the item's minimum sizes from settings according to the
     * pass type number. Other type numbers, or a null pass, leave the item unchanged.
     */
    fun applyItemAlignment(item: RenItem, mode: Int) {
        if (mode == 4) {
            val pass = this.pass
            val type = pass?.getPassType()
            if (type == 2 || type == 5) {
                item.setMinSizes(this.settings.paddingLeft, this.settings.paddingTop)
            } else if (type == 3 || type == 4) {
                item.setMinSizes(this.settings.marginBottom, this.settings.paddingLeft)
            } else if (type == 1) {
                item.setMinSizes(this.settings.marginLeft, this.settings.marginLeft)
            }
        }
    }

    fun setProgressListener(listener: ProgressListener?) {
        this.progressListener = listener
    }

    /**
     * Called at the end of every updateProgress, and queries the listener's isCancelled when a
     * listener is set.
     */
    fun checkCancelled() {
        val listener = this.progressListener
        listener?.isCancelled()
    }

    /**
     * Keeps at most lineCount lines by cutting at the lineCount-th newline. Text with fewer
     * newlines comes back whole, and 0 returns an empty string. For example, a, newline, b,
     * newline, c gives a, newline, b for 2 and just a for 1.
     */
    fun truncateLines(text: String, lineCount: Int): String {
        if (lineCount == 0) {
            return ""
        }
        var truncatedText = text
        var position = text.indexOf('\n', 0, false)
        var lines = 1
        while (lines < lineCount) {
            if (position == -1 || position >= truncatedText.length - 2) {
                break
            }
            position = truncatedText.indexOf('\n', position + 1, false)
            lines++
        }
        if (position != -1) {
            val endIndex = position
            truncatedText = truncatedText.substring(0, endIndex)
        }
        return truncatedText
    }

    /**
     * Lays out the pass's auxiliary field group with flag bit 2, which limits event-ticket items
     * to one line, then reports step 4. A null pass returns rect unchanged.
     */
    fun layoutSecondaryFields(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, rect: RenRect, inverted: Boolean): RenRect {
        val currentPass = this.pass
        if (currentPass == null) {
            return rect
        }
        val list = this.layoutFields(canvas, labelSize, valueSize, rect, currentPass.getStyleSpecificData().getAuxiliaryFields(), 2, inverted)
        this.updateProgress(4)
        return list
    }

    /**
     * Paints the card background. Inverted, server-created, store card and coupon passes, and
     * passes without a background path, get only the elevation fill. Otherwise the image is loaded
     * at 100 by 100, blurred with radius 4 and stretched over the whole card. If loading fails on
     * a screen that is not small, the path returned for true is tried before the plain fill.
     * Exceptions are printed.
     */
    fun drawBackground(inverted: Boolean) {
        val canvas = this.canvasBitmap
        if (canvas == null) {
            return
        }
        val p = this.pass
        if (p == null) {
            return
        }

        try {
            if (inverted) {
                canvas.fillCanvas(this.settings.elevation)
                return
            } else {
                canvas.fillCanvas(this.settings.elevation)

                if (p.isCreatedFromServer()) {
                    return
                }

                val bgPath: String? = p.getBackgroundImagePath(this.isSmallScreen)
                if (bgPath == null) {
                    return
                }

                if (p.isStoreCard() || p.isCoupon()) {
                    return
                }

                var scaledImage = EncryptionEngine.getScaledBitmap(bgPath, 100, 100)
                if (scaledImage == null && !this.isSmallScreen) {
                    val largePath = p.getBackgroundImagePath(true)
                    scaledImage = EncryptionEngine.getScaledBitmap(largePath, 100, 100)
                }

                val nativeBmp = if (scaledImage != null) scaledImage.getNativeBitmap() else null
                if (nativeBmp != null) {
                    val tempBitmap = scaledImage!!.blur(4)
                    val resizedBitmap = tempBitmap.scaled(this.width, this.height)
                    canvas.drawBitmapAt(resizedBitmap, this.width - resizedBitmap.width, this.height - resizedBitmap.getHeight2())
                    resizedBitmap.recycle()
                } else {
                    canvas.fillCanvas(this.settings.elevation)
                }

                System.gc()
                System.gc()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Draws the barcode area into canvasBitmap; see drawPassTextOn.
     */
    fun drawPassText(rect: RenRect, pass: Pass, inverted: Boolean) {
        drawPassTextOn(this.canvasBitmap, rect, pass, inverted)
    }

    /**
     * Draws the barcode box, its text and the footer image, upward from the card bottom. State is
     * read from this.pass: 0 when it is neither expired nor voided, 1 otherwise, and it is stored
     * through setRenderedState. The pass argument only receives the barcode rectangle.
     */
    fun drawPassTextOn(canvas: AndroidBitmap?, rect: RenRect, pass: Pass, inverted: Boolean) {
        val currentPass = this.pass ?: return

        val gap = this.settings.gravity
        val state: Int = if (!currentPass.isExpired() && !currentPass.isVoided()) {
            0   // Active
        } else {
            1   // Expired or voided
        }

        // Expired or voided passes show the expired text, or a single space, instead of the
        // message. Line breaks in the message become spaces so it measures as one line. Without a
        // barcode there is no text.
        val text: String? = currentPass.getBarcode()?.let { barcode ->
            if (state != 0) {
                PassHelper.getExpiredText(-100) ?: " "
            } else {
                barcode.message?.replace('\r', ' ')?.replace('\n', ' ')
            }
        }

        var textWidth = 0
        var textHeight = 0

        // Width is capped at the card width minus four gaps, 416 at width 480; the height is one
        // line at marginBottom size.
        text?.let {
            if (it.isNotEmpty()) {
                textWidth = AndroidBitmap.measureTextWidth(this.settings.marginBottom, it, Typeface.DEFAULT)
                val maxWidth = this.width - gap * 4
                if (textWidth > maxWidth) textWidth = maxWidth
                textHeight = AndroidBitmap.measureTextHeight(this.settings.marginBottom, " ", textWidth, Typeface.DEFAULT)
            }
        }

        // Loaded here only to reserve its height in the barcode budget; it is reloaded later at
        // its final size.
        val logoPath: String? = currentPass.getFooterImagePath(this.isSmallScreen)
        var footerHeight = 0
        val logo = logoPath?.let { path ->
            val bmp = EncryptionEngine.getBitmap(path)
            footerHeight = bmp?.getHeight2() ?: 0
            bmp
        }

        var barcodeBitmap: AndroidBitmap? = null
        // Margin left around the barcode; dropped when only the enlarged fallback fits
        var barcodeMargin = this.margin

        // Budget width loses four gaps and twice the margin, 480 - 64 - 30 = 386 at width 480. The
        // height is what remains below rect.top after four gaps, the footer, the text line and one
        // margin.
        val maxBarcodeWidth = this.width - gap * 2 - gap * 2 - barcodeMargin * 2
        var maxBarcodeHeight = this.height - rect.top - gap * 2 - gap * 2 - footerHeight - textHeight - barcodeMargin

        // Three attempts: the budget, then one gravity taller, then larger by margin plus four
        // gaps with no padding. The last attempt also drops the margin from later positioning.
        if (currentPass.getBarcode() != null) {
            barcodeBitmap = createBarcode(currentPass, maxBarcodeWidth, maxBarcodeHeight, gap, 0, inverted)
            if (barcodeBitmap == null) {
                maxBarcodeHeight += this.settings.gravity
                barcodeBitmap = createBarcode(currentPass, maxBarcodeWidth, maxBarcodeHeight, gap, 0, inverted)
            }
            if (barcodeBitmap == null) {
                barcodeBitmap = createBarcode(currentPass, maxBarcodeWidth + (this.margin + gap * 4), maxBarcodeHeight + (this.margin + gap * 4), 0, 0, inverted)
                barcodeMargin = 0
            }
        }

        // Without a barcode the text sits two gaps plus the margins above the bottom.
        var textY = this.height - this.settings.gravity * 2 - this.margin - barcodeMargin
        var barcodeHeight = 0
        var barcodeBoxWidth = 0

        if (barcodeBitmap != null) {
            val barcodeWidth = barcodeBitmap.width
            barcodeHeight = barcodeBitmap.getHeight2()
            // The box is as wide as the text plus one gap, but never narrower than the barcode
            // plus two gaps. It covers the barcode, two gaps and the text line, is centered, and
            // starts one gap above the barcode.
            val minBoxWidth = barcodeWidth + gap * 2
            val barcodeX = (this.width - barcodeWidth) / 2
            textY = this.height - barcodeHeight - gap * 2 - barcodeMargin - textHeight
            barcodeBoxWidth = this.settings.gravity + textWidth
            if (barcodeBoxWidth <= minBoxWidth) {
                barcodeBoxWidth = minBoxWidth
            }

            val barcodeRect = RenRect(barcodeBoxWidth, barcodeHeight + gap * 2 + textHeight).apply {
                setPosition((this@PassRenderer.width - barcodeBoxWidth) / 2, textY - gap)
            }

            val radius = this.settings.duration.toFloat()
            // Filled with -1 and outlined using settings.duration as the corner radius (6 at width
            // 480). The barcode is recycled once drawn and the box is recorded on the pass.
            canvas?.fillRoundRect(barcodeRect, -1, radius, radius)
            canvas?.drawRoundRect(barcodeRect, -2143272896, radius, radius, 1)
            canvas?.drawBitmapAt(barcodeBitmap, barcodeX, textY)
            barcodeBitmap.recycle()

            pass.setBarcodeRect(barcodeRect)
        }

        text?.let {
            val textRect = RenRect(textWidth, AndroidBitmap.measureTextHeight(this.settings.marginBottom, " ", textWidth, Typeface.DEFAULT))
            textRect.setPosition(this.width / 2 - textWidth / 2, textY + barcodeHeight + this.settings.height)
            // Centered settings.height below the barcode, in -8355712 for expired or voided passes
            // and -16777216 otherwise.
            canvas?.drawTextSimple(it, if (state != 0) -8355712 else -16777216, this.settings.marginBottom, 0, false, textRect, false, inverted)
        }

        logoPath?.let {
            logo?.let { bmp ->
                val scale = getImageScale(it)
                val scaledWidth = (bmp.width.toFloat() * scale).toInt()
                val scaledHeight = (bmp.getHeight2().toFloat() * scale).toInt()

                val finalWidth: Int
                val finalHeight: Int

                // A footer wider than the barcode box shrinks to the box width with its
                // proportions kept: 400 by 100 against a 300 box becomes 300 by 75.
                if (barcodeBoxWidth > 0 && scaledWidth > barcodeBoxWidth) {
                    val shrink = barcodeBoxWidth.toFloat() / scaledWidth.toFloat()
                    finalWidth = (scaledWidth * shrink).toInt()
                    finalHeight = (scaledHeight * shrink).toInt()
                } else {
                    finalWidth = scaledWidth
                    finalHeight = scaledHeight
                }

                // Reloaded at the target size with upscaling allowed. The first copy is recycled,
                // and the scaled one is centered above the barcode box.
                val scaledLogo = loadScaledImage(it, finalWidth, finalHeight, true)
                bmp.recycle()

                scaledLogo?.let { scaledBmp ->
                    canvas?.drawBitmapAt(scaledBmp, (this.width - scaledBmp.width) / 2, this.height - barcodeHeight - gap * 2 - scaledBmp.getHeight2() - this.settings.height - gap - this.margin - textHeight)
                    scaledBmp.recycle()
                }
            }
        }

        currentPass.setRenderedState(state)
    }

    /**
     * Lays out a field list with fixed region arguments. For a null or empty list it returns rect
     * with height 0, so createBelowRect adds no gap after it.
     */
    fun layoutFields(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, rect: RenRect, list: RavArrayListSerializable?, flags: Int, inverted: Boolean): RenRect =
        if (list != null && list.size > 0) layoutItems(canvas, labelSize, valueSize, list, rect, true, 4, true, flags, inverted) else {
            rect.height = 0
            rect
        }

    /**
     * Forwards with the dictionary-hiding argument fixed to true; its own flag becomes the
     * inverted argument used for drawing.
     */
    fun layoutDictionaries(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, list: RavArrayListSerializable, rect: RenRect, inverted: Boolean, alignment: Int, flag: Boolean): RenRect =
        layoutItemsWithFlags(canvas, labelSize, valueSize, list, rect, inverted, alignment, true, flag)

    /**
     * Builds one RenRegion from the list, draws it, and returns the region as the used rectangle.
     * Dictionaries are wrapped in new items, existing image and dictionary items are added as they
     * are, and other entries are skipped. Bits of flags: 1 selects the date flag for
     * applyDictionaryFlags, 2 limits event-ticket items to one line, and 4 applies the mode-4
     * minimum sizes. inverted goes to new items and inverted2 to draw.
     */
    fun layoutItems(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, items: RavArrayListSerializable, rect: RenRect, inverted: Boolean, alignment: Int, flag: Boolean, flags: Int, inverted2: Boolean): RenRect {
        val size = items.size
        val renRegion = RenRegion(this.settings)
        renRegion.alignment = alignment
        var panoramaRect: RenRect? = null

        for (index in 0 until size) {
            val entry = items.get(index)
            if (entry is StandardFieldDictionary) {
                val singleLine = (flags and 2) != 0

                applyDictionaryFlags(entry, (flags and 1) != 0)

                val item = RenDictionaryItem(entry, inverted, this.settings)

                if (pass?.isEventTicket() == true && singleLine) {
                    item.setMaxLines(1, this.settings.color)
                }

                // Seat fields are marked when the pass has panorama support
                val currentPass: Pass? = pass
                if (currentPass != null) {
                    val lowerKey = entry.key.lowercase(Locale.getDefault())
                    if (primaryFieldKeys.contains(lowerKey) && currentPass.canShowPanorama()) {
                        item.setDrawSeatBoarder(true)
                        panoramaRect = item
                    }
                }

                Log.v("mPrimaryRects", "data " + entry.key + " item.rect: " + item)
                renRegion.addItem(item)
            } else if (entry is RenImageItem || entry is RenDictionaryItem) {
                val currentPass: Pass? = pass
                if (entry is RenDictionaryItem && currentPass != null) {
                    val key: String? = entry.getDictionary()?.key
                    if (key != null) {
                        val lowerKey = key.lowercase(Locale.getDefault())
                        if (primaryFieldKeys.contains(lowerKey) && currentPass.canShowPanorama()) {
                            panoramaRect = entry
                            entry.setDrawSeatBoarder(true)
                            renRegion.addItem(entry)
                            continue
                        }
                    }
                    renRegion.addItem(items.get(index) as RenItem)
                } else {
                    renRegion.addItem(items.get(index) as RenItem)
                }
            }
        }

        // A region with alignment flag 8 takes the full height of rect instead of its content
        // height.
        if (renRegion.hasAlignmentFlag(8)) {
            renRegion.height = rect.height
        }

        renRegion.setPosition(rect.left, rect.top)
        renRegion.setLabelAndValueSize(labelSize, valueSize)
        renRegion.setDictionaryItemsHidden(flag)

        if ((flags and 4) != 0) {
            applyItemAlignment(renRegion, 4)
        }

        renRegion.layoutChildren(rect)
        renRegion.draw(canvas, inverted2)
        renRegion.prepareImageItems()

        // Each laid-out dictionary item is copied together with its key into pass.mFieldRects.
        for (renItem in renRegion.getChildren()) {
            if (renItem is RenDictionaryItem) {
                val renRect = renItem.copy()
                renRect.key = renItem.getDictionary()?.key
                pass?.mFieldRects?.add(renRect)
            }
        }
        if (panoramaRect != null) {
            pass?.setSeatRect(panoramaRect)
        }

        System.gc()
        System.gc()


        return renRegion
    }


    /**
     * Lays out the items without any field flags.
     */
    fun layoutItemsWithFlags(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, list: RavArrayListSerializable, rect: RenRect, inverted: Boolean, alignment: Int, flag: Boolean, inverted2: Boolean): RenRect =
        layoutItems(canvas, labelSize, valueSize, list, rect, inverted, alignment, flag, 0, inverted2)

    /**
     * Wraps one value, such as a ready RenDictionaryItem or RenImageItem, in a list and lays it
     * out through layoutDictionaries, which also draws it.
     */
    fun layoutSingleItem(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, value: Any, rect: RenRect, inverted: Boolean, alignment: Int, flag: Boolean): RenRect {
        val arrayList = RavArrayListSerializable()
        arrayList.add(value)
        return this.layoutDictionaries(canvas, labelSize, valueSize, arrayList, rect, inverted, alignment, flag)
    }

    /**
     * Lays out the top row: logo image and logo text on the left through layoutLogoItems, and
     * header fields with a value on the right. Fields get min(free space, two fifths of the row)
     * on passes not created from the server, or free space minus a gap on server ones. Each field
     * gets an equal share and two thirds of the row height. A 440-wide row with a 200-wide logo
     * and gap 16 gives 176, or 88 per field for two.
     */
    fun layoutTopFields(canvas: AndroidBitmap, rect: RenRect, inverted: Boolean): RenRect {
        val currentPass = this.pass
        if (currentPass == null) {
            return rect
        }
        val list = this.layoutLogoItems(canvas, rect, inverted)
        val list2 = list ?: RenRect()
        val freeWidth = rect.width - list2.width - this.settings.gravity
        val fieldsWidth: Int = if (!currentPass.isCreatedFromServer()) {
            minOf(freeWidth.toFloat(), rect.width.toFloat() / 5.0f * 2.0f).toInt()
        } else {
            freeWidth - this.settings.gravity
        }
        val rect3 = RenRect(rect.right - fieldsWidth, rect.top, rect.right, rect.bottom)
        val arrayList = RavArrayListSerializable()
        val styleSpecificData = currentPass.getStyleSpecificData()
        var arrayList2: List<Any?>? = null
        val headerFields = styleSpecificData?.getHeaderFields()
        if (styleSpecificData != null && headerFields != null) {
            // Only header fields with a value are shown
            arrayList2 = headerFields.filter { !(it as StandardFieldDictionary).value.isNullOrEmpty() }
        }
        var list3 = RenRect()
        if (arrayList2 != null) {
            if (!arrayList2.isEmpty()) {
                val count = arrayList2.size
                val itemWidth = fieldsWidth / count
                for (index in 0 until count) {
                    val dictionary = arrayList2[index] as StandardFieldDictionary
                    applyDictionaryFlags(dictionary, true)
                    val item = RenDictionaryItem(dictionary, true, this.settings)
                    item.setFixedWidth(itemWidth)
                    item.setFixedHeight((rect.height.toDouble() / 1.5).toInt())
                    item.alignment = 2
                    arrayList.add(item)
                }
                list3 = this.layoutItemsWithFlags(canvas, this.settings.marginTop, this.settings.paddingTop, arrayList, rect3, true, 10, true, inverted)
            }
        }
        // Combines both parts using the smaller left, the larger top, the smaller right and the
        // larger bottom; a missing logo layout counts as an empty RenRect.
        return RenRect(minOf(list2.left, list3.left), maxOf(list2.top, list3.top), minOf(list2.left + list2.width, list3.left + list3.width), maxOf(list2.top + list2.height, list3.top + list3.height))
    }

    /**
     * Collects the logo parts. Create type zero uses the logo image scaled within four fifths of
     * the row width and its full height, returning null if it cannot load. Create type one uses a
     * bundled plane drawable. Logo text gets the row width minus one fifth per header field, or
     * one fifth without style data: 440 with two fields leaves 264. All parts are drawn as one
     * region with alignment 9 and flags 1.
     */
    fun layoutLogoItems(canvas: AndroidBitmap, rect: RenRect, inverted: Boolean): RenRect? {
        val arrayList = RavArrayListSerializable()
        val currentPass = this.pass
        if (currentPass == null) {
            return null
        }
        if (currentPass.isCreateTypeZero()) {
            val logoPath = currentPass.getLogoImagePath(this.isSmallScreen)
            if (logoPath != null) {
                val scaledImage = loadScaledImage(logoPath, (rect.width / 5) * 4, rect.height, true)
                if (scaledImage == null) {
                    return null
                }
                val rect1 = RenImageItem(scaledImage)
                rect1.height = rect.height
                arrayList.add(rect1)
            }
        } else {
            if (currentPass.isCreateTypeOne()) {
                val context = AppContext.getContext()
                val bitmap = DisplayUtils.loadBitmap(context, R.drawable.ic_plane_logo)
                val bitmapItem = AndroidBitmap(bitmap)
                arrayList.add(RenImageItem(bitmapItem))
            }
        }
        val item = currentPass.getStyleSpecificData()
        val list = item?.getHeaderFields()
        val fieldCount = if (item != null && list != null) list.size else 1
        val reservedWidth = (rect.width / 5) * fieldCount
        val logoText = currentPass.getLogoText()
        if (logoText != null && logoText.isNotEmpty()) {
            val item2 = RenDictionaryItem(logoText, this.settings)
            item2.setFixedWidth((rect.width - 0) - reservedWidth)
            arrayList.add(item2)
        }
        return layoutItems(canvas, this.settings.maxWidth, this.settings.maxWidth, arrayList, rect, true, 9, true, 1, inverted)
    }

    /**
     * Applies the pass's flat image as a mask over the finished card. With inverted false, the
     * canvas is first refilled with settings.elevation; both calls in this class pass true.
     * Without a pass or flat path nothing further is drawn, and exceptions are printed.
     */
    fun drawCardBorder(canvas: AndroidBitmap, inverted: Boolean) {
        try {
            if (!inverted) {
                canvas.fillCanvas(this.settings.elevation)
            }
            val maskWidth = this.width
            val maskHeight = this.height
            val currentPass = this.pass
            if (currentPass == null) {
                return
            }
            val flatPath = currentPass.getFlatImagePath()
            if (flatPath == null) {
                return
            }
            // Taken from the shared cache by path, and rebuilt when absent or sized differently
            // from the card; a mismatched cached mask is recycled first.
            var ticketMask: AndroidBitmap? = bitmapCache?.get(flatPath)
            if (ticketMask == null) {
                ticketMask = this.createTicketMask(flatPath, maskWidth, maskHeight)
            } else if (ticketMask.width != maskWidth || ticketMask.getHeight2() != maskHeight) {
                ticketMask.recycle()
                ticketMask = this.createTicketMask(flatPath, maskWidth, maskHeight)
            }
            if (ticketMask != null) {
                // Light or night backgrounds, judged from settings.elevation, get a border. A new
                // bitmap is filled with a border color resource, both it and the canvas are
                // blended with the mask, and the canvas is drawn into it inset by alpha times 1.5
                // (1.5 at width 480). The result then replaces the canvas contents.
                val nightMode = ColorMode.isNightMode(this.settings.elevation)

                if (ColorMode.isLightMode(this.settings.elevation) || nightMode) {
                    val mask = AndroidBitmap(canvas.width, canvas.getHeight2())

                    // Fill with matching border color
                    if (nightMode) {
                        mask.fillCanvas(AppContext.getContext().getResources().getColor(R.color.pass_border_light))
                    } else {
                        mask.fillCanvas(AppContext.getContext().getResources().getColor(R.color.pass_border_dark))
                    }

                    // Apply shadow and border effects
                    AndroidBitmap.blendBitmaps(mask, ticketMask, true)
                    AndroidBitmap.blendBitmaps(canvas, ticketMask, true)
                    mask.drawBitmapInset(canvas, this.settings.alpha * 1.5f)
                    canvas.fillCanvas(0)
                    canvas.drawBitmapAt(mask, 0, 0)
                    mask.recycle()
                } else {
                    // Draw the pass type's placeholder background behind the masked pass
                    AndroidBitmap.blendBitmaps(canvas, ticketMask, true)

                    val resources = AppContext.getContext().getResources()
                    // The resource is chosen by pass type (0 without a pass), stretched to the
                    // card width at its own height, and drawn 1 dp higher. The masked canvas goes
                    // on top, and the combination replaces the canvas.
                    val loadedBitmap = BitmapFactory.decodeResource(resources, PassHelper.getPassIconResource(pass?.getPassType() ?: 0, false) as Int)
                    val rawBg = AndroidBitmap(loadedBitmap)
                    val scaledBg = rawBg.scaled(canvas.width, rawBg.getHeight2())
                    rawBg.recycle()
                    val finalBg = AndroidBitmap(canvas.width, canvas.getHeight2())
                    finalBg.drawBitmapAt(scaledBg, 0, -DisplayUtils.toPixels(AppContext.getContext(), 1.0f).toInt())

                    finalBg.drawBitmapAt(canvas, 0, 0)

                    canvas.fillCanvas(0)
                    canvas.drawBitmapAt(finalBg, 0, 0)

                    finalBg.recycle()
                    scaledBg.recycle()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Lays out the primary band and reports step 2. A strip image, when present, is drawn first at
     * rect.top, and its height becomes the band's minimum height. settings.strokeWidth and
     * settings.radius are overwritten for this band and restored before returning, so later bands
     * use the pass colors again.
     */
    fun layoutPrimaryFields(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, rect: RenRect, inverted: Boolean): RenRect {
        val currentPass = this.pass
        if (currentPass == null) {
            return rect
        }
        val drawing = this.drawStripImage(rect, !inverted)
        var list: RenRect? = null
        val strokeColor = this.settings.strokeWidth
        val saveRadius = this.settings.radius
        // Items are built with this argument true, except for store cards and coupons.
        val bl = !currentPass.isStoreCard() && !currentPass.isCoupon()
        var cString: String? = null
        // Store cards and coupons with a strip image use -1 for both colors; radius then copies
        // strokeWidth in every store card and coupon case.
        if (currentPass.isStoreCard() || currentPass.isCoupon()) {
            cString = currentPass.getStripImagePath(this.isSmallScreen)
            if (cString != null) {
                if (cString.length > 0) {
                    this.settings.strokeWidth = -1
                    this.settings.radius = -1
                }
            }
            this.settings.radius = this.settings.strokeWidth
        }
        var list2 = currentPass.getStyleSpecificData()!!.getPrimaryFields()
        // Boarding passes with a transit icon and exactly two primary fields are drawn as first
        // field, icon, second field. The icon is tinted with the label color, scaled within a
        // square 14 percent of the card width (67 at 480) and centered. The fields fill each side,
        // separated by settings.height.
        if (currentPass.isBoardingPass()) {
            val transitIcon = PassHelper.getTransitIcon(currentPass)
            var bitmap: AndroidBitmap? = null
            if (transitIcon != null) {
                bitmap = AndroidBitmap.loadFromSettings(transitIcon)
                bitmap?.fillWithColor(this.settings.radius)
            }
            if (bitmap != null) {
                if (list2 != null) {
                    if (list2.size == 2) {
                        val multiplier = 0.14f
                        val rendererWidth = this.width
                        val circleRadius = (rendererWidth.toFloat() * multiplier.toFloat()).toInt()
                        val circleSize = (rendererWidth.toFloat() * multiplier.toFloat()).toInt()
                        val tintedBitmap = this.scaleImage(bitmap, circleRadius, circleSize, true)
                        bitmap.recycle()
                        val icon = RenImageItem(tintedBitmap!!)
                        icon.alignment = 8
                        val iconWidth = icon.width
                        val iconHeight = rect.height
                        val iconRect = RenRect(iconWidth, iconHeight)
                        val iconLeft = (rect.width - icon.width) / 2
                        val totalLeft = iconLeft + rect.left
                        iconRect.setPosition(totalLeft, rect.top)
                        val rect9 = RenRect(rect.left, rect.top, iconRect.left - this.settings.height, rect.bottom)
                        val rect2 = RenRect(iconRect.right + this.settings.height, rect.top, rect.right, rect.bottom)
                        val item4 = list2[0]
                        val dictionary1 = item4 as StandardFieldDictionary
                        val item5 = RenDictionaryItem(dictionary1, bl, this.settings)
                        val item6 = list2[1]
                        val dictionary2 = item6 as StandardFieldDictionary
                        val item3 = RenDictionaryItem(dictionary2, bl, this.settings)
                        item3.alignment = 2
                        val rect5 = this.layoutSingleItem(canvas, labelSize, valueSize, item5, rect9, bl, 1, inverted)
                        val rect4 = this.layoutSingleItem(canvas, labelSize, valueSize, item3, rect2, bl, 2, inverted)
                        // The icon cell takes the taller field's height, and alignment 8 keeps its
                        // region at that full height; the band height is the largest of the three.
                        iconRect.height = maxOf(rect5.height, rect4.height)
                        val rect3 = this.layoutSingleItem(canvas, labelSize, valueSize, icon, iconRect, bl, 8, inverted)
                        icon.releaseImage()
                        val maxHeight = maxOf(rect5.height, maxOf(rect4.height, rect3.height))
                        val combinedRect = RenRect(rect5.left, rect.top, rect4.right, rect.top + maxHeight)
                        list = combinedRect
                        this.applyDictionaryFlags(list2[0], false)
                        this.applyDictionaryFlags(list2[1], false)
                    }
                }
            }
        }
        // Every other case uses one layoutItems call. With a strip, both colors become -1 and the
        // band height is fixed to the strip height.
        if (list == null) {
            if (drawing > 0) {
                this.settings.strokeWidth = -1
                this.settings.radius = -1
                rect.height = drawing
            }
            var alignment = 4
            var hideItems = true
            try {
                if (list2.size <= 0) {
                } else {
                    val dictionary = list2[0] as StandardFieldDictionary
                    this.applyDictionaryFlags(dictionary, false)
                    val dictionary3 = StandardFieldDictionary(dictionary)
                    // Store cards and coupons keep only the first primary field, with the label
                    // cut to two lines and the value to one. If it fits the strip, a third of the
                    // spare height becomes padding and alignment becomes 12 (strip 129, content 90
                    // gives 13). If it is taller, it is clipped to the strip. Items are hidden
                    // only when there is no strip.
                    if (currentPass.isCoupon() || currentPass.isStoreCard()) {
                        val label = dictionary3.label
                        val value = dictionary3.value
                        val shortLabel = this.truncateLines(label, 2)
                        val shortValue = this.truncateLines(value, 1)
                        dictionary3.label = shortLabel
                        dictionary3.value = shortValue
                        val item = RenDictionaryItem(dictionary3, bl, this.settings)
                        item.setMaxLines(2, 1)
                        item.alignment = 1
                        item.setFontSizes(labelSize, valueSize)
                        this.applyItemAlignment(item, 4)
                        item.setFixedWidth(rect.width)
                        item.measureFittingLines(rect.width)
                        if (drawing > 0) {
                            if (item.measuredHeight > drawing) {
                                item.height = drawing
                            } else {
                                item.setLabelValuePadding((drawing - item.measuredHeight) / 3)
                                alignment = 12
                            }
                        }
                        val arrayList = RavArrayListSerializable()
                        arrayList.add(item)
                        list2 = arrayList
                        hideItems = drawing <= 0
                    } else {
                        // Generic passes also keep only the first field, with the value cut to two
                        // lines; with a thumbnail it is fixed to the band size and may wrap. Other
                        // styles keep the full primary list.
                        if (currentPass.isGeneric()) {
                            val value = dictionary3.value
                            dictionary3.value = this.truncateLines(value, 2)
                            val item31 = RenDictionaryItem(dictionary3, bl, this.settings)
                            item31.setMaxLines(1, 2)
                            if (this.hasThumbnail()) {
                                item31.setFixedWidth(rect.width)
                                item31.setFixedHeight(rect.height)
                                item31.setAllowLargeMultiline(true)
                            }
                            item31.alignment = 1
                            val arrayList2 = RavArrayListSerializable()
                            arrayList2.add(item31)
                            list2 = arrayList2
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                hideItems = true
            }
            list = layoutItems(canvas, labelSize, valueSize, list2, rect, bl, alignment, hideItems, 4, inverted)
        }
        this.settings.strokeWidth = strokeColor
        this.settings.radius = saveRadius
        // The band is never shorter than the strip, so the next band starts below the image.
        if (list.height < drawing) {
            list.height = drawing
        }
        updateProgress(2)
        return list
    }

    /**
     * Lays out secondary and auxiliary fields together as one band with no flag bits, then reports
     * step 4; store cards use it as their second band.
     */
    fun layoutBackFields(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, rect: RenRect, inverted: Boolean): RenRect {
        val currentPass = this.pass
        if (currentPass == null) {
            return rect
        }
        val serializableSecondary = currentPass.getStyleSpecificData().getSecondaryFields()
        val serializableAux = currentPass.getStyleSpecificData().getAuxiliaryFields()
        val combined = RavArrayListSerializable()
        // Secondary fields are added first, so they come before auxiliary fields in the region.
        combined.addAll(serializableSecondary)
        combined.addAll(serializableAux)
        val result = layoutFields(canvas, labelSize, valueSize, rect, combined, 0, inverted)
        updateProgress(4)
        return result
    }

    /**
     * Reads the pass's secondary field group, lays it out with no flag bits, then reports step 3.
     */
    fun layoutHeaderFields(canvas: AndroidBitmap, labelSize: Int, valueSize: Int, rect: RenRect, inverted: Boolean): RenRect {
        val currentPass = this.pass
        if (currentPass == null) {
            return rect
        }
        val result = layoutFields(canvas, labelSize, valueSize, rect, currentPass.getStyleSpecificData().getSecondaryFields(), 0, inverted)
        updateProgress(3)
        return result
    }

    /**
     * Draws the strip image at the top of rect across the full card width and returns the strip
     * height, or 0 without a pass, path or bitmap. The height is the width divided by 312/84, or
     * by 312/123 for coupons and store cards: 129 or 189 at width 480.
     */
    fun drawStripImage(rect: RenRect, inverted: Boolean): Int {
        var cropped: AndroidBitmap
        val currentPass = this.pass ?: return 0
        val stripPath = currentPass.getStripImagePath(this.isSmallScreen) ?: return 0
        val stripBitmap = EncryptionEngine.getBitmap(stripPath) ?: return 0
        val aspectRatio = 312.0f / (if (!currentPass.isCoupon() && !currentPass.isStoreCard()) 84 else 123)
        val stripWidth = stripBitmap.width
        val stripHeight = stripBitmap.getHeight2()
        val targetWidth = width
        val targetHeight = (targetWidth.toFloat() / aspectRatio).toInt()
        var scaledHeight = (targetWidth.toFloat() / stripWidth.toFloat() * stripHeight.toFloat()).toInt()
        var scaledWidth = (targetHeight.toFloat() / stripHeight.toFloat() * stripWidth.toFloat()).toInt()
        var offsetY: Int
        val fallbackWidth: Int
        val offsetX: Int

        // Crop whichever dimension overflows the target strip area
        if (scaledHeight >= targetHeight) {
            offsetY = (scaledHeight - targetHeight) / 2
            fallbackWidth = targetWidth
        } else {
            offsetY = 0
            scaledHeight = 0
            fallbackWidth = 0
        }

        if (scaledWidth >= targetWidth) {
            offsetX = (scaledWidth - targetWidth) / 2
            scaledHeight = targetHeight
            offsetY = 0
        } else {
            scaledWidth = fallbackWidth
            offsetX = 0
        }

        cropped = stripBitmap.scaled(scaledWidth, scaledHeight)
        stripBitmap.recycle()
        val canvas = canvasBitmap
        canvas?.drawBitmapRegion(cropped, 0, rect.top, offsetX, offsetY, targetWidth, targetHeight)
        cropped.recycle()
        return targetHeight
    }

    /**
     * Watermark appearance; drawWatermark reads the size-to-width ratio and the text color.
     */
    data class WatermarkOptions(
        val textSizeToWidthRatio: Float = 0.2f,
        @ColorInt val textColor: Int = Color.LTGRAY,
        @ColorInt val shadowColor: Int? = Color.BLACK
    )

    /**
     * Returns a mutable copy with the text centered and rotated 45 degrees counterclockwise about
     * the middle, leaving the input unchanged. Text size is the width times the ratio: 96 pixels
     * for a 480-wide bitmap at 0.2. The input must have a non-null config for the copy.
     */
    fun drawWatermark(
        bitmap: Bitmap,
        text: String,
        options: WatermarkOptions = WatermarkOptions()
    ): Bitmap {
        val result = bitmap.copy(bitmap.config!!, true)
        val canvas = Canvas(result)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
        val textSize = result.width * options.textSizeToWidthRatio
        paint.apply {
            textAlign = Paint.Align.CENTER
            this.textSize = textSize
            color = options.textColor
        }

        // Draw watermark text at an angle
        val centerX = canvas.width / 2f
        val centerY = canvas.height / 2f
        val textBounds = Rect()
        paint.getTextBounds(text, 0, text.length, textBounds)

        canvas.save()
        canvas.rotate(-45f, centerX, centerY)
        canvas.drawText(text, centerX, centerY, paint)
        canvas.restore()

        return result
    }

    /**
     * Applies watermark to the rendered bitmap if it's a demo/sample pass.
     * 
     * @param bitmap The rendered pass bitmap
     * @param pass The pass being rendered
     * @return Modified bitmap with watermark, or original if not a demo pass
     */
    fun applyWatermarkIfDemo(bitmap: Bitmap, pass: Pass): Bitmap {
        // Only passes whose type identifier is in alternateLayoutTypes, or whose grouping
        // identifier equals the demo group, are copied and stamped with SAMPLE.
        return when {
            alternateLayoutTypes.contains(pass.passTypeIdentifier) ||
            pass.groupingIdentifier?.contentEquals("passwallet.demo.group") == true -> {
                // Draw watermark
                drawWatermark(bitmap, "SAMPLE")
            }
            else -> bitmap // Return original bitmap if not a demo pass
        }
    }

    /**
     * Derives every dimension from the screen. computeScreenSize gives width and height, and each
     * settings metric is a fixed design value times width / 480. At width 480 they equal the
     * design values (margin 15, gravity 16, scale 1.5). At 720 each is 1.5 times larger and
     * truncated, so margin is 22 and gravity 24.
     */
    fun updateLayoutScale(screenW: Int, screenH: Int) {
        val size = computeScreenSize(screenW, screenH)
        this.width = size[0]
        this.height = size[1]
        this.margin = (15.0f * (this.width.toFloat() / 480.0f)).toInt()
        this.scale = this.width.toFloat() / 320.0f
        this.isSmallScreen = PassRenderer.isSmallScreen(this.width, this.height)
        this.scale = this.width.toFloat() / 320.0f
        val f1 = this.width.toFloat() / 480.0f
        this.settings.alpha = f1
        this.settings.marginBottom = (20.0f * f1).toInt()
        this.settings.paddingLeft = (22.0f * f1).toInt()
        this.settings.marginTop = (16.0f * f1).toInt()
        this.settings.marginRight = (26.0f * f1).toInt()
        this.settings.paddingTop = (28.0f * f1).toInt()
        this.settings.paddingRight = (58.0f * f1).toInt()
        this.settings.paddingBottom = (112.0f * f1).toInt()
        this.settings.height = (10.0f * f1).toInt()
        this.settings.gravity = (16.0f * f1).toInt()
        this.settings.minWidth = (30.0f * f1).toInt()
        this.settings.duration = (6.0f * f1).toInt()
        this.settings.width = (200.0f * f1).toInt()
        this.settings.minHeight = (0.0f * f1).toInt()
        this.settings.maxWidth = (26.0f * f1).toInt()
        this.settings.maxHeight = (26.0f * f1).toInt()
        this.settings.marginLeft = (10.0f * f1).toInt()
        // Fixed at 3; layoutItems passes it as the second argument of setMaxLines for single-line
        // event-ticket items.
        this.settings.color = 3
    }
    
    /**
     * Receives percentages from updateProgress and is queried for cancellation by checkCancelled
     * after each step.
     */
    interface ProgressListener {
        fun onProgress(progress: Int)
        fun isCancelled(): Boolean
    }
    
    companion object {
        /**
         * Shared by all renderer instances; created by the no-argument constructor and holding
         * ticket masks keyed by flat image path.
         */
        private var bitmapCache: BitmapCache? = null
        /**
         * Filled on demand by isSmallScreenCurrent from computeScreenSize; 0 means not yet
         * computed.
         */
        private var screenWidth = 0
        private var screenHeight = 0
        /**
         * Lowercased keys whose items get the seat outline and become the seat rectangle when the
         * pass can show a panorama.
         */
        private val primaryFieldKeys = listOf("seat", "auxiliary2")

        fun getDefaultPadding(): Int {
            return 22
        }

        fun getRenderingVersion(): Int {
            return 1
        }

        /**
         * A density of 1.0 or less counts as low; isHighDensity returns the opposite.
         */
        fun isLowDensity(): Boolean {
            return AppContext.getContext().resources.displayMetrics.density <= 1.0f
        }

        fun isHighDensity(): Boolean {
            return !isLowDensity()
        }

        /**
         * Chooses the barcode orientation. The pass list bitmap is probed at width by height and
         * at height by width, keeping only the sizes. A rotated barcode at swapped size is used
         * when the swapped probe is at least as wide and the two are not both square. Probes of
         * 200 by 200 and 250 by 100 choose rotation; a null swapped probe counts as 0 by 0 and
         * keeps the upright barcode.
         */
        fun createPassBitmap(aPass: Pass, width: Int, height: Int, inverted: Boolean): AndroidBitmap? {
            var bitmap2: AndroidBitmap?
            var bitmap: AndroidBitmap? = aPass.createListBitmap(width, height)
            var portraitWidth: Int
            var portraitHeight: Int
            if (bitmap != null) {
                portraitWidth = bitmap.width
                portraitHeight = bitmap.getHeight2()
                bitmap.recycle()
            } else {
                portraitWidth = width
                portraitHeight = height
            }
            bitmap2 = aPass.createListBitmap(height, width)
            var landscapeWidth: Int
            var landscapeHeight: Int
            if (bitmap2 != null) {
                landscapeWidth = bitmap2.width
                landscapeHeight = bitmap2.getHeight2()
                bitmap2.recycle()
            } else {
                landscapeWidth = 0
                landscapeHeight = 0
            }
            if (portraitWidth <= landscapeWidth && (landscapeWidth != landscapeHeight || portraitWidth != portraitHeight)) {
                return createBarcodeBitmap(aPass, height, width, 1, inverted)
            }
            return createBarcodeBitmap(aPass, width, height, 0, inverted)
        }

        fun getHeaderRectOf(renderer: PassRenderer): RenRect = renderer.getHeaderRect()

        fun getSettings(renderer: PassRenderer): ViewParams = renderer.settings

        fun getScreenHeight(): Int = screenHeight

        fun getScreenWidth(): Int = screenWidth

        private fun setScreenHeight(value: Int) {
            screenHeight = value
        }

        private fun setScreenWidth(value: Int) {
            screenWidth = value
        }

        /**
         * Uses a temporary renderer sized to the barcode, so metrics such as those used for text
         * barcodes scale with that width; the barcode gets no padding.
         */
        fun createBarcodeBitmap(pass: Pass, width: Int, height: Int, rotation: Int, inverted: Boolean): AndroidBitmap? {
            return PassRenderer(width, height).createBarcode(pass, width, height, 0, rotation, inverted)
        }

        /**
         * Uses the raw screen width and, for a renderer sized from the stored screen, the header
         * height plus two settings.height units. At width 480 that is 75 plus 20, so 95.
         */
        fun createDefaultRect(): RenRect {
            val screenW = Settings.getInstance().getScreenWidth()
            val screenH = Settings.getInstance().getScreenHeight()
            val passRenderer: PassRenderer = PassRenderer(screenW, screenH)
            val rect = RenRect()
            rect.width = screenW
            rect.height = getHeaderRectOf(passRenderer).height + (getSettings(passRenderer).height * 2)
            return rect
        }

        /**
         * Computes and caches the card size from the stored screen dimensions when either cached
         * value is 0, then applies isSmallScreen to the cached values.
         */
        fun isSmallScreenCurrent(): Boolean {
            val size: IntArray
            if (getScreenWidth() == 0 || getScreenHeight() == 0) {
                size = computeScreenSize(Settings.getInstance().getScreenWidth(), Settings.getInstance().getScreenHeight())
                setScreenWidth(size[0])
                setScreenHeight(size[1])
            }
            return isSmallScreen(getScreenWidth(), getScreenHeight())
        }

        /**
         * Small when either side is 320 pixels or less, for example 320 by 470.
         */
        fun isSmallScreen(width: Int, height: Int): Boolean {
            return width.toFloat() <= 320.0f || height.toFloat() <= 320.0f
        }

        /**
         * Fits the card to width / height = 0.6804734. Below 1150 pixels wide the height always
         * follows the width, even when taller than the screen: 720 gives 720 by 1058. Wider
         * screens fit by width when the height allows, otherwise the width narrows to match the
         * height: 1200 by 1600 becomes 1088 by 1600.
         */
        fun computeScreenSize(screenW: Int, screenH: Int): IntArray {
            var width = screenW
            var height = screenH
            if (width < 1150) {
                height = (width.toFloat() / 0.6804734f).toInt()
            } else {
                val fittedHeight = width.toFloat() / 0.6804734f
                if (fittedHeight <= height.toFloat()) {
                    height = fittedHeight.toInt()
                } else {
                    val fittedWidth = height.toFloat() * 0.6804734f
                    if (fittedWidth <= width.toFloat()) {
                        width = fittedWidth.toInt()
                    }
                }
            }
            return intArrayOf(width, height)
        }
    }
}
