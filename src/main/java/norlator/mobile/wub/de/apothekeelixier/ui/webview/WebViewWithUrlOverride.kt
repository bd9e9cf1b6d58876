package norlator.mobile.wub.de.apothekeelixier.ui.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** A WebView whose link handling is a replaceable function: true means the link was handled, false lets the page load it. */
class WebViewWithUrlOverride @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    var overrideUrlLoading: (WebView, String) -> Boolean = { _, _ -> false }

    init {
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                overrideUrlLoading(view, request.url.toString())
        }
    }
}
