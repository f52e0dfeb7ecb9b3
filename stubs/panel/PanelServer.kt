/*
 * STAND-IN for the subscription panel, which can't be had here. It keeps
 * accounts and orders in memory and computes each answer from them; plans, the subscription's
 * proxies and version.json come from the data files beside it. It serves HTTPS on 127.0.0.1:443
 * for every name in stubs/hosts, with the certificate the build makes (target/panel.p12).
 * Billing is not rebuilt: its payment page never marks an order paid.
 */
package com.github.kr328.clash.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object PanelServer {
    class Account(val email: String, val password: String, val authData: String, val subscribeToken: String) {
        var planId = 0
        var expiredAt = 0L
        var transferEnable = 0L
        var used = 0L
    }

    class Order(val tradeNo: String, val account: Account, val planId: Int, val period: String, val totalAmount: Int) {
        var status = 0
    }

    val accounts = CopyOnWriteArrayList<Account>()
    val orders = CopyOnWriteArrayList<Order>()
    var dataDir = File("stubs/panel")
    var versionFile = File(dataDir, "version.json")
    private var server: HttpsServer? = null

    /** Starts the server once; a server already bound to the port by another class loader stays in use. */
    @Synchronized
    fun start() {
        if (server != null) return
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream("target/panel.p12").use { store.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        try {
            server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                createContext("/") { exchange -> exchange.use { handle(it) } }
                start()
            }
        } catch (e: BindException) {
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "api.panel.example"
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val input = if (body.isBlank()) JSONObject() else JSONObject(body)
        val account = accounts.find { it.authData == exchange.requestHeaders.getFirst("Authorization") }
        val now = System.currentTimeMillis() / 1000
        val (code, type, answer) = when {
            path == "/api/v1/guest/comm/config" -> ok(JSONObject())
            path == "/api/v1/passport/auth/register" -> register(input.optString("email"), input.optString("password"), now)
            path == "/api/v1/passport/auth/login" -> {
                val found = accounts.find { it.email == input.optString("email") && it.password == input.optString("password") }
                if (found == null) fail(400, "邮箱或密码错误") else ok(JSONObject().put("token", found.subscribeToken).put("auth_data", found.authData))
            }
            path.startsWith("/s/") -> subscription(accounts.find { it.subscribeToken == path.removePrefix("/s/") }, now)
            path == "/version.json" -> Triple(200, "application/json", versionFile.readBytes())
            path.startsWith("/downloads/") -> download(path.removePrefix("/downloads/"))
            path.startsWith("/pay/") -> payPage(path.removePrefix("/pay/"), exchange.requestURI.query.orEmpty())
            path.startsWith("/api/v1/user/") && account == null -> fail(403, "未登录或登录已过期")
            // Upload and download are not kept apart in this stub. The single used counter is
            // split in half, and d takes the odd byte: used 5 gives u 2 and d 3. A real panel
            // reports the two directions as it measured them.
            path == "/api/v1/user/info" -> ok(
                JSONObject().put("email", account!!.email).put("plan_id", account.planId).put("expired_at", account.expiredAt)
                    .put("transfer_enable", account.transferEnable).put("u", account.used / 2).put("d", account.used - account.used / 2),
            )
            path == "/api/v1/user/getSubscribe" -> ok(JSONObject().put("subscribe_url", "https://$host/s/${account!!.subscribeToken}"))
            path == "/api/v1/user/plan/fetch" -> ok(JSONArray(File(dataDir, "plans.json").readText()))
            // This stub always offers the same two methods, whatever the account or order. A real
            // panel lists the payment methods its operator has set up.
            path == "/api/v1/user/order/getPaymentMethod" ->
                ok(JSONArray().put(JSONObject().put("id", 1).put("name", "支付宝")).put(JSONObject().put("id", 2).put("name", "微信")))
            path == "/api/v1/user/order/save" -> saveOrder(account!!, input.optInt("plan_id"), input.optString("period"))
            path == "/api/v1/user/order/fetch" -> ok(JSONArray(orders.filter { it.account == account }.map {
                JSONObject().put("trade_no", it.tradeNo).put("plan_id", it.planId).put("period", it.period)
                    .put("total_amount", it.totalAmount).put("status", it.status)
            }))
            path == "/api/v1/user/order/cancel" -> {
                val order = pendingOrder(account!!, input.optString("trade_no"))
                if (order == null) fail(400, "订单不存在或不可取消") else ok(true.also { order.status = 2 })
            }
            path == "/api/v1/user/order/checkout" -> {
                val order = pendingOrder(account!!, input.optString("trade_no"))
                if (order == null) fail(400, "订单不存在或已支付")
                else Triple(200, "application/json", JSONObject().put("type", 1)
                    .put("data", "https://pay.gateway.example/pay/${order.tradeNo}?method=${input.optInt("method")}&panel=$host").toString().toByteArray())
            }
            else -> fail(404, "Not Found")
        }
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private fun pendingOrder(account: Account, tradeNo: String) =
        orders.find { it.account == account && it.tradeNo == tradeNo && it.status == 0 }

    private fun ok(data: Any) = Triple(200, "application/json", JSONObject().put("data", data).toString().toByteArray())

    private fun fail(code: Int, message: String) = Triple(code, "application/json", JSONObject().put("message", message).toString().toByteArray())

    /** A new account starts on the 1-day trial: plan 12, 1 GiB. */
    private fun register(email: String, password: String, now: Long): Triple<Int, String, ByteArray> {
        if (email.isBlank() || password.isBlank()) return fail(400, "邮箱和密码不能为空")
        if (accounts.any { it.email == email }) return fail(400, "该邮箱已被注册")
        val account = Account(email, password, UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""))
        account.planId = 12
        account.expiredAt = now + 86400
        account.transferEnable = 1L shl 30
        accounts += account
        return ok(JSONObject().put("token", account.subscribeToken).put("auth_data", account.authData))
    }

    private fun subscription(account: Account?, now: Long): Triple<Int, String, ByteArray> {
        account ?: return fail(401, "订阅不存在")
        val inTime = (account.expiredAt == 0L && account.planId > 0) || account.expiredAt > now
        val quotaLeft = account.transferEnable == 0L || account.used < account.transferEnable
        if (!inTime || !quotaLeft) return fail(403, "套餐已过期或流量已用完")
        return Triple(200, "text/yaml", File(dataDir, "proxies.yaml").readBytes())
    }

    private fun saveOrder(account: Account, planId: Int, period: String): Triple<Int, String, ByteArray> {
        if (orders.any { it.account == account && it.status == 0 }) return fail(400, "您有未付款或开通中的订单，请稍后再试或将其取消")
        val plans = JSONArray(File(dataDir, "plans.json").readText())
        val plan = (0 until plans.length()).map { plans.getJSONObject(it) }.find { it.getInt("id") == planId }
        if (plan == null || plan.isNull(period)) return fail(400, "该订阅周期无法进行购买")
        val order = Order(System.nanoTime().toString(), account, planId, period, plan.getInt(period))
        orders += order
        return ok(order.tradeNo)
    }

    /** The gateway's page: shows the amount and links back to the panel's order page. It never pays. */
    private fun payPage(tradeNo: String, query: String): Triple<Int, String, ByteArray> {
        val order = orders.find { it.tradeNo == tradeNo } ?: return fail(404, "订单不存在")
        val back = "https://${query.substringAfter("panel=")}/#/order/$tradeNo"
        val html = "<html><body><p>订单 $tradeNo 应付 ¥${order.totalAmount / 100.0}</p>" +
            "<p>支付网关的替身，不会收款。</p><a id=\"back\" href=\"$back\">返回商户</a></body></html>"
        return Triple(200, "text/html", html.toByteArray())
    }

    /** Serves the file that version.json names, a little over 1 MB. */
    private fun download(name: String): Triple<Int, String, ByteArray> {
        val url = JSONObject(versionFile.readText()).optString("url")
        if (name.isEmpty() || url.substringAfterLast('/') != name) return fail(404, "Not Found")
        // The body is a generated byte pattern of fixed length, not a ZIP archive as a real APK
        // is. It can be downloaded and its size checked, but a package installer would reject it.
        return Triple(200, "application/vnd.android.package-archive", ByteArray(1_200_000) { (it % 251).toByte() })
    }
}
