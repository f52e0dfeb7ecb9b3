/*
 * Static wrappers for API level 28 text and window calls, so callers must guard them by SDK
 * version.
 */
package com.github.kr328.clash

import android.text.PrecomputedText
import android.text.TextPaint
import android.view.WindowManager

object Api28Helpers {
    @JvmStatic
    fun newParamsBuilder(textPaint: TextPaint): PrecomputedText.Params.Builder {
        return PrecomputedText.Params.Builder(textPaint)
    }

    @JvmStatic
    fun buildParams(builder: PrecomputedText.Params.Builder) {
        // The built Params object is discarded, so the only effect is running build() on the
        // builder.
        builder.build()
    }

    @JvmStatic
    fun setShortEdgesCutoutMode(layoutParams: WindowManager.LayoutParams) {
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
