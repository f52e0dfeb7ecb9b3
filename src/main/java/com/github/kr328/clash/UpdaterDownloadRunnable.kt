/*
 * Runs on a background thread started by UpdaterInstallClickListener. It empties the updates cache
 * directory and builds an ordered list of download URLs, then tries them until one succeeds.
 * Progress and retry notices go to the UI thread through UpdaterUiRunnable and
 * UpdaterViewRunnable. The shared success and error refs are handed to UpdaterResultRunnable,
 * which is posted once at the end.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import kotlin.jvm.internal.Ref

class UpdaterDownloadRunnable(
    val activity: Activity,
    val url: String,
    val progressBar: ProgressBar,
    val textView: TextView,
    val alertDialog: AlertDialog,
) : Runnable {
    override fun run() {
        // Deleting every earlier file keeps only the current download in the directory.
        val updatesDir = File(activity.externalCacheDir, "updates")
        updatesDir.mkdirs()
        val files = updatesDir.listFiles()
        if (files != null) {
            for (old in files) {
                old.delete()
            }
        }
        val apk = File(updatesDir, "caihongmao-update.apk")
        val slash = url.lastIndexOf("/")
        val fileName = if (slash == -1) url else url.substring(slash + 1, url.length)
        // Mirrors first, then the original link if it is https
        val candidates = LinkedHashSet<String>()
        for (base in SetupActivity.DOWNLOAD_BASES) {
            candidates.add(base + "/downloads/" + fileName)
        }
        if (url.startsWith("https://")) {
            candidates.add(url)
        }
        val success = Ref.BooleanRef()
        val error = Ref.ObjectRef<Exception>()
        for (candidate in candidates) {
            try {
                // Every attempt writes to the same apk path, and opening the output stream
                // truncates the file, so a failed partial download is overwritten by the next
                // attempt.
                downloadApkOnce(candidate, apk) { percent ->
                    activity.runOnUiThread(UpdaterUiRunnable(percent, 0, progressBar, textView))
                }
                success.element = true
                break
            } catch (e: Exception) {
                // Only the last failure is kept for the error dialog.
                error.element = e
                activity.runOnUiThread(UpdaterViewRunnable(textView, 0))
            }
        }
        // Posted whether or not any candidate succeeded. The result runnable reads success first.
        activity.runOnUiThread(UpdaterResultRunnable(alertDialog, success, activity, apk, error))
    }
}
