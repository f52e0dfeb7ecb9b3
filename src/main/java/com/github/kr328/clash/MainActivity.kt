package com.github.kr328.clash

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton

/** Advanced settings: switching the account, behind a confirmation. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "\u9ad8\u7ea7\u8bbe\u7f6e"
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(pad, pad, pad, pad)
        val switchAccount = AppCompatButton(this)
        switchAccount.text = "\u5207\u6362\u8d26\u53f7"
        switchAccount.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("\u5207\u6362\u8d26\u53f7")
                .setMessage("\u5c06\u65ad\u5f00\u8fde\u63a5\u5e76\u56de\u5230\u767b\u5f55\u9875\u3002")
                .setPositiveButton("\u786e\u5b9a", UpdaterSettingsClickListener(this, 1))
                .setNegativeButton("\u53d6\u6d88", null)
                .show()
        }
        root.addView(switchAccount)
        setContentView(root)
    }
}
