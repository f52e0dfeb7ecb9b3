package com.github.kr328.clash

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The panel's invite page, on the first panel host that answers. */
class InviteActivity : AppCompatActivity() {
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "\ud83c\udf81 \u9080\u8bf7\u597d\u53cb\u8fd4\u5229"
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { SetupActivity.firstReachablePanelDomain() }
            webView.loadUrl(SetupActivity.panelPageUrl("invite"))
        }
    }
}
