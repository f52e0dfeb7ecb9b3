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
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

val app: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = app.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)

/** Runs the main looper (and real time for background threads) until [done] holds. */
fun waitUntil(seconds: Int = 15, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Every text shown under [view]. */
fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun Activity.screenTexts() = texts(window.decorView)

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
    kotlinx.coroutines.runBlocking { assertTrue(LineRefresh.refresh(app).ok) }
    return token
}

/** The host runs services only when asked: start the one the app asked for, as Android would. */
fun runStartedService(): ServiceController<TunService> {
    val intent = shadowOf(app as android.app.Application).nextStartedService
    return Robolectric.buildService(TunService::class.java, intent).create().startCommand(0, 1)
}

/** The user has allowed the VPN before: the host's prepare() asks nothing. */
fun vpnAllowed() = ShadowVpnService.setPrepareResult(null)
