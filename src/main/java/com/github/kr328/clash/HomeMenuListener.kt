/*
 * Maps popup menu item ids, assigned where the menu is built, to home-screen actions: opening
 * screens, copying the stored subscription link, switching account, showing a toast or starting an
 * update check.
 */
package com.github.kr328.clash

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.MenuItem
import android.widget.PopupMenu
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.stopClashService

public class HomeMenuListener(
    private val activity: HomeActivity
) : PopupMenu.OnMenuItemClickListener {
    public override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> activity.startActivity(Intent(activity, PurchaseActivity::class.java))
            2 -> {
                val url = activity.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
                    .getString("subscription_url", null)
                // A missing and an empty stored URL both take the no-link branch.
                if (url != null && url.length != 0) {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("subscription", url))
                    activity.toast("\u8ba2\u9605\u94fe\u63a5\u5df2\u590d\u5236")
                } else {
                    activity.toast("\u6682\u65e0\u8ba2\u9605\u94fe\u63a5")
                }
            }
            3 -> activity.startActivity(Intent(activity, MainActivity::class.java))
            // Switching account stops a running service, removes the stored subscription URL, then
            // opens setup and finishes home, so setup starts with no saved link.
            4 -> {
                if (Remote.broadcasts.clashRunning) {
                    activity.stopClashService()
                }
                activity.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE).edit()
                    .remove("subscription_url").apply()
                activity.startActivity(Intent(activity, SetupActivity::class.java))
                activity.finish()
            }
            5 -> activity.toast("ExampleApp v2.11.42 \u00b7 app.example")
            6 -> activity.startActivity(Intent(activity, InviteActivity::class.java))
            7 -> {
                activity.toast("\u6b63\u5728\u68c0\u67e5\u66f4\u65b0\u2026")
                // The update check runs on a new plain thread, off the UI thread.
                Thread(UpdaterFetchRunnable(activity, true, 0)).start()
            }
            else -> {}
        }
        // Returns true for every id, unknown ones included, so each click counts as handled.
        return true
    }
}
