/*
 * Contract for querying proxy groups and switching a group's selected proxy, implemented by
 * ClashManager.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort

interface IClashManager {
    suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String>
    suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup
    suspend fun patchSelector(group: String, name: String): Boolean
}
