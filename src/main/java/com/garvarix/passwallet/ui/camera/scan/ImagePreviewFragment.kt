/*
 * Shows a caller-supplied bitmap in a crop view, where onViewCreated passes bitmap to cropView,
 * found by id in the inflated fragment_import layout.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garvarix.passwallet.R
import com.theartofdev.edmodo.cropper.CropImageView
import kotterknife.bindView

class ImagePreviewFragment : Fragment() {

    /**
     * This takes effect only if it is assigned before onViewCreated; if it is left unset, the
     * check below skips it and the crop view stays empty.
     */
    lateinit var bitmap: Bitmap

    val cropView: CropImageView by bindView(R.id.crop_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_import, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (::bitmap.isInitialized) {
            cropView.setImageBitmap(bitmap)
        }
    }
}
