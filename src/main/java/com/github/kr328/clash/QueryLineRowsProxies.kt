package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

// 查询代理组的节点信息
internal suspend fun IClashManager.queryLineRowsProxies(groupName: String) =
    queryProxyGroup(groupName, ProxySort.Default)
