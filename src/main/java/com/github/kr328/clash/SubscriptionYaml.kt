/*
 * Pulls proxy names out of subscription YAML text with line scanning and regexes rather than a
 * YAML parser. proxySection normalizes line endings, finds the first "proxies:" line and returns
 * either an inline list written on that line or the lines below it up to the next top-level key.
 * proxyNames splits that section into list items and takes each item's name with quotes and
 * trailing " #" comments removed. It keeps a name only when the item has no type or a type in
 * proxyTypes.
 */
package com.github.kr328.clash

abstract class SubscriptionYaml {
    companion object {
        /**
         * Compared against the captured type after lowercasing, so "VMess" matches too.
         */
        val proxyTypes = setOf(
            "ss", "ssr", "vmess", "vless", "trojan", "hysteria", "hysteria2", "tuic", "wireguard",
            "socks", "socks5", "http", "https", "snell", "anytls", "mieru", "shadowsocks",
        )

        /**
         * Accepts name: at line start or after "{" or ",", so block items and inline {...} items
         * both match; the value is a quoted string or text up to a comma, brace or newline.
         */
        val namePattern = Regex("(?m)(?:^|[{,]\\s*)name:\\s*(\"[^\"]*\"|'[^']*'|[^,}\\n]+)")
        val typePattern = Regex("(?m)(?:^|[{,]\\s*)type:\\s*[\"']?([A-Za-z0-9_-]+)")

        fun proxyNames(str: String): List<String> {
            val section = proxySection(str)
            if (section.isEmpty() || section.trim() == "[]") {
                return emptyList()
            }

            val names = mutableListOf<String>()
            val lines = section.split('\n')
            var blocks = mutableListOf<String>()
            var current = StringBuilder()
            var itemIndent = -1

            // Group lines into list items: a "-" at or left of the first item's indent starts a new item
            lines.forEach { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                    return@forEach
                }

                val indent = line.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: 0
                // Example: items at indent 2 set itemIndent to 2, so a nested "- h2" at indent 6
                // is appended to the current item instead of starting a new one.
                if (trimmed.startsWith("-") && (itemIndent < 0 || indent <= itemIndent)) {
                    current.toString().trim().takeIf { it.isNotEmpty() }?.let { blocks.add(it) }
                    current.setLength(0)
                    current.append(trimmed.removePrefix("-").trim())
                    current.append('\n')
                    itemIndent = indent
                } else if (current.isNotEmpty()) {
                    current.append(trimmed)
                    current.append('\n')
                }
            }

            current.toString().trim().takeIf { it.isNotEmpty() }?.let { blocks.add(it) }
            current.setLength(0)

            // An inline section such as "[{name: a}, {name: b}]" has no "-" lines, so it is split
            // on "},{"; the leftover brackets do not stop namePattern, which anchors on "{" or
            // ",".
            if (blocks.isEmpty() && section.contains("name")) {
                blocks = section.split(Regex("\\}\\s*,\\s*\\{")).map { it.trim() }.toMutableList()
            }

            blocks.forEach { body ->
                val match = namePattern.find(body) ?: return@forEach
                var value = match.groupValues[1].trim()
                if (value.startsWith("\"") && value.endsWith("\"") && value.length >= 2 ||
                    value.startsWith("'") && value.endsWith("'") && value.length >= 2
                ) {
                    value = value.substring(1, value.length - 1)
                }
                // Example: "hk1 # fast" becomes "hk1".
                val name = value
                    .substringBefore(" #")
                    .trim()
                    .trimEnd(',')
                if (name.isBlank()) {
                    return@forEach
                }

                val type = typePattern.find(body)?.groupValues?.get(1)?.lowercase()
                // Items with any other type are skipped.
                if (type == null || type in proxyTypes) {
                    names.add(name)
                }
            }

            return names
        }

        fun proxySection(str: String): String {
            val lines = str.replace("\r\n", "\n").replace('\r', '\n').split('\n')
            val startIndex = lines.indexOfFirst {
                val trimmed = it.trim()
                // The first matching line wins, whether or not it is indented.
                trimmed == "proxies:" || trimmed.startsWith("proxies:")
            }
            if (startIndex < 0) {
                return ""
            }

            val header = lines[startIndex].trim().removePrefix("proxies:").trim()
            if (header == "[]") {
                return "[]"
            }
            // Only that single header line is returned for a flow list.
            if (header.startsWith("[")) {
                return header
            }

            val builder = StringBuilder()
            for (index in (startIndex + 1) until lines.size) {
                val line = lines[index]
                val trimmed = line.trim()
                if (trimmed.isNotEmpty()) {
                    val indent = line.indexOfFirst { !it.isWhitespace() }.takeIf { it >= 0 } ?: 0
                    // Unindented "-" items and comments stay in the section; any other unindented
                    // line ends it.
                    if (indent == 0 && !trimmed.startsWith("-") && !trimmed.startsWith("#")) {
                        break
                    }
                    builder.append(line).append('\n')
                } else {
                    builder.append('\n')
                }
            }

            return builder.toString()
        }
    }
}
