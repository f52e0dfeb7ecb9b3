/*
 * Downloads the subscription YAML and installs it as the Clash profile, then reports how many
 * lines it holds. loadYaml reads the saved token and subscription URL, may ask the API for a newer
 * URL, and fetches the YAML. refreshLocked counts the proxies and passes the YAML to applyYaml
 * only when at least one is found. applyYaml records the current selector choices and writes the
 * profile; if Clash is running, it waits for a loaded or stopped broadcast before restoring those
 * choices. All refreshes share one Mutex, and reserve limits automatic runs to one per 60 seconds.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.pendingDir
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import java.net.URI
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** 用已保存的 token 拉取订阅 YAML，写入配置并刷新线路。 */
object LineRefresh {

    /**
     * Invoked on the main dispatcher only after a refresh has applied successfully. It is volatile
     * so a callback set on any thread is seen by the IO coroutine.
     */
    @Volatile
    var onLinesUpdated: (() -> Unit)? = null

    /**
     * Failed results always carry linesCount 0, and message holds the text to show the user.
     */
    data class Result(val linesCount: Int, val message: String, val ok: Boolean)

    /**
     * Lock around the read-compare-write of the refresh timestamp, so two callers cannot both pass
     * the 60-second check.
     */
    private val gate = Any()
    /**
     * In-memory copy of the last reserved time, kept because the persisted value is written with
     * apply() and may lag.
     */
    @Volatile
    private var lastAutoAt: Long = 0L
    /**
     * Serializes refreshLocked, so a manual refresh waits for a running automatic one instead of
     * overlapping it.
     */
    private val mutex = Mutex()

    suspend fun refresh(context: Context): Result {
        val app = context.applicationContext
        // A forced reserve still stamps the time, so a scheduleAuto within the next 60 s is
        // skipped.
        reserve(app, force = true)
        return withContext(Dispatchers.IO) { mutex.withLock { refreshLocked(app) } }
    }

    /**
     * Fire-and-forget: it is skipped before setup or inside the throttle window, and its Result is
     * discarded.
     */
    fun scheduleAuto(activity: Activity) {
        val app = activity.applicationContext
        if (!SetupActivity.isSetupDone(app)) return
        if (!reserve(app, force = false)) return
        Global.launch { mutex.withLock { refreshLocked(app) } }
    }

    /**
     * Example: the floor is 100000 ms and now is 130000, so the gap of 30000 is under 60000 and
     * the call returns false without stamping; at 170000 it returns true and records 170000.
     */
    fun reserve(context: Context, force: Boolean): Boolean {
        val now = System.currentTimeMillis()
        synchronized(gate) {
            val prefs = context.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
            val persisted = prefs.getLong("last_line_auto_refresh_at", 0L)
            val floor = maxOf(lastAutoAt, persisted)
            if (!force && now - floor < 60_000L) return false
            lastAutoAt = now
            prefs.edit().putLong("last_line_auto_refresh_at", now).apply()
            return true
        }
    }

    /**
     * Callers must hold mutex. Cancellation is rethrown so it ends the coroutine instead of
     * becoming a failure Result.
     */
    private suspend fun refreshLocked(context: Context): Result {
        val rawYaml = try {
            loadYaml(context)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return Result(0, e.userFacing(), false)
        }
        val names = SubscriptionYaml.proxyNames(rawYaml)
        val linesCount = if (names.isNotEmpty()) {
            names.size
        } else {
            // 解析不出节点名时，按常见协议的 type 字段计数
            val section = SubscriptionYaml.proxySection(rawYaml)
            // Example: the entries "type: vless" and "type: \"ss\"" count 2. The lookahead keeps
            // "ss" from matching "ssr" and "hysteria" from matching "hysteria2".
            listOf("vless", "trojan", "vmess", "hysteria2", "hysteria", "tuic", "ssr", "anytls", "ss").sumOf { type ->
                Regex("type:\\s*\"?$type\"?(?![A-Za-z0-9_-])").findAll(section).count()
            }
        }
        // Returning here leaves the existing profile untouched.
        if (linesCount <= 0) {
            return Result(0, "刷新失败：订阅里没有可用线路，已保留当前线路", false)
        }
        try {
            val failure = applyYaml(context, rawYaml)
            if (failure != null) return Result(0, failure, false)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return Result(0, e.userFacing(), false)
        }
        withContext(Dispatchers.Main) {
            onLinesUpdated?.invoke()
        }
        return Result(linesCount, "已更新 $linesCount 条线路", true)
    }

