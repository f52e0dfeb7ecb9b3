/*
 * Fetches the panel's user info off the main thread and parses expiry and quota from its data
 * object. It then writes one status line into subStatus and shows an expiry, exhausted-quota or
 * trial prompt as the case needs. A non-200 response, a missing data object or any exception
 * leaves the current text untouched.
 */
package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun HomeActivity.refreshSubscriptionCoroutine(authData: String) {
    try {
        val (code, body) = withContext(Dispatchers.IO) { requestUserInfo(authData) }
        // 非 200 时不覆盖当前提示
        if (code != 200) return
        val json = JSONObject(body)
        val data = json.optJSONObject("data") ?: return
        val planId = data.optInt("plan_id", 0)
        val expired = data.optLong("expired_at", 0L)
        val transferEnable = data.optLong("transfer_enable", 0L)
        val used = data.optLong("u", 0L) + data.optLong("d", 0L)
        val now = System.currentTimeMillis() / 1000

        // Seconds remaining until expired_at, since both values are Unix seconds; this is zero or
        // negative once the date has passed.
        val daysLeft = (expired - now)
        var remain = transferEnable - used
        // Clamped so that overuse shows as 0M rather than a negative amount.
        if (remain < 0L) remain = 0L
        // 流量已用完（transfer_enable > 0 才是有限额套餐）
        val noQuota = transferEnable > 0 && used >= transferEnable

        // 流量格式化：>=1G 显示 2 位小数，否则 MB 整数
        val remainStr = if (remain >= 1073741824L) String.format("%.2fG", remain.toDouble() / 1073741824.0) else (remain / (1024 * 1024)).toString() + "M"

        // Plan 12 is treated as the trial plan in every branch below.
        val isTrial = (planId == 12)

        // Branch order matters: the free, expired and exhausted states win over the membership
        // display, so an expired plan with quota left still shows as expired.
        if (expired == 0L && planId == 0) {
            // 面板既无 plan_id 也无 expired_at = 免费版，从未订阅
            subStatus.text = "🎁 免费体验已结束 · 点右侧升级畅享"
            maybeShowExpiredPrompt(true, false)
        } else if (expired != 0L && daysLeft <= 0) {
            // 到期兜底（体验版 / 正式版统一）：订阅已到期
            subStatus.text = if (isTrial) "⏰ 体验已结束 · 点右侧升级畅享" else "⏰ 会员已到期 · 点右侧续费"
            maybeShowExpiredPrompt(isTrial, false)
        } else if (noQuota) {
            // 体验/正式版统一：流量用完
            subStatus.text = if (isTrial) "⚠️ 体验流量已用完 · 升级解锁不限速" else "⚠️ 流量已用完 · 升级/续费解锁不限速"
            maybeShowExpiredPrompt(isTrial, true)
        } else if (expired == 0L && planId > 0) {
            // 永久会员（无到期时间）
            subStatus.text = "👑 永久会员 · 剩 " + remainStr + " 流量"
        } else if (isTrial) {
            // 免费体验期：精确到“小时+分钟”
            val hours = daysLeft / 3600
            // Example: 5400 s left gives 1 hour and 30 minutes.
            val minutes = daysLeft % 3600 / 60
            val leftStr = if (hours > 0) hours.toString() + "小时" + minutes.toString() + "分" else minutes.toString() + "分钟"
            subStatus.text = "🎁 免费体验中 · 剩 " + leftStr + " · " + remainStr
            // 体验欢迎提示
            maybeShowTrialWelcome()
        } else {
            // 正式会员（非永久）
            val days = daysLeft / 86400
            subStatus.text = if (days > 3650) "👑 永久会员 · 剩 " + remainStr + " 流量" else "👑 会员有效 · 剩 " + days + " 天 · " + remainStr
        }
    } catch (e: Exception) {
        // 网络异常/解析失败：保留原提示
    }
}
