/*
 * Top-level update helpers, exposed to Java as Updater. downloadApkOnce streams one URL into a
 * file, reporting whole percentages, and throws when the result looks truncated or too small.
 * fetchVersionJson tries version.json hosts in order and returns the first body that mentions
 * versionCode. promptedThisSession is a shared flag that UpdaterPromptRunnable sets when it shows
 * the update dialog.
 */
@file:JvmName("Updater")

package com.github.kr328.clash

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URL
import javax.net.ssl.HttpsURLConnection

@Throws(Exception::class)
fun downloadApkOnce(url: String, file: File, onProgress: (Int) -> Unit) {
        val conn = URL(url).openConnection() as HttpsURLConnection
        // Connecting may take 2 s; each read may stall up to 30 s; redirects are followed.
        conn.connectTimeout = 2000; conn.readTimeout = 30000; conn.instanceFollowRedirects = true
        conn.connect()
        // contentLength is -1 when the server sends no length. Then no progress is reported, and
        // only the size floor below is checked.
        val total = conn.contentLength.toLong()
        conn.inputStream.use { input: InputStream ->
            file.outputStream().use { out: FileOutputStream ->
                val buf = ByteArray(65536); var downloaded = 0L; var lastPct = -1
                while (true) {
                    val n = input.read(buf); if (n == -1) break
                    out.write(buf, 0, n); downloaded += n
                    if (total > 0) {
                        // For example, 3,200,000 of 16,000,000 bytes gives 20. A callback fires
                        // only when the value changes, so there are at most 101 calls.
                        val pct = (downloaded * 100 / total).toInt()
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
        }
        conn.disconnect()
        // Both checks throw, so the caller treats a short file as a failed attempt and moves on to
        // its next URL.
        if (total > 0 && file.length() < total) throw Exception("下载不完整（线路中断）")
        if (file.length() < 1_000_000) throw Exception("文件异常")
    }

@Volatile
@JvmField
var promptedThisSession = false

fun fetchVersionJson(): String? {
        // The preferred panel host gets an https prefix so it can be compared with the base URLs.
        val pref = SetupActivity.preferredPanel()?.let { "https://$it" }
        // The preferred panel goes first when it is one of the new panel hosts
        val bases = SetupActivity.VERSION_JSON_BASES.let { b ->
            if (pref != null && pref in SetupActivity.NEW_PANEL_HOSTS.map { "https://$it" }.toSet()) listOf(pref) + b.filter { it != pref } else b
        }
        // Each base is tried in turn with a 1.5 s connect and 3 s read timeout. A thrown error, a
        // non-200 status or a body without "versionCode" moves on to the next base. The result is
        // null only when every base fails.
        return bases.firstNotNullOfOrNull { base ->
            try {
                val c = (URL("$base/version.json").openConnection() as HttpsURLConnection).apply {
                    connectTimeout = 1500; readTimeout = 3000; setRequestProperty("Cache-Control", "no-cache")
                }
                try {
                    if (c.responseCode == 200) c.inputStream.use { it.readBytes() }.toString(Charsets.UTF_8) else null
                } finally {
                    c.disconnect()
                }
            } catch (e: Exception) {
                null
            }?.takeIf { it.contains("versionCode") }
        }
    }
