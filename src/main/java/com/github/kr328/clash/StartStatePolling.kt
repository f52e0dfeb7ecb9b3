/*
 * Runs until scope is cancelled; tick starts at 1, so the subscription refreshes after every 85th
 * render, about every 59.5 s.
 */
package com.github.kr328.clash

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun HomeActivity.startStatePolling(scope: CoroutineScope) {
    // 每 700ms 刷新一次状态；每 85 个 tick 刷新一次套餐到期/流量
    var tick = 1
    while (scope.isActive) {
        render()
        if (tick % 85 == 0) {
            refreshSubscription()
        }
        tick++
        delay(700)
    }
}
