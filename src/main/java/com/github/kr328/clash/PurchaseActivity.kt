package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Plans, payment method, order, payment page and its return. */
class PurchaseActivity : AppCompatActivity() {
    lateinit var token: String
    var selected: PlanItem? = null
    val payments = ArrayList<PayItem>()
    private val plans = ArrayList<PlanItem>()
    private val rows = HashMap<PlanItem, View>()
    private lateinit var status: TextView
    private lateinit var list: LinearLayout
    private lateinit var page: View
    lateinit var payView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE).getString("auth_token", null) ?: ""
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val bar = LinearLayout(this)
        val back = TextView(this)
        back.text = "\u2190 \u8fd4\u56de"
        back.setOnClickListener(PurchaseActivityClick(this, 0))
        val retry = TextView(this)
        retry.text = "\u91cd\u8bd5"
        retry.gravity = android.view.Gravity.END
        retry.setOnClickListener { loadData() }
        bar.addView(back, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(retry)
        status = TextView(this)
        status.setPadding(0, pad, 0, pad)
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(list)
        val buy = AppCompatButton(this)
        buy.text = "\u7acb\u5373\u8d2d\u4e70"
        buy.setTextColor(Color.WHITE)
        buy.setSupportBackgroundTintList(null)
        buy.setBackgroundColor(ACCENT)
        buy.setOnClickListener(PurchaseActivityClick(this, 1))
        root.addView(bar)
        root.addView(status)
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        root.addView(buy)
        page = root
        payView = WebView(this)
        payView.settings.javaScriptEnabled = true
        payView.webViewClient = PayWebViewClient(this)
        payView.visibility = View.GONE
        val frame = FrameLayout(this)
        frame.addView(root)
        frame.addView(payView)
        setContentView(frame)
        loadData()
    }

    fun loadData() {
        lifecycleScope.launch { loadDataSuspend() }
    }

    fun fetchPlans(auth: Map<String, String>) = SetupActivity.httpApiRequest("GET", "/api/v1/user/plan/fetch", auth)

    fun fetchPayments(auth: Map<String, String>) = SetupActivity.httpApiRequest("GET", "/api/v1/user/order/getPaymentMethod", auth)

    /** One item per plan and per period it sells. */
    fun parsePlans(body: String) {
        val data = JSONObject(body).getJSONArray("data")
        plans.clear()
        for (i in 0 until data.length()) {
            val plan = data.getJSONObject(i)
            for ((key, label) in PERIODS) {
                if (plan.isNull(key)) continue
                plans += PlanItem(plan.getInt("id"), plan.getString("name"), plan.optString("content"), plan.getInt(key), key, label, null)
            }
        }
    }

    fun parsePayments(body: String) {
        val data = JSONObject(body).getJSONArray("data")
        payments.clear()
        for (i in 0 until data.length()) payments += PayItem(data.getJSONObject(i).getInt("id"), data.getJSONObject(i).getString("name"))
    }

    fun renderPlans() {
        list.removeAllViews()
        rows.clear()
        val pad = (12 * resources.displayMetrics.density).toInt()
        for (plan in plans) {
            val row = TextView(this)
            row.text = "${plan.name} \u00b7 ${plan.periodLabel}\n${plan.content}\n\u00a5" + String.format("%.2f", plan.price / 100.0)
            row.setPadding(pad, pad, pad, pad)
            row.setOnClickListener(ActionClickListener(this, 2, plan))
            rows[plan] = row
            list.addView(row)
        }
        selected?.let { old -> select(plans.firstOrNull { it == old } ?: return) }
    }

    fun select(plan: PlanItem) {
        selected = plan
        rows.forEach { (item, row) -> row.setBackgroundColor(if (item == plan) Color.parseColor("#FFE0EC") else Color.TRANSPARENT) }
    }

    suspend fun loadStatus(auth: Map<String, String>) {
        try {
            val (code, body) = withContext(Dispatchers.IO) { requestUserInfo(HashMap(auth)) }
            if (code != 200) return
            val data = JSONObject(body).getJSONObject("data")
            val planId = data.optInt("plan_id", 0)
            val expired = data.optLong("expired_at", 0)
            val name = plans.firstOrNull { it.id == planId }?.name ?: "\u5957\u9910 $planId"
            status.text = when {
                planId == 0 -> "\u5f53\u524d\u672a\u5f00\u901a\u5957\u9910"
                expired == 0L -> "\u5f53\u524d\u5957\u9910\uff1a$name \u00b7 \u6c38\u4e45"
                expired * 1000 < System.currentTimeMillis() -> "\u5f53\u524d\u5957\u9910\uff1a$name \u00b7 \u5df2\u5230\u671f"
                else -> "\u5f53\u524d\u5957\u9910\uff1a$name \u00b7 \u5230\u671f " +
                    java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").format(java.util.Date(expired * 1000))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    /** Saves the order (cancelling pending ones once when the panel refuses), checks out, opens the payment page. */
    fun doOrder(plan: PlanItem, pay: PayItem) {
        lifecycleScope.launch {
            try {
                val url = withContext(Dispatchers.IO) { order(plan, pay) }
                page.visibility = View.GONE
                payView.visibility = View.VISIBLE
                payView.loadUrl(url)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "\u7f51\u7edc\u5f02\u5e38")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun order(plan: PlanItem, pay: PayItem): String {
        val auth = mapOf("Authorization" to token)
        var (code, body) = saveOrderRequest(auth, plan) as Pair<Int, String>
        if (code != 200) {
            val orders = JSONObject((fetchOrders(auth) as Pair<Int, String>).second).optJSONArray("data")
            var cancelled = 0
            for (i in 0 until (orders?.length() ?: 0)) {
                val order = orders!!.getJSONObject(i)
                if (order.optInt("status") != 0) continue
                cancelOrder(auth, JSONObject().put("trade_no", order.getString("trade_no")).toString().toByteArray())
                cancelled++
            }
            if (cancelled > 0) {
                val retry = saveOrderResult(auth, plan) as Pair<Int, String>
                code = retry.first
                body = retry.second
            }
        }
        if (code != 200) throw Exception(SetupActivity.panelMessage(code, body))
        val tradeNo = JSONObject(body).getString("data")
        val checkout = JSONObject().put("trade_no", tradeNo).put("method", pay.id).toString().toByteArray()
        val (c, b) = checkoutOrder(auth, checkout) as Pair<Int, String>
        if (c != 200) throw Exception(SetupActivity.panelMessage(c, b))
        return JSONObject(b).getString("data")
    }

    /** Decides where a link from the payment page goes; true when it is handled here. */
    fun handleUrl(url: String): Boolean {
        if (url.contains("/#/order/")) {
            payView.visibility = View.GONE
            page.visibility = View.VISIBLE
            lifecycleScope.launch { awaitPayment(token) }
            return true
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: Exception) {
                toast("\u672a\u5b89\u88c5\u5bf9\u5e94\u7684\u652f\u4ed8\u5e94\u7528")
            }
            return true
        }
        return false
    }

    fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        val ACCENT = Color.parseColor("#E91E63")
        private val PERIODS = listOf(
            "month_price" to "\u6708\u4ed8", "quarter_price" to "\u5b63\u4ed8", "half_year_price" to "\u534a\u5e74\u4ed8",
            "year_price" to "\u5e74\u4ed8", "onetime_price" to "\u4e00\u6b21\u6027",
        )
    }
}
