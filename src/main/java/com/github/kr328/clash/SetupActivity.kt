package com.github.kr328.clash

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.common.Global
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Login and sign-up against the panel, then the first import of the lines. */
class SetupActivity : AppCompatActivity() {
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var submit: AppCompatButton
    private lateinit var switchMode: TextView
    private var registerMode = false

    @Suppress("UNCHECKED_CAST")
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultHandler(1, this) as ActivityResultCallback<ActivityResult>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isSetupDone(this)) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        val density = resources.displayMetrics.density
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER_HORIZONTAL
        root.setPadding((24 * density).toInt(), (48 * density).toInt(), (24 * density).toInt(), 0)
        email = EditText(this)
        email.hint = "邮箱"
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        password = EditText(this)
        password.hint = "密码"
        password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        submit = AppCompatButton(this)
        submit.setOnClickListener { if (registerMode) register() else login() }
        switchMode = TextView(this)
        switchMode.setPadding(0, (16 * density).toInt(), 0, 0)
        switchMode.setOnClickListener { if (registerMode) showLoginMode() else showRegisterMode() }
        root.addView(email)
        root.addView(password)
        root.addView(submit)
        root.addView(switchMode)
        setContentView(root)
        showLoginMode()
    }

    /** Back to the login form; the email typed so far stays. */
    fun showLoginMode() {
        registerMode = false
        title = "登录"
        submit.text = "登录"
        switchMode.text = "没有账号？注册（新用户送 1 天免费体验）"
        password.setText("")
    }

    private fun showRegisterMode() {
        registerMode = true
        title = "注册"
        submit.text = "注册"
        switchMode.text = "已有账号？返回登录"
    }

    private fun credentials(): ByteArray? {
        val e = email.text.toString().trim()
        val p = password.text.toString()
        if (e.isEmpty() || p.isEmpty()) {
            toast("请输入邮箱和密码")
            return null
        }
        return JSONObject().put("email", e).put("password", p).toString().toByteArray()
    }

    private fun login() {
        val body = credentials() ?: return
        lifecycleScope.launch {
            try {
                val (code, text) = withContext(Dispatchers.IO) {
                    httpApiRequest("POST", "/api/v1/passport/auth/login", emptyMap(), body)
                }
                if (code != 200) {
                    toast(panelMessage(code, text))
                    return@launch
                }
                val auth = JSONObject(text).getJSONObject("data").getString("auth_data")
                getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", auth).apply()
                reimportNodes(this@SetupActivity)
                val intent = VpnService.prepare(this@SetupActivity)
                if (intent != null) vpnPermission.launch(intent) else ActivityResultHandler(1, this@SetupActivity).onActivityResult(null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                toast(e.message ?: "网络异常")
            }
        }
    }

    private fun register() {
        val body = credentials() ?: return
        Thread {
            val message = try {
                val (code, text) = httpApiRequest("POST", "/api/v1/passport/auth/register", emptyMap(), body)
                if (code == 200) null else panelMessage(code, text)
            } catch (e: Exception) {
                e.message ?: "网络异常"
            }
            runOnUiThread(if (message == null) UpdaterViewRunnable(this, 1) else Runnable { toast(message) })
        }.start()
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        val NEW_PANEL_HOSTS = listOf("gone.panel.example", "api.panel.example")
        val OLD_PANEL_HOSTS = listOf("old.panel.example")
        val WEB_PANEL_HOSTS = listOf("gone.panel.example", "api.panel.example", "www.panel.example")
        val VERSION_JSON_BASES = listOf("https://down.updates.example", "https://dl.updates.example")
        val DOWNLOAD_BASES = listOf("https://cdn.updates.example", "https://down.updates.example", "https://dl.updates.example")

        /** The panel's own message for a refused request. */
        fun panelMessage(code: Int, body: String): String =
            runCatching { JSONObject(body).optString("message") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "请求失败（HTTP $code）"

        /**
         * Returns the `ok` flag of the refresh result, and returns false for any non-cancellation
         * failure instead of throwing.
         */
        suspend fun reimportNodes(context: Context): Boolean {
            return try {
                LineRefresh.refresh(context).ok
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
                // an ordinary refresh failure.
                if (e is CancellationException) {
                    throw e
                }
                false
            }
        }


        /** 遍历面板域名，返回第一个能通的（同时记住它）。全不通则给个默认。 */
        @JvmStatic
        fun firstReachablePanelDomain(): String {
            // Only web-panel hosts are probed, starting with the remembered host. A 5xx status or
            // any exception moves on to the next candidate.
            for (domain in orderedHosts(SetupActivity.WEB_PANEL_HOSTS)) {
                try {
                    // 探测公开接口 GET /api/v1/guest/comm/config，状态码 200..499 视为可达
                    val status = httpsRequest(domain, "GET", "/api/v1/guest/comm/config", emptyMap(), null).first
                    // With redirects followed, the status checked here is the status of the final
                    // response.
                    if (status in 200..499) { rememberPanel(domain); return domain }
                } catch (_: Exception) {}
            }
            // 全部探测失败：退回默认面板
            return "api.panel.example"
        }

        /**
         * 直接调订阅面板 HTTP API，新域名→旧域名依次尝试。
         * @return Pair(status, body)；全部不通抛 Exception。
         */
        @JvmStatic
        fun httpApiRequest(
            method: String,
            path: String,
            headers: Map<String, String> = emptyMap(),
            body: ByteArray? = null,
        ): Pair<Int, String> {
            // New hosts come before old ones, though a remembered host from either list moves to
            // the front.
            for (domain in orderedHosts(SetupActivity.NEW_PANEL_HOSTS + SetupActivity.OLD_PANEL_HOSTS)) {
                try {
                    // Any HTTP status counts as success, including 4xx and 5xx, so the caller must
                    // check the status. Only exceptions such as timeouts or connection failures
                    // move on to the next host.
                    val r = httpsRequest(domain, method, path, headers, body)
                    // The remembered host may be an API-only host, which `panelPageUrl` then
                    // ignores because it accepts only web-panel hosts.
                    rememberPanel(domain)
                    return r
                } catch (_: Exception) {
                    // 这条域名不通，试下一个
                }
            }
            throw Exception("网络不通，请切换网络(WiFi/流量)后重试")
        }

        /** 直接 HTTPS 打 https://host + path（不经 WebView），返回 (status, body)。 */
        @JvmStatic
        fun httpsRequest(
            host: String, method: String, path: String,
            headers: Map<String, String>, body: ByteArray?,
        ): Pair<Int, String> {
            // The host and path are joined directly, so `path` must begin with a slash.
            val conn = (URL("https://$host$path").openConnection() as HttpsURLConnection).apply {
                requestMethod = method
                // Short timeouts, 1.5 s to connect and 3.5 s to read, keep a failing host from
                // stalling the fallback loop for long.
                connectTimeout = 1500
                readTimeout = 3500
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                // Caller headers are applied after the default `Accept`, so they can replace it.
                // When a body is present, the `Content-Type` set below overrides any value the
                // caller gave.
                for ((k, v) in headers) setRequestProperty(k, v)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // Writing the body opens the connection and sends the request, so every header
                    // must already be set at this point.
                    outputStream.use { it.write(body) }
                }
            }
            val status = conn.responseCode
            // Error statuses are read from the error stream so their body text is still returned.
            // A null stream yields an empty string.
            val stream = if (status in 200..399) conn.inputStream else conn.errorStream
            val text = stream?.readBytes()?.toString(Charsets.UTF_8) ?: ""
            conn.disconnect()
            return status to text
        }

        @JvmStatic
        fun isSetupDone(context: Context): Boolean {
            // Setup counts as done only when a non-blank subscription URL is stored.
            return !context.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
                .getString("subscription_url", null).isNullOrBlank()
        }

        @JvmStatic
        fun orderedHosts(candidates: List<String>): List<String> {
            val preferred = preferredPanel()
            // The list is returned unchanged when nothing is remembered or the remembered host is
            // not a candidate. For example, with candidates [a, b, c] and b remembered, the result
            // is [b, a, c].
            if (preferred.isNullOrBlank() || !candidates.contains(preferred)) return candidates
            // 优先放上次成功域名，再按原顺序补其余
            return listOf(preferred) + candidates.filter { it != preferred }
        }

        /** 面板页面地址：上次探测好的域名 + 路径。无记录则用默认面板。 */
        @JvmStatic
        fun panelPageUrl(path: String): String {
            val p = path.removePrefix("#").removePrefix("/")
            // 只接受 WEB_PANEL_HOSTS 中的域名，否则回落默认面板
            val host = preferredPanel()?.takeIf { it in SetupActivity.WEB_PANEL_HOSTS } ?: "api.panel.example"
            return "https://$host/#/$p"
        }

        @JvmStatic
        fun preferredPanel(): String? = try {
            Global.application.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
                .getString("preferred_panel_host", null)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }

        @JvmStatic
        fun rememberPanel(domain: String) {
            try {
                // `apply()` writes asynchronously, and failures are swallowed, so remembering a
                // host never breaks the request that succeeded.
                Global.application.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
                    .edit().putString("preferred_panel_host", domain).apply()
            } catch (_: Exception) {}
        }
    }
}
