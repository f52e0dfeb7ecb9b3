/*
 * Exposes the engine's group queries and selector changes as IClashManager; withClash runs these
 * calls on the IO dispatcher.
 */
package com.github.kr328.clash.service

import com.github.kr328.clash.core.model.ProxyGroup
import com.github.kr328.clash.core.model.ProxySort
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.stubs.ClashEngine

/** The app's clash manager: every call goes to the proxy engine. */
object ClashManager : IClashManager {
    override suspend fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> =
        ClashEngine.queryGroupNames(excludeNotSelectable)

    override suspend fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup = ClashEngine.queryGroup(name)

    /**
     * The Boolean is whatever the engine reports for the switch; nothing is retried here.
     */
    override suspend fun patchSelector(group: String, name: String): Boolean = ClashEngine.patchSelector(group, name)
}
