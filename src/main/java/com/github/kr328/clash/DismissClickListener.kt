/*
 * A dialog button callback whose behaviour is fixed at construction by kind; the pressed button,
 * which, is never read.
 */
package com.github.kr328.clash

import android.content.DialogInterface

// kind 0 dismisses the dialog, other kinds do nothing
public class DismissClickListener(
    private val kind: Int
) : DialogInterface.OnClickListener {
    public override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                dialog.dismiss()
                return
            }
            else -> {
                return
            }
        }
    }
}
