/*
 * Loads plans and payment methods off the main thread, then renders plans and loads status,
 * retrying once after a 700 ms pause before reporting failure.
 */
package com.github.kr328.clash

import java.util.Collections
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun PurchaseActivity.loadDataSuspend() {
    val auth = Collections.singletonMap("Authorization", token)
    var lastErr = "网络异常"
    // Two attempts, with a short pause after the first failure.
    repeat(2) { attempt ->
        try {
            val (plansCode, plansBody) = withContext(Dispatchers.IO) { fetchPlans(auth) }
            if (plansCode == 200) parsePlans(plansBody) else throw Exception("套餐接口 $plansCode")
            val (paymentsCode, paymentsBody) = withContext(Dispatchers.IO) { fetchPayments(auth) }
            // A non-200 payments response is not treated as an error, so plans still render.
            if (paymentsCode == 200) parsePayments(paymentsBody)
            renderPlans(); loadStatus(auth); return
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            lastErr = e.message ?: lastErr
            if (attempt == 0) delay(700)
        }
    }
    // Shows the last error message seen.
    toast("加载失败：$lastErr，请点右上角重试或切换网络")
}
