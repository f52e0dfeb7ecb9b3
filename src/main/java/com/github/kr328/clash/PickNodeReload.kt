/*
 * Re-queries the line rows and, if the activity and dialog are still alive, refills the caller's
 * names list and ref holders so that indices stay aligned with the displayed labels, then toggles
 * the empty hint.
 */
package com.github.kr328.clash

import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

// 重新计算线路行并刷新对话框 UI
internal suspend fun HomeActivity.pickNodeReload(
    dialog: AlertDialog, names: ArrayList<String>, groupName: Ref.ObjectRef<String>,
    selectable: Ref.BooleanRef, list: ListView, empty: TextView
) {
    val (rowsNew, selNew, gNew) = queryLineRows()
    // The query suspends, so the dialog may have been dismissed in the meantime.
    if (isDestroyed || !dialog.isShowing) return
    names.clear()
    groupName.element = gNew
    selectable.element = selNew
    rowsNew.forEach { names.add(it.first) }
    val display = rowsNew.map { it.second }
    list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, display)
    val isEmpty = rowsNew.isEmpty()
    empty.text = if (isEmpty) "暂无线路，点上方刷新" else ""
    empty.visibility = if (isEmpty) View.VISIBLE else View.GONE
    list.visibility = if (isEmpty) View.GONE else View.VISIBLE
}
