/*
 * Callbacks for the success or failure of an image load, both receiving ImageData.
 */
package uk.co.obvetia.ravlib.common.download.listener;

import uk.co.obvetia.ravlib.common.download.ImageData;

public interface ImageLoadListener {
    void onImageLoaded(ImageData imageData);

    void onImageFailed(ImageData imageData);
}