    /**
     * Returns null on success or a user-facing message on failure; writeProfile errors propagate
     * to the caller.
     */
    suspend fun applyYaml(context: Context, rawYaml: String): String? {
        // 更新前先记下当前节点选择，配置重载后尽量恢复。
        val savedSelections = captureSelections()
        if (Remote.broadcasts.clashRunning) {
            savedSelections.forEach { (group, node) ->
                try {
                    withClash { patchSelector(group, node) }
                } catch (_: Exception) {
                }
            }
        }

        // Captured once, and the observer is added before writing, so a broadcast sent during
        // writeProfile is not missed.
        val wasClashRunning = Remote.broadcasts.clashRunning
        val loaded = CompletableDeferred<Unit>()
        val stopped = CompletableDeferred<Unit>()
        val observer = object : Broadcasts.Observer {
            override fun onServiceRecreated() {}
            override fun onStarted() {}
            override fun onStopped(cause: String?) {
                stopped.complete(Unit)
            }
            override fun onProfileChanged() {}
            override fun onProfileUpdateCompleted(uuid: UUID?) {}
            override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {}
            override fun onProfileLoaded() {
                loaded.complete(Unit)
            }
        }
        if (wasClashRunning) {
            Remote.broadcasts.addObserver(observer)
        }
        try {
            // Once started, the write and commit run to completion even if the caller is
            // cancelled.
            withContext(NonCancellable) {
                writeProfile(context, rawYaml)
            }
            if (!wasClashRunning) return null
            // Timing out after 8 s gives null, which is not treated as failure: only a stop or a
            // no-longer-running service fails.
            val which = withTimeoutOrNull(WRITE_RELOAD_ACK_TIMEOUT_MS) {
                select<String> {
                    loaded.onAwait { "loaded" }
                    stopped.onAwait { "stopped" }
                }
            }
            if (which == "stopped" || !Remote.broadcasts.clashRunning) {
                return "刷新失败：更新配置时连接中断，请重新连接"
            }
            // 配置里的节点顺序/有效性变过，可能需要把之前的选择恢复回去。
            restoreSelections(savedSelections)
            return null
        } finally {
            // Runs on every exit path, including the early returns.
            if (wasClashRunning) Remote.broadcasts.removeObserver(observer)
        }
    }

