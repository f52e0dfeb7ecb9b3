/*
 * Shows the new-version dialog on the UI thread and marks promptedThisSession. A forced update
 * gets only the update button and cannot be cancelled.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.AlertDialog

class UpdaterPromptRunnable(
    val activity: Activity,
    val versionName: String,
    val changelog: String,
    val force: Boolean,
    val url: String,
) : Runnable {
    override fun run() {
        // Showing a dialog on a finishing activity is skipped, and the flag stays unchanged.
        if (!activity.isFinishing) {
            promptedThisSession = true
            val builder = AlertDialog.Builder(activity).setTitle("发现新版本 v$versionName").setMessage(changelog)
                .setPositiveButton("立即更新", UpdaterInstallClickListener(activity, url, force))
            // Without a negative button and with cancel disabled, the update button is the only
            // way to close the dialog.
            if (force) {
                builder.setCancelable(false)
            } else {
                builder.setNegativeButton("稍后", null)
            }
            builder.show()
        }
    }
}
