package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IClashManager

// 查询代理组名
internal suspend fun IClashManager.selectorGroupNames() =
    queryProxyGroupNames(true)
