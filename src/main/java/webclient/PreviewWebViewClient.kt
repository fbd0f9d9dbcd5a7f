package webclient

import android.webkit.WebViewClient

/**
 * The image preview's WebViewClient (kind 1). It adds nothing to WebViewClient: being set keeps
 * every navigation inside the preview's WebView instead of handing it to a browser.
 */
class PreviewWebViewClient(val kind: Int) : WebViewClient()
