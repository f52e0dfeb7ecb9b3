/*
 * Sends every URL the payment WebView opens to the activity's handleUrl, and after each page
 * loads, scans its text for two known error phrases and shows an explanatory dialog.
 */
package com.github.kr328.clash

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

internal class PayWebViewClient(private val activity: PurchaseActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return activity.handleUrl(request.url.toString())
    }
    /**
     * Older string overload; both overloads return handleUrl's verdict on whether to stop the
     * load.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return activity.handleUrl(url)
    }
    override fun onPageFinished(view: WebView, url: String) {
        // Reads only the first 300 characters of body text, or an empty string when there is no
        // body.
        view.evaluateJavascript("(document.body?document.body.innerText:'').slice(0,300)") { t ->
            if (t != null && (t.contains("没有找到符合金额", false) || t.contains("支付通道", false)))
                activity.runOnUiThread {
                    InfoDialog(activity, "无法加载支付页",
                        "F-pay 返回了原文（常见于该套餐金额超出可用支付通道的单笔上限）。\n建议：换一个套餐购买，或稍后再试。",
                        PurchaseActivity.ACCENT).show()
                }
        }
    }
}
