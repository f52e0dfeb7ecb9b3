/*
 * Runs on the UI thread after the download loop. It dismisses the progress dialog, then either
 * opens the package installer for the downloaded file or reports the failure with the last error
 * message.
 */
package com.github.kr328.clash

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlin.jvm.internal.Ref

class UpdaterResultRunnable(
    val dialog: AlertDialog,
    val success: Ref.BooleanRef,
    val act: Activity,
    val apk: File,
    val err: Ref.ObjectRef<Exception>,
) : Runnable {
    override fun run() {
        dialog.dismiss()
        if (success.element) {
            try {
                // The authority must match a FileProvider declared for this package; otherwise
                // getUriForFile throws and the manual-download dialog is shown.
                val uri = FileProvider.getUriForFile(act, act.packageName + ".updateprovider", apk)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI without file access of
                // its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                act.startActivity(intent)
            } catch (e: Exception) {
                AlertDialog.Builder(act).setTitle("无法启动安装").setMessage("请到 down.updates.example 手动下载安装。").setPositiveButton("知道了", null).show()
            }
        } else {
            val builder = AlertDialog.Builder(act).setTitle("更新失败")
            // Falls back to a generic network message when no exception was recorded or it had no
            // message.
            val message = err.element?.message ?: "网络异常"
            builder.setMessage("下载失败：" + message + "。可稍后重试，或到 down.updates.example 手动下载（打不开再用 dl.updates.example）。").setPositiveButton("知道了", null).show()
        }
    }
}
