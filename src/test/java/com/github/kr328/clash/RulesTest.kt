/*
 * Unit checks for subscription parsing and line-refresh rules: which proxy names SubscriptionYaml
 * keeps, the one-minute throttle of LineRefresh.reserve, and how error messages are shortened for
 * users.
 */
package com.github.kr328.clash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun subscriptionYamlFindsTheLineNames() {
        val block = """
            |port: 7890
            |proxies:
            |  # a comment line
            |  - name: "香港 01"
            |    type: ss
            |    server: a.example
            |  - name: '日本, 02'
            |    type: "vmess"
            |  - name: 美国 03 # trailing comment
            |    type: trojan
            |  - name: 未知
            |    type: madeup
            |  - {name: 新加坡 04, type: ssr, server: b.example}
            |proxy-groups:
            |  - name: 节点选择
            |    type: select
            |""".trimMargin()
        // Quotes and trailing comments are stripped, block and flow entries both count, and the
        // entry whose type is madeup is dropped.
        assertEquals(listOf("香港 01", "日本, 02", "美国 03", "新加坡 04"), SubscriptionYaml.proxyNames(block))
        val inline = "proxies: [{name: a, type: ss}, {name: \"b\", type: hysteria2}, {name: c, type: nope}]\nrules: []\n"
        // Inline lists follow the same type filter, so c with type nope is removed.
        assertEquals(listOf("a", "b"), SubscriptionYaml.proxyNames(inline))
        assertEquals(emptyList<String>(), SubscriptionYaml.proxyNames("proxies: []\n"))
        // An empty list and a file without proxies both give no names.
        assertEquals(emptyList<String>(), SubscriptionYaml.proxyNames("rules: []\n"))
    }

    @Test
    fun reserveThrottlesAutomaticRefreshesForAMinute() {
        // A forced refresh always passes and stamps; an automatic one within 60 s of a stamp does not.
        assertTrue(LineRefresh.reserve(app, force = true))
        assertFalse(LineRefresh.reserve(app, force = false))
        assertTrue(LineRefresh.reserve(app, force = true))
        assertTrue(prefs.getLong("last_line_auto_refresh_at", 0) > 0)
    }

    @Test
    fun userFacingMessagesHideEndpoints() {
        with(LineRefresh) {
            // Only the first line is kept, and URLs and IP addresses are cut out; a message that
            // was nothing but a URL falls back to a retry text, and an exception with no message
            // gets a similar one with a colon.
            assertEquals("刷新失败：连接  超时", Exception("连接 https://api.panel.example/s/x 超时\n第二行").userFacing())
            assertEquals("刷新失败：failed to connect to", Exception("failed to connect to 10.1.2.3").userFacing())
            assertEquals("刷新失败，请稍后重试", Exception("https://a.example").userFacing())
            assertEquals("刷新失败：请稍后重试", Exception().userFacing())
        }
    }
}
