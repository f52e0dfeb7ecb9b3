/*
 * UI-thread message helper. Kind 0 shows the retry notice on the download TextView; any other kind
 * needs a SetupActivity, shows a long toast and switches it to login mode.
 */
package com.github.kr328.clash

import android.view.KeyEvent
import android.widget.TextView
import android.widget.Toast

class UpdaterViewRunnable(val target: KeyEvent.Callback, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) {
            (target as TextView).text = "线路切换重试…"
            return
        }
        // Non-zero kinds cast target to SetupActivity, so passing any other view throws.
        val activity = target as SetupActivity
        Toast.makeText(activity, "注册成功，请用刚注册的账号登录", Toast.LENGTH_LONG).show()
        activity.showLoginMode()
    }
}
