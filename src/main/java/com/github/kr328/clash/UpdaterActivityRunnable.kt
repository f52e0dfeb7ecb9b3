/*
 * Runs on the UI thread after an update check. Kind 0 shows the already-up-to-date toast, and any
 * other kind recreates the activity. Both do nothing once the activity is finishing.
 */
package com.github.kr328.clash

import android.app.Activity
import android.widget.Toast

class UpdaterActivityRunnable(val activity: Activity, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                if (!activity.isFinishing) {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                if (!activity.isFinishing) {
                    activity.recreate()
                }
            }
        }
    }
}
