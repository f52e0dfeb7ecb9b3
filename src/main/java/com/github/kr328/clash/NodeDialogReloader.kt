package com.github.kr328.clash

import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

public class NodeDialogReloader(
    private val activity: HomeActivity,
    private val dialog: AlertDialog,
    private val nodes: ArrayList<Any?>,
    private val selected: Ref.ObjectRef<Any?>,
    private val busy: Ref.BooleanRef,
    private val listView: ListView,
    private val status: TextView
) : () -> Unit {
    /**
     * Each call launches a new load in the activity's lifecycle scope; overlap is not blocked
     * here, and the shared busy flag goes to pickNodeReload.
     */
    public override fun invoke() {
        activity.lifecycleScope.launch {
            activity.pickNodeReload(dialog, nodes as ArrayList<String>, selected as Ref.ObjectRef<String>, busy, listView, status)
        }
    }
}
