/*
 * Runs a line refresh, then restores the refresh button, hides the progress bar and shows the
 * result message in the status text and a long toast. The reload callback runs only while the
 * dialog is still showing.
 */
package com.github.kr328.clash

import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import java.util.concurrent.CancellationException

// 拉取最新订阅替换节点，并切到新的首组主线
    internal suspend fun HomeActivity.refreshLines(
        refreshBtn: AppCompatButton,
        progress: ProgressBar,
        status: TextView,
        dialog: AlertDialog,
        reload: () -> Unit,
    ) {
        val result = try {
            LineRefresh.refresh(this)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops; any other error becomes a
            // failed Result with a generic message.
            if (e is CancellationException) throw e
            LineRefresh.Result(0, "刷新失败：请稍后重试", false)
        }
        // Once the activity is destroyed, none of the views below are touched.
        if (isDestroyed) return
        refreshBtn.isEnabled = true
        refreshBtn.alpha = 1f
        refreshBtn.text = "\uD83D\uDD04 刷新线路"
        progress.visibility = View.GONE
        status.setTextColor(Color.parseColor(if (result.ok) "#1B8A4A" else "#D32F2F"))
        status.text = result.message
        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
        if (dialog.isShowing) reload()
    }
