/*
 * Shows a seat map web page in a WebView and, once the page reports it has loaded, tells it to
 * jump to the selected seat. The page talks to the app through JsObject, which turns a load
 * message into a SeatmapEvent.Loaded posted on RxBus. The fragment listens on RxBus only between
 * onStart and onStop and answers on the main thread by sending a SEAT__JUMP_TO message back into
 * the page. The url and seat are set through newInstance and are read when the view is created and
 * when Loaded arrives.
 */
package com.garvarix.passwallet.ui.seatmap

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebMessage
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.fragment.app.Fragment
import bus.RxBus
import com.garvarix.passwallet.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import kotterknife.bindView
import barcode.BarcodeEncoder
import org.json.JSONException
import org.json.JSONObject

class SeatmapFragment : Fragment() {

    private var selectedSeat: BarcodeEncoder.BarcodeResult? = null
    private var url = ""
    private var subscription: Disposable? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_seatmap, container, false)
    }

    @SuppressLint("CheckResult")
    override fun onStart() {
        super.onStart()
        // Only SeatmapEvent objects get through, and they are handled on the main thread:
        // JavaScript interface methods run off the UI thread, but the WebView must be driven from
        // it.
        subscription = RxBus.publisher.filter(SeatmapEventFilter).map(IdentityMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event ->
                when (event) {
                    is SeatmapEvent.Loaded -> jumpToSelectedSeat()
                }
            }
    }

    override fun onStop() {
        // Disposing stops a late Loaded event from reaching a stopped view; clearing the field
        // lets the next onStart subscribe again.
        subscription?.dispose()
        subscription = null
        super.onStop()
    }

    private val seatmapWebView: WebView by bindView(R.id.seatmap_webview)

    private val backButton: FrameLayout by bindView(R.id.back_button)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        seatmapWebView.settings.javaScriptEnabled = true
        // The page reaches JsObject under the global name held in jsInterfaceName.
        seatmapWebView.addJavascriptInterface(JsObject(), jsInterfaceName)
        loadSeatmapUrl()
        setupListeners()
    }

    @SuppressLint("WebViewApiAvailability")
    private fun jumpToSelectedSeat() {
        // Quoted and escaped so the label cannot break out of the message
        val label = JSONObject.quote(selectedSeat?.name.toString())
        // postWebMessage needs API 23. Older devices get the same payload through a page function
        // called web.sendMessage, and the result is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            seatmapWebView.postWebMessage(
                WebMessage("{\"data\":{\"label\":$label,\"tooltip\":true},\"type\":\"SEAT__JUMP_TO\"}"),
                Uri.parse("*")
            )
        } else {
            seatmapWebView.evaluateJavascript(
                "web.sendMessage({\"data\":{\"label\":$label,\"tooltip\":true},\"type\":\"SEAT__JUMP_TO\"})"
            ) { result ->
                logWebMessage(result)
            }
        }
    }

    private fun loadSeatmapUrl() {
        // The platform query parameter is appended straight to the stored url.
        seatmapWebView.loadUrl("$url?platform=android")
    }

    private fun setupListeners() {
        backButton.setOnClickListener {
            onBackClicked()
        }
    }

    private fun onBackClicked() {
        parentFragmentManager.popBackStackImmediate()
    }

    // Receives the messages the seat map page posts to the app
    class JsObject {

        /**
         * Called by the page with a JSON string. Only type "SEAT_MAP__LOADED" produces an event,
         * and other types are ignored. Malformed JSON or a missing type throws JSONException.
         */
        @JavascriptInterface
        @Keep
        @Throws(JSONException::class)
        fun postMessage(json: String, transferList: String) {
            JSONObject(json).run {
                when (getString("type")) {
                    "SEAT_MAP__LOADED" -> RxBus.post(SeatmapEvent.Loaded)
                    else -> {}
                }
            }
        }
    }

    companion object {

        val tag = SeatmapFragment::class.java.simpleName
        private val jsInterfaceName = "parent"

        /**
         * Assigns url and seat on the new instance before it is attached, so both are set before
         * onViewCreated loads the page.
         */
        fun newInstance(url: String, selectedSeat: BarcodeEncoder.BarcodeResult?): SeatmapFragment {
            return SeatmapFragment().apply {
                this.selectedSeat = selectedSeat
                this.url = url
            }
        }

        private fun logWebMessage(message: String) {
            Log.d("SeatmapWebView", message)
        }
    }

    sealed class SeatmapEvent {
        object Loaded: SeatmapEvent()
    }

    /**
     * Keeps only SeatmapEvent instances from the untyped bus stream.
     */
    private object SeatmapEventFilter : Predicate<Any> {
        override fun test(t: Any): Boolean {
            return t is SeatmapEvent
        }
    }

    /**
     * Returns its input unchanged, so the subscriber's when sees the original event object.
     */
    private object IdentityMapper : Function<Any, Any> {
        override fun apply(t: Any): Any {
            return t
        }
    }
}
