/*
 * Drives PurchaseActivity against the PanelServer stub, with a fresh account logged in before each
 * test: loading and selecting plans, choosing a payment method, creating and retrying orders, and
 * returning from the payment page. Where a payment would happen, a test sets the order and account
 * fields on the stub itself.
 */
package com.github.kr328.clash

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.stubs.PanelServer
import com.github.kr328.clash.util.withProfile
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var account: PanelServer.Account

    @Before
    fun login() {
        val token = newAccount()
        // Keeps the stub account behind the new token so tests can change its expiry and plan.
        account = PanelServer.accounts.first { it.authData == token }
        prefs.edit().putString("auth_token", token).commit()
    }

    private fun purchase(): PurchaseActivity {
        val activity = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        // Waits for the current-plan line, which appears only after the panel data has loaded.
        waitUntil { activity.screenTexts().any { it.startsWith("当前套餐") } }
        return activity
    }

    private fun PurchaseActivity.buy(row: String) {
        click(row)
        // Selects a row, then taps buy; with one allowed method the order starts at once,
        // otherwise a choice dialog opens.
        click("立即购买")
    }

    private fun paymentPage(activity: PurchaseActivity): String {
        // The payment page loads asynchronously, and the pay view must be visible once it has a
        // URL.
        waitUntil { shadowOf(activity.payView).lastLoadedUrl != null }
        assertEquals(View.VISIBLE, activity.payView.visibility)
        return shadowOf(activity.payView).lastLoadedUrl
    }

    @Test
    fun loadsRendersAndSelectsPlans() {
        val activity = purchase()
        val rows = activity.screenTexts().filter { it.contains("\u00a5") }
        // Each plan row's first line is the plan name and period, and rows are picked out by the
        // currency sign in their price.
        assertEquals(listOf("基础套餐 · 月付", "基础套餐 · 季付", "基础套餐 · 年付", "高级套餐 · 年付"), rows.map { it.lines()[0] })
        assertEquals("每月 100G 流量，全部节点\n\u00a515.00", rows[0].substringAfter("\n"))
        assertTrue(activity.screenTexts().any { it.startsWith("当前套餐：套餐 12 · 到期 ") })
        assertEquals(listOf(PayItem(1, "支付宝"), PayItem(2, "微信")), activity.payments)
        activity.click("基础套餐 · 年付")
        assertEquals(PlanItem(1, "基础套餐", "每月 100G 流量，全部节点", 15000, "year_price", "年付", null), activity.selected)

        // networkDown makes the reload fail, which surfaces as a toast.
        networkDown {
            activity.loadData()
            waitUntil { latestToast()?.startsWith("加载失败：网络不通") == true }
        }
    }

    @Test
    fun buyNeedsAPlanAndFiltersMethodsByLimit() {
        val activity = purchase()
        activity.click("立即购买")
        assertEquals("请选择套餐", latestToast())
        // Several methods: the choice dialog.
        activity.buy("基础套餐 · 月付")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf("支付宝", "微信"), (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() })
        dialog.dismiss()
        // 360 yuan is over Alipay's limit: WeChat alone is left and the order starts at once.
        activity.buy("高级套餐 · 年付")
        val url = paymentPage(activity)
        val order = PanelServer.orders.single { it.account == account }
        // The order records plan 2, the yearly period, 36000 in hundredths and status 0.
        assertEquals(listOf(2, "year_price", 36000, 0), listOf(order.planId, order.period, order.totalAmount, order.status))
        // The payment URL carries the trade number, method id 2 and the panel host.
        assertEquals("https://pay.gateway.example/pay/${order.tradeNo}?method=2&panel=api.panel.example", url)
    }

    @Test
    fun pendingOrderIsCancelledThenTheOrderRetried() {
        val activity = purchase()
        activity.buy("高级套餐 · 年付")
        paymentPage(activity)
        val first = PanelServer.orders.single { it.account == account }
        // A second order with method 1 replaces the open one: the first ends at status 2 and a new
        // order at status 0 loads with method=1.
        activity.doOrder(activity.selected!!, PayItem(1, "支付宝"))
        waitUntil { PanelServer.orders.count { it.account == account } == 2 && shadowOf(activity.payView).lastLoadedUrl.contains("method=1") }
        assertEquals(2, first.status)
        assertEquals(0, PanelServer.orders.last().status)
    }

    @Test
    fun returnWithAPaidOrderImportsTheLines() {
        account.expiredAt = 1
        val activity = purchase()
        activity.buy("高级套餐 · 年付")
        paymentPage(activity)
        // Billing is not rebuilt: this test pays the order itself.
        val order = PanelServer.orders.single { it.account == account }
        order.status = 3
        account.planId = order.planId
        account.expiredAt = System.currentTimeMillis() / 1000 + 365 * 86400
        // handleUrl returns true for the panel's order-return link and hides the pay view;
        // importing the lines takes long enough that the wait is raised to 30.
        assertTrue(activity.handleUrl("https://api.panel.example/#/order/${order.tradeNo}"))
        assertEquals(View.GONE, activity.payView.visibility)
        waitUntil(30) { latestToast() == "\u2705 节点已更新，返回首页即可一键连接" }
        assertTrue(await { withProfile { queryActive() } }!!.imported)
    }

    @Test
    fun returnUnpaidEndsQuietlyAndOtherLinksAreRouted() {
        val activity = purchase()
        // A non-http scheme is handed to the system as ACTION_VIEW and reported as handled.
        assertTrue(activity.handleUrl("alipays://platformapi/startapp?appId=1"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Payment-gateway links return false, leaving the WebView to load them itself.
        assertFalse(activity.handleUrl("https://pay.gateway.example/pay/1?method=1"))

        account.expiredAt = 1
        activity.buy("高级套餐 · 年付")
        paymentPage(activity)
        val shown = latestToast()
        assertTrue(activity.handleUrl("https://api.panel.example/#/order/${PanelServer.orders.last().tradeNo}"))
        // Seven rounds let the activity's delayed checks run for 17.5 s of looper time and about
        // 2.1 s of real time.
        repeat(7) {
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        }
        // An unpaid return shows no new toast, imports nothing and leaves the order short of
        // status 3.
        assertEquals(shown, latestToast())
        assertNull(await { withProfile { queryActive() } })
        assertNotEquals(3, PanelServer.orders.last().status)
    }
}
