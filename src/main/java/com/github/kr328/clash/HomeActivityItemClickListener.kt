/*
 * Routes list item clicks to one of two behaviours chosen by kind, and casts the untyped
 * constructor slots differently in each branch, so callers must pass the matching types. For kind
 * 0, the click picks the node at the clicked position. If both conditions hold, it patches the
 * selected group on the activity's lifecycle scope, then updates the label and runs the callback.
 * Any other kind dismisses the popup and writes the array element at the clicked position into the
 * given property on the main dispatcher.
 */
package com.github.kr328.clash

import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.lifecycleScope
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.util.withClash
import java.io.Serializable
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The constructor slots mean different things per kind: 0 handles a line list click, anything
 * else handles a popup menu pick.
 */
internal class HomeActivityItemClickListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Serializable?,
    private val fifth: Any?,
    private val kind: Int,
) : AdapterView.OnItemClickListener {
    override fun onItemClick(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        when (kind) {
            // 线路列表：切换所选分组的节点
            0 -> {
                val activity = second as HomeActivity
                // Both the caller's boolean flag and the broadcast running state must be true;
                // otherwise only a toast asks the user to connect first.
                if ((first as Ref.BooleanRef).element && Remote.broadcasts.clashRunning) {
                    val sel = (third as Ref.ObjectRef<String?>).element ?: return
                    // A missing group or an out-of-range position ends the click silently; for
                    // example, position 5 in a three-node list gives null.
                    val nodeName = (fourth as ArrayList<String>).getOrNull(position) ?: return
                    activity.lifecycleScope.launch {
                        try {
                            withClash { patchSelector(sel, nodeName) }
                        } catch (e: Exception) {
                            // Returning here means the label and callback never reflect a switch
                            // that was not applied.
                            activity.toast("切换失败"); return@launch
                        }
                        try {
                            activity.nodeName.text = HomeActivity.currentLineLabel(nodeName)
                            (fifth as () -> Unit).invoke()
                        } catch (e: Exception) { activity.toast("切换失败") }
                    }
                } else activity.toast("请先连接后再切换线路")
            }
            // 弹出选择菜单：关闭后在主线程写回所选值
            else -> {
                (first as ListPopupWindow).dismiss()
                (second as CoroutineScope).launch(Dispatchers.Main) {
                    (fourth as KMutableProperty0<Any?>).set((fifth as Array<*>)[position])
                }
            }
        }
    }
}
