/*
 * Clears the activity's published node dialog reloader when its dialog closes, but only while that
 * reloader is still the one registered.
 */
package com.github.kr328.clash

import android.content.DialogInterface

public class NodeDialogDismissListener(
    private val activity: HomeActivity,
    private val reload: NodeDialogReloader
) : DialogInterface.OnDismissListener {
    public override fun onDismiss(dialog: DialogInterface?) {
        if (activity.nodeDialogReload === reload) {
            activity.nodeDialogReload = null
        }
    }
}
