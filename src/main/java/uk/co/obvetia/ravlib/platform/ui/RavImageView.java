/*
 * ImageView that receives download results as an ImageLoadListener. On success it decodes the
 * delivered bytes into a bitmap, hides the progress view if one is set, and shows either the
 * bitmap or the placeholder. On failure it shows only the placeholder. placeholderResId and
 * progressView start as zero and null, and the code shown here never sets them.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.obvetia.ravlib.common.download.ImageData;
import uk.co.obvetia.ravlib.common.download.listener.ImageLoadListener;

public class RavImageView extends ImageView implements ImageLoadListener
{
	
	public RavImageView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public void setListener(ImageLoadCallback callback)
	{
		this.callback = callback;
	}
	
	private void showPlaceholder()
	{
		// With a zero placeholder id the current image is left unchanged.
		if (placeholderResId != 0)
		{
			this.setImageResource(placeholderResId);
		}
	}
 	
	@Override
	public final void onImageLoaded(ImageData imageData)
	{
		// decodeByteArray returns null for bytes it cannot decode, and that null selects the
		// placeholder below.
		final Bitmap result = getBitmapFromBytes(imageData.getBytes());

		if (null != progressView)
		{
			progressView.setVisibility(View.INVISIBLE);		
		}

		if (null != result)
		{
			this.setImageBitmap(result);
		}
		else
		{
			showPlaceholder();
		}

		// Applied whether a bitmap or the placeholder ends up shown.
		this.setScaleType(ScaleType.CENTER_INSIDE);
	}

	@Override
	public final void onImageFailed(ImageData imageData)
	{
		// Unlike onImageLoaded, this path leaves the progress view and scale type as they are.
		showPlaceholder();
	}

	private Bitmap getBitmapFromBytes(byte[] bitmapBytes) 
	{
		return BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
	}
	
    private ImageLoadCallback callback = null;
    private int placeholderResId;
	private View progressView = null;
}
