package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.stubs.PanelServer
import kotlinx.coroutines.async
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

val app: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = app.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)

/** Runs the main looper, its clock in step with real time, until [done] holds. */
fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Runs [block] on the main thread as the app does, with the looper turning until it ends. */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class, kotlinx.coroutines.ExperimentalCoroutinesApi::class)
fun <T> await(block: suspend () -> T): T {
    val result = kotlinx.coroutines.GlobalScope.async(kotlinx.coroutines.Dispatchers.Main) { block() }
    waitUntil(30) { result.isCompleted }
    return result.getCompleted()
}

/** Every text shown under [view]. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.screenTexts() = texts(window.decorView)

fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The view showing [text] (whole, or as its start) under [root]. */
fun viewWithText(root: View, text: String): TextView = views(root).filterIsInstance<TextView>().first { it.text.startsWith(text) }

fun Activity.viewWithText(text: String) = viewWithText(window.decorView, text)

fun Activity.click(text: String) = viewWithText(text).performClick()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun Activity.fill(vararg values: String) =
    views(window.decorView).filterIsInstance<android.widget.EditText>().zip(values).forEach { (edit, value) -> edit.setText(value) }

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/** Every HTTPS connection fails its handshake while [block] runs: the network is down for the app. */
fun <T> networkDown(block: () -> T): T {
    val saved = javax.net.ssl.HttpsURLConnection.getDefaultSSLSocketFactory()
    val none = javax.net.ssl.SSLContext.getInstance("TLS")
    none.init(null, arrayOf(object : javax.net.ssl.X509TrustManager {
        override fun checkClientTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) = throw java.security.cert.CertificateException()
        override fun checkServerTrusted(chain: Array<java.security.cert.X509Certificate>, authType: String) = throw java.security.cert.CertificateException()
        override fun getAcceptedIssuers() = arrayOf<java.security.cert.X509Certificate>()
    }), null)
    javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(none.socketFactory)
    try {
        return block()
    } finally {
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(saved)
    }
}

/** A panel account made through the stand-in's register call; returns its auth token. */
fun newAccount(email: String = "u${System.nanoTime()}@mail.example"): String {
    PanelServer.start()
    val body = """{"email":"$email","password":"secret"}""".toByteArray()
    SetupActivity.httpApiRequest("POST", "/api/v1/passport/auth/register", emptyMap(), body)
    return PanelServer.accounts.first { it.email == email }.authData
}

/** Logs [token] in on this device the way setup does, with its lines imported. */
fun loggedIn(token: String = newAccount()): String {
    prefs.edit().putString("auth_token", token).commit()
    assertTrue(await { LineRefresh.refresh(app) }.ok)
    return token
}

/** The host runs services only when asked: start the one the app asked for, as Android would. */
fun runStartedService(): ServiceController<TunService> {
    val intent = shadowOf(app as android.app.Application).nextStartedService
    return Robolectric.buildService(TunService::class.java, intent).create().startCommand(0, 1)
}

/** The user has allowed the VPN before: the host's prepare() asks nothing. */
fun vpnAllowed() = ShadowVpnService.setPrepareResult(null)
