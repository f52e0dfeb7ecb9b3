/*
 * Handles home-screen clicks by kind: kind 0 builds and shows a node picker dialog, kinds 1 and 2
 * open other screens, and any other kind toggles the connection. The picker's node list, selection
 * and busy flag sit in local holders that the reloader, item click listener and refresh listener
 * share while the dialog lives. The reloader is also published on the activity so an open picker
 * can be reloaded from elsewhere, and the dismiss listener withdraws it.
 */
package com.github.kr328.clash

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.stopClashService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

// kind 0: node picker, 1: purchase, 2: invite, other: connect toggle
public class HomeClickListener(
    private val activity: HomeActivity,
    private val kind: Int
) : View.OnClickListener {
    public override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val nodes = ArrayList<Any?>()
                // Ref holders let the listener objects below read and update the selection and
                // busy flag after this method returns.
                val selected = Ref.ObjectRef<Any?>()
                val busy = Ref.BooleanRef()
                val root = LinearLayout(activity)
                root.orientation = LinearLayout.VERTICAL
                root.setPadding(activity.dp(16), activity.dp(6), activity.dp(16), activity.dp(4))
                val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleSmall)
                progress.isIndeterminate = true
                // Progress and list start hidden, and the status text stands in until the first
                // load fills the list.
                progress.visibility = View.GONE
                val refreshButton = AppCompatButton(activity, null)
                refreshButton.text = "\ud83d\udd04 \u5237\u65b0\u7ebf\u8def"
                refreshButton.isAllCaps = false
                refreshButton.setTextColor(Color.WHITE)
                refreshButton.textSize = 16.0f
                refreshButton.setTypeface(refreshButton.typeface, Typeface.BOLD)
                refreshButton.setSupportBackgroundTintList(null)
                refreshButton.background =
                    activity.gradientPill(intArrayOf(-57746, -38400, -16725761, -3918849), 14)
                val toolbar = LinearLayout(activity)
                toolbar.orientation = LinearLayout.HORIZONTAL
                toolbar.gravity = Gravity.CENTER_VERTICAL
                toolbar.addView(progress, LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)))
                // A width of zero with weight 1 makes the button take all toolbar width left after
                // the 28dp progress slot and its 8dp left margin.
                val buttonParams = LinearLayout.LayoutParams(0, activity.dp(48), 1.0f)
                buttonParams.leftMargin = activity.dp(8)
                toolbar.addView(refreshButton, buttonParams)
                val hint = TextView(activity)
                hint.text = "\u672a\u8fde\u63a5\u4e5f\u53ef\u4ee5\u5237\u65b0\uff0c\u5f53\u524d\u8fde\u63a5\u4e0d\u4f1a\u88ab\u65ad\u5f00"
                hint.setTextColor(Color.parseColor("#888888"))
                hint.textSize = 12.0f
                hint.setPadding(0, activity.dp(8), 0, activity.dp(4))
                val status = TextView(activity)
                status.text = "\u6b63\u5728\u8bfb\u53d6\u7ebf\u8def\u2026"
                status.gravity = Gravity.CENTER
                status.setTextColor(Color.parseColor("#666666"))
                status.setPadding(0, activity.dp(28), 0, activity.dp(12))
                val listView = ListView(activity)
                listView.visibility = View.GONE
                root.addView(toolbar)
                root.addView(hint)
                root.addView(status)
                // A fixed 300dp height makes a long list scroll inside the dialog.
                root.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(300)))
                val dialog = AlertDialog.Builder(activity)
                    .setTitle("\u7ebf\u8def\u5217\u8868")
                    .setView(root)
                    .setNegativeButton("\u5173\u95ed", null)
                    .create()
                val reload = NodeDialogReloader(activity, dialog, nodes, selected, busy, listView, status)
                // Publishing the reloader lets other code reload this dialog while it is open; a
                // later picker overwrites it here.
                activity.nodeDialogReload = reload
                listView.onItemClickListener = HomeActivityItemClickListener(busy, activity, selected, nodes, reload, 0)
                refreshButton.setOnClickListener(
                    NodeRefreshClickListener(refreshButton, progress, hint, activity, dialog, reload)
                )
                // On dismiss, the published reloader is cleared only if it is still this one, so a
                // newer dialog's reloader survives.
                dialog.setOnDismissListener(NodeDialogDismissListener(activity, reload))
                dialog.show()
                // The first load runs after show, in a coroutine, so the dialog appears at once
                // with the loading status.
                reload.invoke()
                return
            }
            1 -> {
                activity.startActivity(Intent(activity, PurchaseActivity::class.java))
                return
            }
            2 -> {
                activity.startActivity(Intent(activity, InviteActivity::class.java))
                return
            }
            else -> {
                // A running service is stopped directly; otherwise the connect flow runs in the
                // activity's lifecycle scope, which cancels it if the activity is destroyed.
                if (Remote.broadcasts.clashRunning) {
                    activity.stopClashService()
                    activity.connecting = false
                } else {
                    activity.lifecycleScope.launch {
                        activity.runOnConnectClick()
                    }
                }
                return
            }
        }
    }
}
