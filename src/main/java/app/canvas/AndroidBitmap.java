/*
 * Wraps an Android Bitmap together with a Canvas and a TextPaint so the shared ImageBuffer code
 * can draw shapes, bitmaps and wrapped text into it, read and write pixels, and scale, blur, tint
 * or save it. Instances own a mutable bitmap: constructors copy immutable input, and each drawing
 * method goes through the canvas and paint built by initCanvas. Static helpers decode and measure
 * without an instance, using one shared TextPaint whose size and typeface persist between calls.
 * Drawing methods set colour and style on textPaint for one call, then restore the style and reset
 * the colour to defaultColor.
 */
package app.canvas;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.core.text.BidiFormatter;

import errors.ErrorLog;
import com.garvarix.passwallet.common.ArgbColor;
import com.garvarix.passwallet.common.ImageBuffer;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.renderer.RenRect;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import files.BaseFile;
import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;

public class AndroidBitmap extends ImageBuffer {
	/**
	 * Null after recycle() frees it; the methods that check it then log or do nothing instead of
	 * drawing.
	 */
	public Bitmap bitmap;
	public Canvas canvas;
	public TextPaint textPaint;
	/**
	 * Colour textPaint had when initCanvas built it; drawing methods reset to this colour after
	 * each call, not to whatever colour was set before.
	 */
	public int defaultColor;
	
	/**
	 * Lowest font size drawText will shrink to when fitting text into maxLines.
	 */
	public int minTextSize = 5;

	/**
	 * Shared by all static measuring helpers; each sets the text size and some set the typeface,
	 * so a helper that sets only the size measures with the typeface left by the previous call.
	 */
	public static TextPaint sharedTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	
	/**
	 * A Canvas can only draw into a mutable bitmap, so an immutable input is copied with its own
	 * config, or ARGB_8888 when it reports none, and the input is recycled, leaving the caller's
	 * Bitmap unusable afterwards.
	 */
	public AndroidBitmap(Bitmap bmp) {
		if(!bmp.isMutable()) {
			Bitmap.Config config = bmp.getConfig();
			if(config == null)
				config = Bitmap.Config.ARGB_8888;
			Bitmap newBitmap = bmp.copy(config, true);
			bmp.recycle();
			bmp = newBitmap;
		}
		bitmap = bmp;
		initCanvas(bitmap.getWidth(), bitmap.getHeight());
	}
	
	public AndroidBitmap(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		initCanvas(width, height);
	}
	
	/**
	 * Must run after bitmap is assigned, since the canvas is bound to it; width and height are not
	 * used here.
	 */
	public final void initCanvas(int width, int height) {
		canvas = new Canvas(bitmap);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		defaultColor = textPaint.getColor();
	}
	
	/**
	 * Decodes only the image header, so no pixel memory is allocated; size must have exactly two
	 * slots, receiving width then height, otherwise it is left untouched and false is returned.
	 */
	public static boolean readImageSize(String filename, int[] size) {
		boolean result = true;
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inJustDecodeBounds = true;
		if (size.length == 2) {
			BitmapFactory.decodeFile(filename, bitmapFactoryOptions);
			size[0] = bitmapFactoryOptions.outWidth;
			size[1] = bitmapFactoryOptions.outHeight;
		} else {
			result = false;
		}
		return result;
	}	
	
	/**
	 * The two products reduce to the requested size, e.g. 300 * (150 / 300f) = 150, so the result
	 * is width by height regardless of aspect ratio. Any exception, and a null scaled bitmap,
	 * yield null.
	 */
	public static AndroidBitmap createScaled(Bitmap bmp, int width, int height, boolean filter) {
		try {
	        int optimalWidth = bmp.getWidth();
	        int optimalHeight = bmp.getHeight();

        	optimalWidth = (int) (optimalWidth * (width / (float) optimalWidth));
        	optimalHeight = (int) (optimalHeight * (height / (float) optimalHeight));
	        
	        Bitmap scaledMap = Bitmap.createScaledBitmap(bmp, optimalWidth, optimalHeight, filter);
			if(scaledMap != null)
				return new AndroidBitmap(scaledMap);
			else
				ErrorLog.log("RavAndroidBitmap", "getScaledBitmap failed for bmp " + bmp + ",  " + width + " x " + height);
		} catch (Exception e) {}
		return null;
	}
	
