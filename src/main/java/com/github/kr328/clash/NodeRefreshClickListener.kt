/*
 * Starts a line refresh from the node picker. It puts the button, progress bar and hint into a
 * busy state, then passes them with the dialog and reloader to the activity's refreshLines
 * coroutine.
 */
package com.github.kr328.clash

import android.graphics.Color
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

public class NodeRefreshClickListener(
    private val button: AppCompatButton,
    private val progress: ProgressBar,
    private val hint: TextView,
    private val activity: HomeActivity,
    private val dialog: AlertDialog,
    private val reload: NodeDialogReloader
) : View.OnClickListener {
    public override fun onClick(v: View) {
        // The enabled check ignores taps while a refresh is under way; re-enabling is left to
        // refreshLines, which receives the button.
        if (button.isEnabled) {
            button.isEnabled = false
            button.alpha = 0.55f
            button.text = "\u5237\u65b0\u4e2d\u2026"
            progress.visibility = View.VISIBLE
            hint.setTextColor(Color.parseColor("#888888"))
            hint.text = "\u6b63\u5728\u91cd\u65b0\u62c9\u53d6\u8ba2\u9605\u2026"
            activity.lifecycleScope.launch {
                activity.refreshLines(button, progress, hint, dialog, reload)
            }
        }
    }
}
