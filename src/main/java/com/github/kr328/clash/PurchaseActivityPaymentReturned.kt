/*
 * Polls user info up to six times, 2.5 seconds apart, until the account shows an active plan, then
 * re-imports nodes, reports by toast and reloads purchase data.
 */
package com.github.kr328.clash

import java.util.Collections

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun PurchaseActivity.awaitPayment(token: String) {
    val auth = Collections.singletonMap("Authorization", token)
    // Poll the account until the purchased plan shows up.
    repeat(6) {
        val (c, b) = withContext(Dispatchers.IO) { SetupActivity.httpApiRequest("GET", "/api/v1/user/info", auth) }
        val d = if (c == 200) JSONObject(b).optJSONObject("data") else null
        if (d != null) {
            val exp = d.optLong("expired_at", 0); val pid = d.optInt("plan_id", 0)
            val now = System.currentTimeMillis() / 1000
            // Active means a future expiry, or expired_at 0 with a positive plan id: exp=0, pid=3
            // passes, while exp=0, pid=0 keeps polling.
            if ((exp == 0L && pid > 0) || exp > now) {
                toast("🎉 开通成功，正在刷新节点…")
                val imported = SetupActivity.reimportNodes(this)
                toast(if (imported) "✅ 节点已更新，返回首页即可一键连接"
                      else "开通成功，请返回首页；若连不上从菜单重新登录一次")
                loadData(); return
            }
        }
        // After six misses the function returns silently.
        delay(2500)
    }
}
