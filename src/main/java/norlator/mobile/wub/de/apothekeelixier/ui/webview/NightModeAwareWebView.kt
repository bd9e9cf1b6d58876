package norlator.mobile.wub.de.apothekeelixier.ui.webview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.WebView

/** A WebView for article HTML that keeps the screen's background and, in night mode, shows the text light on dark. */
class NightModeAwareWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private val isNightMode: Boolean
        get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    init {
        setBackgroundColor(Color.TRANSPARENT)
    }

    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        super.loadDataWithBaseURL(null, if (isNightMode) NIGHT_STYLE + data else data, mimeType, encoding ?: "UTF-8", null)
    }

    companion object {
        private const val NIGHT_STYLE = "<style>body{color:#E0E0E0;background:transparent}a{color:#80CBC4}</style>"
    }
}
