/*
 * Sends a view click to one of two actions chosen by the integer kind. Each action casts the
 * stored receiver and argument to the types it expects, so a wrong pairing throws
 * ClassCastException. Kind 0 shows a popup menu anchored on a text view, kind 2 passes a plan item
 * to the purchase screen, and any other kind does nothing.
 */
package com.github.kr328.clash

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

// Shared click handler; kind selects which receiver/argument pair is handled
public class ActionClickListener(
    private val receiver: Any,
    private val kind: Int,
    private val argument: Any
) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    public override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val activity = receiver as HomeActivity
                val menu = PopupMenu(activity, argument as TextView)
                // The second argument is the item id that HomeMenuListener switches on, and the
                // third sets display order, so id 6 shows second and id 7 shows sixth; a new entry
                // needs a matching id branch there.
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
            2 -> {
                (receiver as PurchaseActivity).select(argument as PlanItem)
                return
            }
        }
    }
}
