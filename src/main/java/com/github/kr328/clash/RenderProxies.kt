/*
 * Queries one proxy group's contents in default sort order through the Clash manager.
 */
package com.github.kr328.clash

import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager

internal suspend fun IClashManager.renderProxies(groupName: String) =
    queryProxyGroup(groupName, ProxySort.Default)
