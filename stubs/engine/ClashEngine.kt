/*
 * STAND-IN for the native proxy core (clash), which can't be had here. It moves no traffic: it
 * reads a Clash config with SnakeYAML and keeps its proxy groups and their current choices, which
 * is what the app queries and switches.
 */
package com.github.kr328.clash.stubs

import com.github.kr328.clash.core.model.Proxy
import com.github.kr328.clash.core.model.ProxyGroup
import java.io.File
import org.yaml.snakeyaml.Yaml

object ClashEngine {
    private class Group(val type: String, val proxies: List<String>, var now: String)

    private val groups = LinkedHashMap<String, Group>()
    private val proxyTypes = HashMap<String, String>()

    /** Loads a config; every group's choice starts at its first proxy. */
    @Synchronized
    fun load(config: File) {
        val root = Yaml().load<Map<String, Any?>>(config.readText()) ?: emptyMap()
        groups.clear()
        proxyTypes.clear()
        maps(root["proxies"]).forEach { proxyTypes[it["name"].toString()] = it["type"].toString() }
        maps(root["proxy-groups"]).forEach { group ->
            val names = (group["proxies"] as? List<*>).orEmpty().map { it.toString() }
            groups[group["name"].toString()] = Group(group["type"].toString(), names, names.firstOrNull() ?: "")
        }
    }

    @Synchronized
    fun stop() {
        groups.clear()
        proxyTypes.clear()
    }

    @Synchronized
    fun queryGroupNames(excludeNotSelectable: Boolean): List<String> =
        groups.filter { !excludeNotSelectable || it.value.type == "select" }.keys.toList()

    @Synchronized
    fun queryGroup(name: String): ProxyGroup {
        val group = groups[name] ?: throw NoSuchElementException("no proxy group $name")
        return ProxyGroup(group.type, group.proxies.map { Proxy(it, proxyTypes[it] ?: groups[it]?.type ?: "") }, group.now)
    }

    /** Switches a select group to one of its own proxies; any other name is refused. */
    @Synchronized
    fun patchSelector(group: String, name: String): Boolean {
        val target = groups[group]?.takeIf { it.type == "select" && name in it.proxies } ?: return false
        target.now = name
        return true
    }

    private fun maps(list: Any?): List<Map<*, *>> = (list as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
}