	/**
	 * The returned rect is the layout width, which equals the bounds' width, by the wrapped
	 * height.
	 */
	public static RenRect measureTextRect(int textSize, String text, RenRect bounds, int vertAlign) {
		sharedTextPaint.setTextSize(textSize);
		StaticLayout textLayout = new StaticLayout(text, sharedTextPaint, bounds.getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return new RenRect(textLayout.getWidth(), textLayout.getHeight());
	}
	
	/**
	 * Height of the text wrapped at width with this typeface, in pixels.
	 */
	public static int measureTextHeight(int textSize, String text, int width, Typeface typeface) {
		sharedTextPaint.setTextSize(textSize);
		sharedTextPaint.setTypeface(typeface);
		StaticLayout textLayout = new StaticLayout(text, sharedTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return textLayout.getHeight();
	}
	
	/**
	 * Negative widths are clamped to zero before the layout is built.
	 */
	public static int countLines(int textSize, String text, int width) {
		sharedTextPaint.setTextSize(textSize);
		StaticLayout textLayout = new StaticLayout(text, sharedTextPaint, Math.max(0, width), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return textLayout.getLineCount();
	}
	
	/**
	 * Greedy wrap on single spaces: a word joins the current line while the joined text fits,
	 * otherwise it starts a new line. Returns [line count, widest overflowing candidate width],
	 * e.g. "aa bb" at width 30 where "aa bb" measures 40 gives [2, 40]; when nothing wraps the
	 * second value stays 0.
	 */
	public static int[] wrapTextSize(int textSize, String text, int width, Typeface typeface) {
		int[] result = new int[2];
		int lines = 1;
		String currentLine = "";
		int wrapSize = 0;
		String[] wordArray = text.split(" ");
		
		for(String word : wordArray) {
			String wrappedLine = currentLine + word;
			int wrappedWidth = measureTextWidth(textSize, wrappedLine, typeface);
			if(wrappedWidth > width) {
				lines++;
				currentLine = word + " ";
				if(wrappedWidth > wrapSize) {
					wrapSize = wrappedWidth;
				}
			} else
				currentLine = wrappedLine + " ";
		}

		result[0] = lines;
		result[1] = wrapSize;
		return result;
	}

	/**
	 * Null text measures as empty; the float width is rounded up so the result never
	 * under-reports.
	 */
	public static int measureTextWidth(int textSize, String text, Typeface typeface) {
		sharedTextPaint.setTextSize(textSize);
		sharedTextPaint.setTypeface(typeface);
		if(text == null)
			text = "";
		return (int)Math.ceil(sharedTextPaint.measureText(text));
	}
	
	/**
	 * Only an Integer is treated as a settings key; any other object, including null, returns
	 * null.
	 */
	public static AndroidBitmap loadFromSettings(Object obj) {
		AndroidBitmap image = null;
		if(obj instanceof Integer) {
			int keyIndex = ((Integer)obj).intValue();
			try {
				image = Settings.getInstance().getBitmap(keyIndex);
			} catch (NullPointerException e) {
				throw e;
			}
		}
		return image;
	}
	
	// Style codes: 1 = stroke, 2 = fill, 3 = fill and stroke
	public final int getStyleCode() {
		switch(textPaint.getStyle()) {
		case FILL:
			return 2;
		case STROKE:
			return 1;
		case FILL_AND_STROKE:
		// FILL_AND_STROKE and any other style both map to code 3.
		default:
			return 3;
		}
	}

	/**
	 * Codes other than 1, 2 and 3 leave the style unchanged.
	 */
	public final void setStyleFromCode(int styleCode) {
		if(styleCode == 1)
			textPaint.setStyle(Paint.Style.STROKE);
		else if(styleCode == 3)
			textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		else if(styleCode == 2)
			textPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * SRC_ATOP paints the colour only where the bitmap already has coverage and keeps each pixel's
	 * alpha, so transparent areas stay transparent.
	 */
	public void fillWithColor(int color) {
		canvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);
	}
	
	/**
	 * Style 3 is fill and stroke.
	 */
	public void fillRoundRect(RenRect rect, int color, float rx, float ry) {
		drawRoundRect(rect, color, rx, ry, 3);
	}
	
	public void drawRoundRect(RenRect rect, int color, float rx, float ry, int style) {
        if(bitmap != null) {
	    	RectF practiceRect = new RectF(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
	    	textPaint.setColor(color);
	    	// The previous style is saved so the requested style code affects only this shape.
	    	final int prevStyle = getStyleCode();
	    	setStyleFromCode(style);
	    	canvas.drawRoundRect(practiceRect, rx, ry, textPaint);
			setStyleFromCode(prevStyle);
			textPaint.setColor(defaultColor);
        } else {
            ErrorLog.log("RavAndroidBitmap", "No bitmap defined to setPixels into");
        }
	}
	
	public void fillRect(int x, int y, int cx, int cy, int color, int style) {
        if(bitmap != null) {
	    	// cx and cy are the width and height, so the rect spans x to x + cx and y to y + cy.
	    	Rect practiceRect = new Rect(x, y, x + cx, y + cy);
	    	textPaint.setColor(color);
	    	final int prevStyle = getStyleCode();
	    	setStyleFromCode(style);
			canvas.drawRect(practiceRect, textPaint);
			setStyleFromCode(prevStyle);
			textPaint.setColor(defaultColor);
        } else {
            ErrorLog.log("RavAndroidBitmap", "No bitmap defined to setPixels into");
        }
	}

	/**
	 * Scales with bitmap filtering on.
	 */
	public AndroidBitmap scaled(int width, int height) {
		return scaledWithFilter(width, height, true);
	}
	
	public AndroidBitmap scaledWithFilter(int width, int height, boolean filter) {
		return createScaled(bitmap, width, height, filter);
	}
	
	/**
	 * The first pass reads only the dimensions; the sample size comes from the shorter side, e.g.
	 * 4000 x 3000 with reqHeight 750 gives round(3000 / 750) = 4, decoding at 1000 x 750. Any
	 * exception, including a file that fails to decode, returns null.
	 */
	public static AndroidBitmap decodeSampled(String filename, int reqWidth, int reqHeight) {
		try	{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
	
			BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

			int w = options.outWidth;
			int h = options.outHeight;
			
			decodeOptions.inSampleSize = w > h ? Math.round((float) h / (float) reqHeight) : Math.round((float) w / (float) reqWidth);
			Bitmap bmp = BitmapFactory.decodeFile(filename, decodeOptions);
			return new AndroidBitmap(bmp);
		} catch(Exception e) {
			return null;
        }
	}
	
	/**
	 * Draws source at dest's top-left without scaling. With mask, DST_ATOP keeps dest pixels only
	 * inside the source's coverage and shows source elsewhere; otherwise SRC_OVER draws source
	 * over dest normally.
	 */
	public static void blendBitmaps(AndroidBitmap dest, AndroidBitmap source, boolean mask) {
		Canvas comboCanvas = new Canvas();
		comboCanvas.setBitmap((Bitmap)dest.getNativeBitmap());

		Paint tmpPaint = new Paint();
		tmpPaint.setFilterBitmap(false);
		tmpPaint.setStyle(Paint.Style.STROKE);
		if(mask) {
			tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		} else
			tmpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		
		comboCanvas.drawBitmap((Bitmap)source.getNativeBitmap(), 0, 0, tmpPaint);
	}
	
	@SuppressLint("NewApi")
	public static AndroidBitmap createFromPath(String filePath) {
		AndroidBitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A mutable decode lets the constructor take the bitmap without copying it.
		options.inMutable = true;
		
		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
		if(bmp != null) {
			result = new AndroidBitmap(bmp);
		} else {
			ErrorLog.log("RavAndroidBitmap", "createFromPath failed to decode file " + filePath);
		}
		return result;
	}
	
	/**
	 * The full-size decode is recycled once the scaled copy exists; null when decoding or scaling
	 * fails.
	 */
	public static AndroidBitmap loadScaled(String filePath, int width, int height) {
		AndroidBitmap result = null;
		
    	AndroidBitmap bmp = createFromPath(filePath);
    	if(bmp != null) {
	    	result = bmp.scaled(width, height);
	    	bmp.recycle();
    	}
		return result;
	}
	
	/**
	 * Returned as Object, so callers cast it back to Bitmap.
	 */
	public Object getNativeBitmap() {
		return bitmap;
	}
	
	// Format codes: 1 = PNG, 2 = JPEG
	public static boolean saveBitmap(int formatCode, int quality, String filePath, Bitmap bmp) {
		Bitmap.CompressFormat androidFormat = null;
		if(formatCode == 2)
			androidFormat = Bitmap.CompressFormat.JPEG;
		else if(formatCode == 1)
			androidFormat = Bitmap.CompressFormat.PNG;
		
		if(androidFormat != null) {
			try {
		        OutputStream fOut = null;
				fOut = new BufferedOutputStream(new FileOutputStream(filePath));
				bmp.compress(androidFormat, quality, fOut);
				fOut.close();
				return true;
			} catch(IOException e) {
				e.printStackTrace();
				File outputFolder = new File(filePath);
				outputFolder.mkdir();
				BaseFile.ensureFolder(filePath);
				int bytesPerPixel = 4;
		        switch(bmp.getConfig()) {
		        case ALPHA_8:
		            bytesPerPixel = 1;
		            break;
		        case ARGB_4444:
		        case RGB_565:
		            bytesPerPixel = 2;
		            break;
		        default:
		            bytesPerPixel = 4;
		            break;
		    	}
				NoStorageSpaceException.handleWriteFailure(e, true, filePath, bmp.getWidth() * bmp.getHeight() * bytesPerPixel);
		        
			}
		}
		return false;
	}
	
	/**
	 * Draws an opaque rounded rectangle as a mask, then SRC_IN keeps the source pixels only inside
	 * it, so the corners of the new ARGB_8888 copy are transparent. The input bitmap is not
	 * changed.
	 */
	public final Bitmap roundCorners(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff000000;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		// Clears the new bitmap to fully transparent before the mask is drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * The rounded copy is taken before the fill, since drawColor overwrites this bitmap; SRC_ATOP
	 * then draws the copy only where the canvas has alpha after the fill.
	 */
	public void tintWithColor(int radius, int color) {
		Bitmap bmp = roundCorners(bitmap, radius);
		Paint paint = new Paint();
		canvas.drawColor(color);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		canvas.drawBitmap(bmp, 0, 0, paint);
		bmp.recycle();
	}
	
	/**
	 * Saturation 0 turns the colour matrix into a luminance-weighted gray, drawn into a new
	 * ARGB_8888 bitmap of the same size; this bitmap is unchanged, and null is returned on any
	 * exception.
	 */
	public final AndroidBitmap toGrayscale() {
		try {
			Bitmap grayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas grayCanvas = new Canvas(grayBitmap);
			Paint paint = new Paint();
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
			paint.setFilterBitmap(true);
			grayCanvas.drawBitmap(bitmap, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
			return new AndroidBitmap(grayBitmap);
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Unlike fillWithColor, this draws the colour over the whole bitmap, transparent areas
	 * included.
	 */
	public void fillCanvas(int backgroundColor) {
		canvas.drawColor(backgroundColor);
	}
	
	@Override
	public void getPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		if(bitmap != null)
			bitmap.getPixels(pixels, offset, stride, x, y, width, height);
	}

	public void setPixels(int[] pixels, int offset, int stride, int x, int y, int width, int height) {
		if(bitmap != null)
			bitmap.setPixels(pixels, offset, stride, x, y, width, height);
	}
	
	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}
	
	public int getHeight() {
		return bitmap.getHeight();
	}

	@Override
	public int getHeight2() {
		return bitmap.getHeight();
	}
	
	/**
	 * Colour 0 is fully transparent in ARGB.
	 */
	public void tint(int radius) {
		tintWithColor(radius, 0);
	}
	
	// Box blur over the neighbouring pixels; the alpha of each pixel is kept
	public AndroidBitmap blur(int radius) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int pixelCount = width * height;
		int[] pixels = new int[pixelCount];
		int[] blurred = new int[pixelCount];
		// Reads all pixels once so every sample sees original values, not ones already blurred.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for(int y = 0 ; y < bitmap.getHeight() ; y++) {
			for(int x = 0 ; x < bitmap.getWidth() ; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				int red = ArgbColor.extractRed(pixel);
				int green = ArgbColor.extractGreen(pixel);
				int blue = ArgbColor.extractBlue(pixel);
				int alpha = ArgbColor.extractAlpha(pixel);
				// Offsets run from -radius to radius - 1, so radius 1 samples dx and dy in {-1,
				// 0}: up to four samples plus the centre already seeded into the sums, giving
				// count up to 5; samples outside the bitmap are skipped and do not raise count.
				int start = -radius;
				int count = 1;
				for(int dx = start ; dx < radius ; dx++) {
					for(int dy = start ; dy < radius ; dy++) {
						int sampleX = x + dx;
						if(sampleX >= 0 && sampleX < width) {
							int sampleY = y + dy;
							if(sampleY >= 0 && sampleY < height) {
								int sample = pixels[sampleY * width + sampleX];
								red += ArgbColor.extractRed(sample);
								green += ArgbColor.extractGreen(sample);
								blue += ArgbColor.extractBlue(sample);
								count++;
							}
						}
					}
				}
				// Alpha is the centre pixel's own; each colour channel is the integer mean of the
				// seeded centre and the in-bounds samples.
				blurred[index] = ArgbColor.argbOf(alpha, red / count, green / count, blue / count);
			}
		}
		// The result is a new bitmap; this one is unchanged.
		AndroidBitmap result = new AndroidBitmap(width, height);
		result.setPixels(blurred, 0, width, 0, 0, width, height);
		return result;
	}
	
	public void setBitmapPixels(Bitmap source, int originX, int originY) {
		setPixelRegion(source, originX, originY, 0, 0, source.getWidth(), source.getHeight());
	}
	
	/**
	 * Source and destination rects have the same size, so the clip is copied unscaled with its
	 * top-left at originX, originY.
	 */
	public final void setPixelRegion(Bitmap source, int originX, int originY, int clipX, int clipY, int clipWidth, int clipHeight) {
        if(bitmap != null) {
	    	Rect sourceRect = new Rect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
	    	Rect destRect = new Rect(originX, originY, originX + clipWidth, originY + clipHeight);
	    	canvas.drawBitmap(source, sourceRect, destRect, textPaint);
        } else {
            ErrorLog.log("RavAndroidBitmap", "No bitmap defined to setPixels into");
        }
	}
	
	public void drawBitmapRegion(AndroidBitmap sourceBmp, int originX, int originY, int clipX, int clipY, int clipWidth, int clipHeight) {
		setPixelRegion((Bitmap)sourceBmp.getNativeBitmap(), originX, originY, clipX, clipY, clipWidth, clipHeight);
	}
	
	public void drawBitmapAt(AndroidBitmap sourceBmp, int originX, int originY) {
		setBitmapPixels((Bitmap)sourceBmp.getNativeBitmap(), originX, originY);
	}

	/**
	 * The destination is the source's own size shrunk by inset on each side, so a 100 x 100 source
	 * with inset 10 is scaled into 80 x 80 at (10, 10).
	 */
	public void drawBitmapInset(AndroidBitmap sourceBmp, float inset) {
		if(bitmap != null) {
			Rect sourceRect = new Rect(0, 0, sourceBmp.getWidth(), sourceBmp.getHeight());
			RectF destRect = new RectF(inset, inset, sourceBmp.getWidth() - inset, sourceBmp.getHeight() - inset);
			canvas.drawBitmap((Bitmap)sourceBmp.getNativeBitmap(), sourceRect, destRect, textPaint);
	    } else {
	        ErrorLog.log("RavAndroidBitmap", "No bitmap defined to setPixels into");
	    }
	}
	
	
	/**
	 * Format codes are as in saveBitmap: 1 for PNG, 2 for JPEG.
	 */
	public boolean	compressTo(int formatCode, int quality, String fileName) {
		return saveBitmap(formatCode, quality, fileName, bitmap);
	}
	
	@Override
	public void recycle() {
		if(bitmap != null) {
			// Frees the pixels only when the reference count kept by ImageBuffer is zero;
			// otherwise the call does nothing and the bitmap stays usable.
			if(getRefCount() == 0) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
	
	/**
	 * Estimated from config: 4 bytes per pixel by default, 2 for RGB_565 and ARGB_4444, 1 for
	 * ALPHA_8, e.g. 100 x 50 RGB_565 gives 10000.
	 */
	public int getByteCount() {
		int size = getHeight() * getWidth() * 4;
		Bitmap.Config config = bitmap.getConfig();
		if(config != null) {
			switch(config) {
        		case RGB_565:
        		case ARGB_4444:
            		size = getHeight() * getWidth() * 2;
            		break;
        		case ALPHA_8:
            		size = getHeight() * getWidth();
            		break;
        		default:
            		break;
        	}
		}
		return size;
	}
	
    /**
     * alignRight maps to code 32, otherwise 0, which draws left-aligned; bold and underline are
     * off.
     */
    public int drawTextAligned(String text, int textColor, int fontSize, int textStyle, boolean alignRight, RenRect bounds, int maxLines, boolean fitHeight, boolean fitWidth) {
        return drawText(text, textColor, fontSize, textStyle, alignRight ? 32 : 0, bounds, maxLines, fitHeight, fitWidth, false, false);
    }
    
    /**
     * Limited to one line, so overflowing text is ellipsized on that line.
     */
    public int drawTextSimple(String text, int textColor, int fontSize, int textStyle, boolean alignRight, RenRect bounds, boolean fitHeight, boolean fitWidth) {
        return drawTextAligned(text, textColor, fontSize, textStyle, alignRight, bounds, 1, fitHeight, fitWidth);
    }
    
    // textAlign: 16 = centred, 32 = right, anything else = left
    public int drawText(String text, int textColor, int fontSize, int textStyle, int textAlign, RenRect bounds, int maxLines, boolean fitHeight, boolean fitWidth, boolean bold, boolean underline) {
        // Returns the height of the full wrapped layout at the final font size, which can exceed
        // the height of the lines actually drawn, or 0 when the text is empty or the bitmap has
        // been freed.
        int x = bounds.getLeft();
        int y = bounds.getTop();
        
        Layout.Alignment align = Layout.Alignment.ALIGN_NORMAL;
        if(bitmap != null && text.length() > 0) {
            textPaint.setColor(textColor);
        	textPaint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        	// The underline flag is set or cleared on every call so it does not carry over; XOR
        	// runs only when the flag is present, so it only ever clears it.
        	if(underline)
        		textPaint.setFlags(textPaint.getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        	else if((textPaint.getFlags() & Paint.UNDERLINE_TEXT_FLAG) == Paint.UNDERLINE_TEXT_FLAG)
        		textPaint.setFlags(textPaint.getFlags() ^ Paint.UNDERLINE_TEXT_FLAG);
        	
            textPaint.setTextSize(fontSize);
        	boolean alignRTL = BidiFormatter.getInstance().isRtl(text);

        	// In right-to-left text ALIGN_NORMAL is the right edge, so right (32) maps to NORMAL
        	// and left to OPPOSITE, keeping the same visual side as left-to-right text.
        	if(alignRTL) {
            	if(textAlign == 16)
            		align = Layout.Alignment.ALIGN_CENTER;
            	else if(textAlign == 32)
            		align = Layout.Alignment.ALIGN_NORMAL;
            	else
            		align = Layout.Alignment.ALIGN_OPPOSITE;
            } else {
            	if(textAlign == 16)
            		align = Layout.Alignment.ALIGN_CENTER;
            	else if(textAlign == 32)
            		align = Layout.Alignment.ALIGN_OPPOSITE;
            	else
            		align = Layout.Alignment.ALIGN_NORMAL;
            }

        	int textWidth = Math.max(0, bounds.getWidth());
            StaticLayout layout = new StaticLayout(text, textPaint, textWidth, align, 1, 0, false);
            int lines = countLines(fontSize, text, textWidth);
            List<StaticLayout> cachedLines = new ArrayList<StaticLayout>();
            
            // Shrinks one point at a time until the text fits maxLines or minTextSize is reached,
            // e.g. size 14 needing 3 lines with maxLines 2 stops at the first size giving 2 lines,
            // or at 5 still overflowing.
            if(lines > maxLines && fitHeight) {
            	while(fontSize > minTextSize && lines > maxLines) {
            		fontSize--;
            		textPaint.setTextSize(fontSize);
                    layout = new StaticLayout(text, textPaint, textWidth, align, 1, 0, false);
            		lines = countLines(fontSize, text, textWidth);
            	}
            }
            
            int visibleLines = lines >= maxLines ? maxLines : lines;
            for(int i = 0 ; i < layout.getLineCount() && i < visibleLines ; i ++) {
            	String lineText;
            	// The last visible line takes all remaining text from its start, so anything past
            	// maxLines lands here and is ellipsized at the end when wider than the bounds.
            	if(i == visibleLines - 1) {
            		lineText = text.substring(layout.getLineStart(i));
            		int lineWidth = measureTextWidth(fontSize, lineText, bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            		if(lineWidth > bounds.getWidth())
            			lineText = (String)TextUtils.ellipsize(lineText, textPaint, bounds.getWidth(), TextUtils.TruncateAt.END);
            	} else {
            		lineText = text.substring(layout.getLineStart(i), layout.getLineEnd(i));
            	}
                // Trimmed so spaces left by wrapping do not shift centred or right-aligned lines.
                lineText = lineText.trim();
            	// Laid out 10000 wide so the line never wraps again, while the ellipsize width
            	// still caps it at the bounds' width.
            	StaticLayout oneLine = new StaticLayout(lineText, 0, lineText.length(), textPaint, 10000, align, 1, 0, false, TextUtils.TruncateAt.END, bounds.getWidth());
            	cachedLines.add(oneLine);
            }
            
            // Each line is laid out 10000 wide, so shift it back for centred and right-aligned text
            int heightOffset = 0;
        	// Example: bounds left 50, width 200, centred: x becomes 50 - 4900 = -4850, and the
        	// line's centre at 5000 lands at 150, the bounds' centre; right-aligned shifts by
        	// 9800, putting the right edge at 250.
        	if(textAlign == 16) {
                int xOffset = (10000 - bounds.getWidth()) / 2;
            	x -= xOffset;
            } else if(textAlign == 32) {
        		int xOffset = 10000 - bounds.getWidth();
        		x -= xOffset;
            }

        	for(int i = 0 ; i < cachedLines.size() ; i ++) {
            	// Each line gets its own translation, stacked by the heights of the lines above;
            	// save and restore leave the canvas transform unchanged for later draws.
            	canvas.save();
            	StaticLayout oneLine = cachedLines.get(i);
            	canvas.translate(x, y + heightOffset);
            	oneLine.draw(canvas);
            	heightOffset += oneLine.getHeight();
            	canvas.restore();
            }
            // Clears any shadow and resets the colour; typeface, size and underline stay as set
            // here.
            textPaint.setShadowLayer(0.0f, 0, 0, 0);
            textPaint.setColor(defaultColor);
            
            return layout.getHeight();
        }
        return 0;
    }
    
    /**
     * Wraps at the bitmap's width and leaves textPaint at fontSize afterwards.
     */
    public int countLinesWithSize(int fontSize, String text) {
		textPaint.setTextSize(fontSize);
		StaticLayout struct = new StaticLayout(text, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		return struct.getLineCount();
    }
}
