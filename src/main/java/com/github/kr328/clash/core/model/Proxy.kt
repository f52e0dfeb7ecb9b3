/*
 * Plain data the engine returns for proxy groups and their members.
 */
package com.github.kr328.clash.core.model

enum class ProxySort { Default }

data class Proxy(val name: String, val type: String)

data class ProxyGroup(val type: String, val proxies: List<Proxy>, val now: String)
