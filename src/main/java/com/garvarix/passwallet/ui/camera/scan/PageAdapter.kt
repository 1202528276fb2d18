/*
 * Gives a ViewPager one ImagePreviewFragment per bitmap, in list order, and remembers which
 * fragment the pager has made primary, so a host can reach the fragment of the page currently
 * shown.
 */
package com.garvarix.passwallet.ui.camera.scan

import android.graphics.Bitmap
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class PageAdapter(
    fragmentManager: FragmentManager,
    private val bitmaps: List<Bitmap>
) : FragmentStatePagerAdapter(fragmentManager) {

    var primaryFragment: ImagePreviewFragment? = null
        private set

    override fun getCount(): Int {
        return bitmaps.size
    }

    override fun getItem(position: Int): Fragment {
        return ImagePreviewFragment().apply {
            bitmap = bitmaps[position]
        }
    }

    override fun setPrimaryItem(container: ViewGroup, position: Int, fragment: Any) {
        // Only reassigns when the primary object changes; the safe cast leaves the field null for
        // any object that is not an ImagePreviewFragment.
        if (primaryFragment != fragment) {
            primaryFragment = fragment as? ImagePreviewFragment
        }
        super.setPrimaryItem(container, position, fragment)
    }
}
