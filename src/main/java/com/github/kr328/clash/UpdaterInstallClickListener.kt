/*
 * Handles the update dialog's positive button. On API 26+ without permission to install packages,
 * it asks the user to grant it through UpdaterSettingsClickListener kind 0. Otherwise it shows a
 * non-cancelable progress dialog and starts UpdaterDownloadRunnable on a new thread with that
 * dialog's views.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class UpdaterInstallClickListener(val activity: Activity, val url: String, force: Boolean) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        // Below API 26 there is no per-app install permission, so the download starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity).setTitle("需要允许安装权限").setMessage("为完成 app 内更新，请在接下来的页面把「彩虹猫」的「允许安装未知应用」打开，然后返回重试。").setPositiveButton("去设置", UpdaterSettingsClickListener(activity, 0)).setNegativeButton("取消", null).show()
        } else {
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = 100
            bar.isIndeterminate = false
            val textView = TextView(activity)
            textView.text = "正在下载新版本… 0%"
            // Converts 16 dp to pixels: at density 2.75 this gives 44.
            val padding = (16 * activity.resources.displayMetrics.density).toInt()
            val linearLayout = LinearLayout(activity)
            linearLayout.orientation = LinearLayout.VERTICAL
            // The bottom padding is 0, so the bar sits at the dialog's lower edge.
            linearLayout.setPadding(padding, padding, padding, 0)
            linearLayout.addView(textView)
            linearLayout.addView(bar)
            // Not cancelable, so the dialog stays up until UpdaterResultRunnable dismisses it.
            val alertDialog = AlertDialog.Builder(activity).setTitle("更新彩虹猫").setView(linearLayout).setCancelable(false).create()
            alertDialog.show()
            // The network download runs off the UI thread; UI updates come back through
            // runOnUiThread.
            val thread = Thread(UpdaterDownloadRunnable(activity, url, bar, textView, alertDialog))
            thread.start()
        }
    }
}
