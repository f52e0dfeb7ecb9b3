package com.github.kr328.clash

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import com.github.kr328.clash.common.util.intent
import com.github.kr328.clash.common.util.setUUID
import com.github.kr328.clash.design.ProfilesDesign
import com.github.kr328.clash.design.adapter.EditableTextMapAdapter
import com.github.kr328.clash.design.adapter.LogFileAdapter
import com.github.kr328.clash.design.adapter.LogMessageAdapter
import com.github.kr328.clash.design.adapter.ProfileProviderAdapter
import com.github.kr328.clash.design.adapter.ProxyAdapter
import com.github.kr328.clash.design.component.ProxyViewState
import com.github.kr328.clash.design.model.LogFile
import com.github.kr328.clash.design.model.ProfileProvider
import com.github.kr328.clash.service.model.Profile
import java.util.UUID

// Shared click handler; kind selects which receiver/argument pair is handled
public class ActionClickListener(
    private val receiver: Any,
    private val kind: Int,
    private val argument: Any
) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    public override fun onClick(v: View) {
        // Each kind casts receiver and argument to fixed types; pairing a kind with other types
        // throws ClassCastException.
        when (kind) {
            0 -> {
                val activity = receiver as HomeActivity
                val menu = PopupMenu(activity, argument as TextView)
                // Ids are dispatched by HomeMenuListener; the third argument sets display
                // position.
                menu.menu.add(0, 1, 0, "\u8d2d\u4e70 / \u6211\u7684\u8ba2\u9605")
                menu.menu.add(0, 6, 1, "\ud83c\udf81 \u9080\u8bf7\u597d\u53cb\u8fd4\u5229")
                menu.menu.add(0, 2, 2, "\u590d\u5236\u8ba2\u9605\u94fe\u63a5")
                menu.menu.add(0, 3, 3, "\u9ad8\u7ea7\u8bbe\u7f6e")
                menu.menu.add(0, 4, 4, "\u5207\u6362\u8d26\u53f7")
                menu.menu.add(0, 7, 5, "\u68c0\u67e5\u66f4\u65b0")
                menu.menu.add(0, 5, 6, "\u5173\u4e8e")
                menu.setOnMenuItemClickListener(HomeMenuListener(activity))
                menu.show()
                return
            }
            1 -> {
                val intent = PropertiesActivity::class.intent
                intent.setUUID(argument as UUID)
                (receiver as ProfilesActivity).startActivity(intent)
                return
            }
            2 -> {
                (receiver as PurchaseActivity).select(argument as PurchaseActivity.PlanItem)
                return
            }
            3 -> {
                val design = receiver as ProfilesDesign
                // trySend does not suspend; if the channel cannot take the request, it is dropped.
                design.requests.trySend(ProfilesDesign.Request.Edit(argument as Profile))
                return
            }
            4 -> {
                val adapter = receiver as LogMessageAdapter
                val items = adapter.copy as ArrayList<Any?>
                // Lookup is by equality. If the item is already gone, for example after a second
                // tap, nothing is removed or notified.
                val index = items.indexOf(argument)
                if (index >= 0) {
                    items.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
                return
            }
            5 -> {
                val adapter = receiver as EditableTextMapAdapter
                // Same guarded removal by equal pair, so a repeated tap is a no-op.
                val index = adapter.values.indexOf(argument as Pair<String, String>)
                if (index >= 0) {
                    adapter.values.removeAt(index)
                    adapter.notifyItemRemoved(index)
                }
                return
            }
            6 -> {
                (receiver as LogFileAdapter).open(argument as LogFile)
                return
            }
            7 -> {
                (receiver as ProfileProviderAdapter).select(argument as ProfileProvider)
                return
            }
            else -> {
                (receiver as ProxyAdapter).clicked((argument as ProxyViewState).proxy.name)
                return
            }
        }
    }
}
