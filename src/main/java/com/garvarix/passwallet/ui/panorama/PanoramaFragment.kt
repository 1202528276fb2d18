/*
 * Loads seat data for a pass from the panorama repository, then opens a bundled HTML page in a
 * WebView with the first result's seat URL as its image query value. The pass is handed over
 * through a static slot: newInstance fills it, onViewCreated copies it into the instance, and
 * onDestroy clears it. The request is tied to a disposable that is cleared with the view. A failed
 * load shows a toast and dismisses the fragment.
 */
package com.garvarix.passwallet.ui.panorama

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.utils.dismissSafely
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import kotterknife.bindView
import toast.SafeToast

class PanoramaFragment : Fragment() {

    private val panoramaWebView: WebView by bindView(R.id.panoramaWebView)
    private val disposable = CompositeDisposable()

    private val panoramaRepository = PassWalletApplication.instance.panoramaRepository
    private var pass: SdkPass? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_panorama, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        disposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The slot is kept across configuration changes so the recreated fragment can read it
        // again; the identity check leaves alone a pass set by a newer newInstance call.
        if (activity?.isChangingConfigurations != true && pendingPass === pass) {
            pendingPass = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads the shared slot rather than arguments, so newInstance must have run before this
        // view is created.
        pass = pendingPass

        panoramaWebView.settings.run {
            javaScriptEnabled = true
            allowUniversalAccessFromFileURLs = true
        }

        loadSeats()
        view.post { panoramaWebView.animate().alpha(1f).withLayer() }
    }

    private fun loadSeats() {
        val pass = pass ?: return
        panoramaRepository.loadSeats(pass)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { panoramas, e ->
                if (e != null) {
                    val message = getString(R.string.sync_download_fail)
                    activity?.let { SafeToast.makeText(it, message, Toast.LENGTH_SHORT).show() }
                    if (!isStateSaved) {
                        dismissSafely(this, true)
                    }
                    return@subscribe
                }
                // Only the first returned panorama is shown.
                panoramaWebView.loadUrl(buildPanoramaUrl(panoramas.first().seatInfo.url))
            }.addTo(disposable)
    }

    private fun buildPanoramaUrl(seatInfo: String): String =
        PANORAMA_URL_BASE + Uri.encode(seatInfo)

    companion object {
        private const val PANORAMA_URL_BASE = "file:///android_asset/panorama/index.html?image="

        // Shared by all instances, so the most recent newInstance call decides which pass the next
        // created view shows.
        private var pendingPass: SdkPass? = null

        fun newInstance(pass: SdkPass): PanoramaFragment {
            val fragment = PanoramaFragment()
            pendingPass = pass
            return fragment
        }
    }
}
