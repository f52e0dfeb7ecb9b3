/*
 * Drives SetupActivity under Robolectric against the local HTTPS panel, which is started before
 * each test, and checks what the login screen shows, where it hands off and what it stores. Each
 * test builds a fresh activity with setup() and acts on it through the shared fill, click and
 * waitUntil helpers. It then reads the next started activity, the latest toast, the shared
 * preferences and the panel's account list. Each test signs up or logs in with its own email
 * address.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import com.github.kr328.clash.stubs.PanelServer
import com.github.kr328.clash.util.withProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @Before
    fun panel() = PanelServer.start()

    /**
     * setup() takes the activity through create, start, resume and visible, so whatever onCreate
     * decides (show the login form or forward to home) has already happened when this returns.
     */
    private fun setup() = Robolectric.buildActivity(SetupActivity::class.java).setup().get()

    /**
     * Each call pops the next recorded startActivity, so a second call gives a later intent or
     * null.
     */
    private fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun startShowsLoginUntilSetupIsDone() {
        val login = setup()
        // The filter keeps screen order, so after distinct() this checks that the three labels
        // appear, in email, password, login order, whatever else is on screen.
        assertEquals(listOf("邮箱", "密码", "登录"), login.screenTexts().filter { it in listOf("邮箱", "密码", "登录") }.distinct())
        assertFalse(login.isFinishing)
        // commit() writes synchronously, so the next SetupActivity already sees the saved
        // subscription URL; with it, the activity forwards to HomeActivity and finishes at once.
        prefs.edit().putString("subscription_url", "https://api.panel.example/s/x").commit()
        val done = setup()
        assertEquals(HomeActivity::class.java.name, nextStarted(done)!!.component!!.className)
        assertTrue(done.isFinishing)
    }

    @Test
    fun signUpStartsTheTrialAndReturnsToLogin() {
        val activity = setup()
        // Both attempts use the same email, and only the toast that ends the wait differs.
        fun signUp(toast: String) {
            activity.click("没有账号？注册")
            activity.fill("new@mail.example", "pw")
            activity.click("注册")
            waitUntil { latestToast() == toast }
        }
        signUp("注册成功，请用刚注册的账号登录")
        // After a successful sign-up the screen is back on the login form, and the new email is
        // kept in its field; viewWithText matches on the start of a text.
        assertEquals("登录", activity.title)
        assertEquals("new@mail.example", activity.viewWithText("new@").text.toString())
        val account = PanelServer.accounts.first { it.email == "new@mail.example" }
        assertEquals(12, account.planId)
        // The trial ends 86400 s (one day) after registration, so the seconds left must be at most
        // 86400; the lower bound gives the test 400 s to run.
        assertTrue(account.expiredAt - System.currentTimeMillis() / 1000 in 86000..86400)

        // The same email again is refused by the panel, and the screen stays on the sign-up form.
        signUp("该邮箱已被注册")
        assertEquals("注册", activity.title)
    }

    @Test
    fun loginImportsTheLinesAndOpensHomeWhateverThePermissionAnswer() {
        newAccount("login@mail.example")
        val activity = setup()
        activity.fill("login@mail.example", "secret")
        activity.click("登录")
        // The host asks for the VPN permission; the user refuses, and home opens all the same.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Popping the request gives the intent that receiveResult must answer.
        val ask = shadowOf(activity).nextStartedActivityForResult
        // RESULT_CANCELED with no data is the user refusing; the assertions after it show that
        // login completes anyway.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertEquals(HomeActivity::class.java.name, nextStarted(activity)!!.component!!.className)
        assertTrue(activity.isFinishing)
        val account = PanelServer.accounts.first { it.email == "login@mail.example" }
        // The stored token is the account's auth_data, and the subscription URL is built on the
        // host that answered, with the account's subscribe token.
        assertEquals(account.authData, prefs.getString("auth_token", null))
        assertEquals("https://api.panel.example/s/${account.subscribeToken}", prefs.getString("subscription_url", null))
        // withProfile is a suspend call, so runBlocking waits for it; queryActive must give a
        // non-null profile marked imported.
        assertTrue(runBlocking { withProfile { queryActive() } }!!.imported)
        assertTrue(SetupActivity.isSetupDone(app))
    }

    @Test
    fun refusedPairEmptyFieldAndNetworkFailureStayOnSetup() {
        newAccount("known@mail.example")
        val activity = setup()
        activity.fill("known@mail.example", "wrong")
        activity.click("登录")
        waitUntil { latestToast() == "邮箱或密码错误" }

        activity.fill("known@mail.example", "")
        activity.click("登录")
        // An empty password is caught without waiting: the toast is there as soon as the click
        // returns.
        assertEquals("请输入邮箱和密码", latestToast())

        // Inside networkDown every HTTPS handshake fails, so even the right pair ends in the
        // network-error toast.
        networkDown {
            activity.fill("known@mail.example", "secret")
            activity.click("登录")
            waitUntil { latestToast() == "网络不通，请切换网络(WiFi/流量)后重试" }
        }
        assertFalse(activity.isFinishing)
        // None of the three attempts stored a token.
        assertEquals(null, prefs.getString("auth_token", null))
    }

    @Test
    fun panelHostFallbackRemembersTheHostThatAnswered() {
        // The first listed host does not answer here, so the request has to fall through to a
        // later one, which then becomes preferredPanel.
        assertEquals("gone.panel.example", SetupActivity.NEW_PANEL_HOSTS[0])
        val (code, _) = SetupActivity.httpApiRequest("GET", "/api/v1/guest/comm/config")
        assertEquals(200, code)
        assertEquals("api.panel.example", SetupActivity.preferredPanel())
        // orderedHosts moves the remembered host to the front, and the others keep their listed
        // order.
        assertEquals(listOf("api.panel.example", "gone.panel.example", "old.panel.example"),
            SetupActivity.orderedHosts(SetupActivity.NEW_PANEL_HOSTS + SetupActivity.OLD_PANEL_HOSTS))
        // Page URLs are hash routes on the remembered host.
        assertEquals("https://api.panel.example/#/invite", SetupActivity.panelPageUrl("invite"))
        // With every handshake failing, all hosts fail, and the request throws with the
        // network-error text as its message.
        val failure = networkDown { runCatching { SetupActivity.httpApiRequest("GET", "/api/v1/guest/comm/config") } }
        assertEquals("网络不通，请切换网络(WiFi/流量)后重试", failure.exceptionOrNull()!!.message)
    }
}
