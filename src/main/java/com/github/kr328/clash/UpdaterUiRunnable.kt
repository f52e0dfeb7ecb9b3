/*
 * Posts one UI change from a background thread. Kind 0 sets a ProgressBar to value and writes the
 * percentage into a TextView; other kinds do nothing.
 */
package com.github.kr328.clash

import android.widget.ProgressBar
import android.widget.TextView

class UpdaterUiRunnable : Runnable {
    val kind: Int
    val target: Any?
    val value: Int
    val extra: Any?

    constructor(value: Int, kind: Int, target: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
        this.value = value
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                // For kind 0, target must be the ProgressBar and extra the TextView, or the casts
                // throw.
                val bar = target as ProgressBar
                bar.progress = value
                (extra as TextView).text = "正在下载新版本… $value%"
            }
        }
    }
}
