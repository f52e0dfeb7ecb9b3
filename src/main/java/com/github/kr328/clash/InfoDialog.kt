package com.github.kr328.clash

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** A message with a title and one closing button in the given colour. */
class InfoDialog(private val context: Context, private val title: String, private val message: String, private val color: Int) {
    fun show(): AlertDialog {
        val dialog = AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("\u77e5\u9053\u4e86", null).show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
        return dialog
    }
}
