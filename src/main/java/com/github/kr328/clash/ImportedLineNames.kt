package com.github.kr328.clash

import android.content.Context
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.util.withProfile

/**
 * Reads <imported dir>/<active-uuid>/config.yaml and returns the proxy names
 * of the current active profile.
 */
internal suspend fun loadImportedLineNames(app: Context): List<String> {
    // No active profile means no names.
    val active = withProfile { queryActiveForLineNames() } ?: return emptyList()

    val configFile = app.importedDir.resolve(active.uuid.toString()).resolve("config.yaml")
    // A missing config, or a non-file at that path, yields no names.
    if (!configFile.isFile) return emptyList()

    return SubscriptionYaml.proxyNames(configFile.readText(Charsets.UTF_8))
}