    /**
     * Yields (group, current node) pairs for groups with a non-blank selection. Any exception
     * discards everything collected so far and yields an empty list.
     */
    suspend fun captureSelections(): List<Pair<String, String>> {
        if (!Remote.broadcasts.clashRunning) return emptyList()
        return try {
            val names = withClash { queryProxyGroupNames(false) }
            names.mapNotNull { name ->
                val g = withClash { queryProxyGroup(name, com.github.kr328.clash.core.model.ProxySort.Default) }
                val now = g.now
                if (!now.isBlank()) name to now else null
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** 订阅刷新后节点重排/失效时，尽量把原来的选择恢复回去（仅当节点仍存在）。 */
    suspend fun restoreSelections(saved: List<Pair<String, String>>) {
        if (!Remote.broadcasts.clashRunning) return
        // Each group is handled on its own, and a failing group is skipped silently. A patch is
        // sent only when the node still exists and is not already selected.
        saved.forEach { (group, node) ->
            try {
                val g = withClash { queryProxyGroup(group, com.github.kr328.clash.core.model.ProxySort.Default) }
                if (g.proxies.any { it.name == node } && g.now != node) {
                    withClash { patchSelector(group, node) }
                }
            } catch (_: Exception) {
            }
        }
    }

    private const val WRITE_RELOAD_ACK_TIMEOUT_MS = 8_000L

    /**
     * Blocking network call. Failures are thrown through error() with a message that userFacing
     * later passes through.
     */
    fun loadYaml(context: Context): String {
        val sp: SharedPreferences = context.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
        val token = sp.getString("auth_token", null)
        var subUrl = sp.getString("subscription_url", null)

        // 已登录时优先用网站返回的最新订阅链接，并保存下来。
        if (!token.isNullOrBlank()) {
            // A failed or blank lookup falls back to the saved URL.
            runCatching { fetchSubscribeUrl(token) }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
                subUrl = it
                runCatching { sp.edit().putString("subscription_url", it).apply() }
            }
        }

        if (subUrl.isNullOrBlank()) error("未登录，请先登录")

        val path = try {
            val uri = URI(subUrl!!)
            val raw = uri.rawPath.orEmpty()
            if (raw.isBlank()) "" else raw + (uri.rawQuery?.let { "?$it" } ?: "")
        } catch (_: Exception) {
            val idx = subUrl!!.lastIndexOf("/s/")
            val tail = if (idx == -1) "" else subUrl!!.substring(idx + 3)
            if (tail.isBlank()) "" else "/s/" + tail
        }
        if (path.isBlank()) error("没有可用的订阅")

        val (code, body) = SetupActivity.httpApiRequest(
            "GET",
            path,
            mapOf("User-Agent" to "ClashMetaForAndroid/2.10.1"),
        )
        if (code == 401 || code == 403) error("登录已失效或套餐不可用，请重新登录")
        if (code != 200) error("获取订阅失败（HTTP $code）")
        // This is a rough text check for either top-level key, not a YAML parse.
        if (!body.contains("proxies:") && !body.contains("proxy-providers:")) error("订阅格式无法识别")
        return body
    }

    /**
     * Returns null on a non-200 code, a missing data object, or a blank subscribe_url. Malformed
     * JSON throws, which loadYaml's runCatching absorbs.
     */
    fun fetchSubscribeUrl(token: String): String? {
        val (code, body) = SetupActivity.httpApiRequest(
            "GET",
            "/api/v1/user/getSubscribe",
            mapOf("Authorization" to token),
        )
        if (code != 200) return null
        val data = JSONObject(body).optJSONObject("data")
        val url = data?.optString("subscribe_url", "") ?: ""
        return if (url.isNotBlank()) url else null
    }

    /**
     * The reuse path re-patches the active profile with its own fields, writes the file, then
     * commits. Any exception there falls through to creating a new File profile that is committed
     * and activated.
     */
    private suspend fun writeProfile(context: Context, rawYaml: String) {
        // 优先复用当前活动配置；任何一步失败时改为新建一份配置。
        val active = try {
            withProfile { queryActive() }
        } catch (_: Exception) {
            null
        }
        if (active != null) {
            try {
                withProfile { patch(active.uuid, active.name, active.source, active.interval) }
                writeConfig(context, active.uuid, rawYaml)
                withProfile { commit(active.uuid) }
                return
            } catch (_: Exception) {
            }
        }
        val uuid = withProfile { create(Profile.Type.File, "订阅") }
        writeConfig(context, uuid, rawYaml)
        withProfile { commitAndActivate(uuid) }
    }

    private fun writeConfig(context: Context, uuid: UUID, rawYaml: String) {
        // The file goes to pendingDir/<uuid>/config.yaml, overwriting any earlier pending copy.
        val file = context.pendingDir.resolve(uuid.toString()).resolve("config.yaml")
        file.parentFile?.mkdirs()
        file.writeText(rawYaml)
    }

    fun Exception.userFacing(): String {
        var first = message?.lineSequence()?.firstOrNull()?.take(80) ?: "请稍后重试"
        first = UrlRegex.matcher(first).replaceAll("")
        first = IPv4Regex.matcher(first).replaceAll("").trim()
        return if (first.isBlank()) "刷新失败，请稍后重试" else "刷新失败：$first"
    }

    private val UrlRegex = Pattern.compile("https?://\\S+")
    private val IPv4Regex = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
}
