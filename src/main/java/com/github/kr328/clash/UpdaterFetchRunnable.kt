/*
 * Background update check. Kind 0 fetches version.json, compares its versionCode with the
 * installed one and posts UpdaterPromptRunnable when a newer build with a URL exists. When flag is
 * set and no newer build is found, it posts the up-to-date toast instead.
 */
package com.github.kr328.clash

import android.app.Activity
import android.os.Build
import org.json.JSONObject

/**
 * Kinds other than 0 do nothing.
 */
class UpdaterFetchRunnable(val target: Any?, val flag: Boolean, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as Activity
                try {
                    // Returning here skips the up-to-date toast, even when flag is set.
                    val json = fetchVersionJson() ?: return
                    val versionInfo = JSONObject(json)
                    var currentCode = 0
                    val latestCode = versionInfo.optInt("versionCode", 0)
                    val versionName = versionInfo.optString("versionName", "")
                    val url = versionInfo.optString("url", "")
                    val changelog = versionInfo.optString("changelog", "发现新版本")
                    val force = versionInfo.optBoolean("force", false)
                    try {
                        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        // On API 28+ longVersionCode is cut to an Int, which drops the
                        // major-version high bits.
                        currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode.toInt() else packageInfo.versionCode
                    } catch (e: Exception) {
                        // the installed version stays 0 when it can't be read
                    }
                    // For example, latest 120 against installed 118 prompts, while 118 against 118
                    // falls through. An empty url never prompts.
                    if (latestCode > currentCode && url.length != 0) {
                        activity.runOnUiThread(UpdaterPromptRunnable(activity, versionName, changelog, force, url))
                        return
                    }
                } catch (e: Exception) {
                    // A malformed JSON body ends the check silently.
                    return
                }
                // Also reached when latestCode is missing (0) or the installed version is equal or
                // newer.
                if (flag) {
                    try {
                        activity.runOnUiThread(UpdaterActivityRunnable(activity, 0))
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
}
