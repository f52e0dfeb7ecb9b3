/*
 * Drives HomeActivity under Robolectric against the PanelServer stub, covering connecting through
 * TunService, the VPN permission round trip, the no-profile prompt, listing, switching and
 * refreshing lines, the plan status texts and the menu. Results that arrive asynchronously are
 * polled for with waitUntil or await, and tick advances the main looper. Each test starts the
 * panel first; afterwards any service it left running is destroyed and the panel data folder is
 * reset, so edited data does not reach the next test.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.stubs.PanelServer
import com.github.kr328.clash.util.withClash
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Set by connected so the After step can destroy a service a test left running; tests that
     * destroy it themselves set it back to null.
     */
    private var service: ServiceController<*>? = null

    @Before
    fun panel() = PanelServer.start()

    @After
    fun stop() {
        service?.destroy()
        PanelServer.dataDir = File("stubs/panel")
    }

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))

    /**
     * Finds the stub account whose authData matches the token the app stored, so tests can change
     * its plan and expiry.
     */
    private fun account() = PanelServer.accounts.first { it.authData == prefs.getString("auth_token", null) }

    /**
     * Connects the way a user would, after login and VPN consent, then runs the service the tap
     * requested, leaving the engine running.
     */
    private fun connected(): HomeActivity {
        loggedIn()
        vpnAllowed()
        val home = home()
        home.click("一键连接")
        // The start request arrives asynchronously, so the test polls until the application
        // records it before running it.
        waitUntil { shadowOf(app as android.app.Application).peekNextStartedService() != null }
        service = runStartedService()
        tick()
        return home
    }

    private fun lineDialog(home: HomeActivity): AlertDialog {
        home.nodeName.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Waits until the list is shown or the empty-list text appears, since the lines load
        // asynchronously.
        waitUntil { views(dialog.window!!.decorView).filterIsInstance<ListView>().single().visibility == View.VISIBLE || home.viewInDialog(dialog, "暂无线路") }
        return dialog
    }

    private fun HomeActivity.viewInDialog(dialog: AlertDialog, text: String) = texts(dialog.window!!.decorView).any { it.startsWith(text) }

    private fun rows(dialog: AlertDialog): List<String> {
        val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    private fun menu(home: HomeActivity, id: Int) {
        home.click("\u2630")
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    }

    @Test
    fun connectAndDisconnectThroughTheService() {
        val home = connected()
        assertTrue(Remote.broadcasts.clashRunning)
        assertEquals("已连接", home.viewWithText("已连接").text)
        // The line label updates asynchronously, so the test waits for it.
        waitUntil { home.nodeName.text == "当前线路：香港 01" }
        home.click("断开连接")
        // Disconnecting issues a stop request; the connect button comes back only after the
        // service is destroyed, which fires the stopped broadcast, and the looper runs.
        assertFalse(home.connecting)
        assertEquals(TunService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        tick()
        assertEquals("一键连接", home.viewWithText("一键连接").text)
    }

    @Test
    fun vpnPermissionRefusedThenGranted() {
        loggedIn()
        val home = home()
        home.click("一键连接")
        waitUntil { shadowOf(home).peekNextStartedActivityForResult() != null }
        val ask = shadowOf(home).nextStartedActivityForResult
        // A refused permission must not start the service, while a later OK result for the same
        // request starts it.
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app as android.app.Application).nextStartedService)
        vpnAllowed()
        shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertEquals(TunService::class.java.name, shadowOf(app as android.app.Application).nextStartedService.component!!.className)
    }

    @Test
    fun noProfileShowsTheDialogThatLeadsToPurchase() {
        val home = home()
        home.click("一键连接")
        // Without loggedIn there is no profile, so the tap opens a dialog instead of starting the
        // service.
        waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(dialog.window!!.decorView).contains("尚无可用节点"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app as android.app.Application).nextStartedService)
    }

    @Test
    fun lineListWhileNotConnected() {
        val empty = lineDialog(home())
        assertTrue(texts(empty.window!!.decorView).contains("暂无线路，点上方刷新"))
        empty.dismiss()
        loggedIn()
        val home = home()
        val dialog = lineDialog(home)
        assertEquals(listOf("香港 01", "日本 01", "美国 01"), rows(dialog))
        val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
        // Picking a line while disconnected only shows a toast asking to connect first.
        list.performItemClick(null, 1, 1)
        assertEquals("请先连接后再切换线路", latestToast())
    }

    @Test
    fun lineListWhileConnectedSwitchesTheLine() {
        val home = connected()
        val dialog = lineDialog(home)
        assertEquals(listOf("\u2714 香港 01", "日本 01", "美国 01"), rows(dialog))
        views(dialog.window!!.decorView).filterIsInstance<ListView>().single().performItemClick(null, 1, 1)
        // The switch is asynchronous; once the check mark moves, both the label and the engine's
        // group report the new line.
        waitUntil { rows(dialog)[1] == "\u2714 日本 01" }
        assertEquals("当前线路：日本 01", home.nodeName.text)
        assertEquals("日本 01", runBlocking { withClash { queryProxyGroup("节点选择", com.github.kr328.clash.core.model.ProxySort.Default) } }.now)
    }

    @Test
    fun refreshKeepsTheChoiceAndReportsFailures() {
        val home = connected()
        // Selects the third line in the engine directly, bypassing the UI, so the refresh must
        // keep a choice it did not make.
        runBlocking { withClash { patchSelector("节点选择", "美国 01") } }
        val dialog = lineDialog(home)
        viewWithText(dialog.window!!.decorView, "\ud83d\udd04 刷新线路").performClick()
        waitUntil { latestToast() == "已更新 3 条线路" }
        assertTrue(home.viewInDialog(dialog, "已更新 3 条线路"))
        waitUntil { rows(dialog)[2] == "\u2714 美国 01" }

        // A temp folder whose proxies.yaml lists no proxies makes the next refresh fail without
        // replacing the lines.
        val noLines = File.createTempFile("panel", "").apply { delete(); mkdirs() }
        noLines.resolve("proxies.yaml").writeText("proxies: []\n")
        PanelServer.dataDir = noLines
        assertEquals("刷新失败：订阅里没有可用线路，已保留当前线路", await { LineRefresh.refresh(app) }.message)
        PanelServer.dataDir = File("stubs/panel")
        // An expiry a minute in the past makes the next refresh fail as a login or plan problem,
        // with ok false.
        account().expiredAt = System.currentTimeMillis() / 1000 - 60
        val expired = await { LineRefresh.refresh(app) }
        assertEquals("刷新失败：登录已失效或套餐不可用，请重新登录", expired.message)
        assertFalse(expired.ok)
        assertEquals("美国 01", runBlocking { withClash { queryProxyGroup("节点选择", com.github.kr328.clash.core.model.ProxySort.Default) } }.now)
    }

    @Test
    fun planStateTexts() {
        loggedIn()
        val home = home()
        val now = System.currentTimeMillis() / 1000
        // Sets the stub account's plan, expiry, transfer and usage, refreshes the subscription and
        // returns the status text; transfer defaults to 10L shl 30, ten GiB, shown as 10.00G.
        fun state(planId: Int, expiredAt: Long, transfer: Long = 10L shl 30, used: Long = 0): String {
            account().apply { this.planId = planId; this.expiredAt = expiredAt; transferEnable = transfer; this.used = used }
            await { home.refreshSubscription() }
            return home.subStatus.text.toString()
        }
        // now + 7230 is 2 h 0 min 30 s ahead, which the text shows as 2 hours 0 minutes.
        assertEquals("🎁 免费体验中 · 剩 2小时0分 · 10.00G", state(12, now + 7230))
        // 30 days plus 100 s shows as 30 days; 1 GiB of transfer minus 512 MiB used leaves 512M.
        assertEquals("👑 会员有效 · 剩 30 天 · 512M", state(1, now + 30 * 86400 + 100, 1L shl 30, 512L shl 20))
        // Expiry 0 with plan 1 reads as a lifetime membership that shows the remaining traffic.
        assertEquals("👑 永久会员 · 剩 10.00G 流量", state(1, 0))
        assertEquals("⚠️ 体验流量已用完 · 升级解锁不限速", state(12, now + 3600, 1L shl 30, 1L shl 30))
        assertEquals("⏰ 会员已到期 · 点右侧续费", state(1, now - 10))
        assertEquals("🎁 免费体验已结束 · 点右侧升级畅享", state(0, 0))
        // The welcome and the expiry prompt each show once, however often the state is refreshed.
        val ofThisHome = ShadowDialog.getShownDialogs().filter { d -> generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.contains(home) }
        val titles = ofThisHome.map { texts(it.window!!.decorView).first { t -> t.isNotBlank() } }
        assertEquals(listOf("\ud83c\udf81 欢迎体验", "流量已用完"), titles)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun menuCopiesTheSubscriptionLink() {
        val home = home()
        menu(home, 2)
        assertEquals("暂无订阅链接", latestToast())
        prefs.edit().putString("subscription_url", "https://api.panel.example/s/abc").commit()
        menu(home, 2)
        assertEquals("订阅链接已复制", latestToast())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://api.panel.example/s/abc", clip.getItemAt(0).text)
    }

    @Test
    fun menuSwitchesTheAccount() {
        val home = connected()
        // Item 4 stops the service, clears subscription_url, opens SetupActivity and finishes the
        // home screen.
        menu(home, 4)
        assertEquals(TunService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        assertNull(prefs.getString("subscription_url", null))
        assertEquals(SetupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
