/*
 * Handles purchase-screen clicks: kind 0 goes back and any other kind orders the selected plan. It
 * shows a toast and stops if there is no plan or no payment method, filters methods by a per-name
 * price cap, then orders directly or shows a chooser dialog.
 */
package com.github.kr328.clash

import android.view.View
import androidx.appcompat.app.AlertDialog

class PurchaseActivityClick internal constructor(private val activity: PurchaseActivity, private val kind: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> activity.onBackPressed()
            else -> {
            val plan = activity.selected
            if (plan == null) { activity.toast("请选择套餐"); return }
            val methods = activity.payments
            if (methods.isEmpty()) { activity.toast("暂无可用支付方式"); return }
            // Drop payment methods whose price limit is below the plan price; keep all if none remain
            val filtered = methods.filter { m ->
                val limit = when { m.name.contains("支付宝") -> 30000; m.name.contains("微信") -> 100000; else -> Int.MAX_VALUE }
                // Example: a price of 50000 drops names with the first keyword (cap 30000) but
                // keeps names with the second (cap 100000).
                plan.price <= limit
            }.ifEmpty { methods }
            // When only one method is left, the order is placed without a dialog.
            if (filtered.size == 1) {
                activity.doOrder(plan, filtered[0])
            } else {
                val names = filtered.map { it.name }.toTypedArray()
                AlertDialog.Builder(activity).setTitle("选择支付方式").setItems(names, PayMethodClickListener(activity, plan, ArrayList(filtered))).show()
            }
            }
        }
    }
}
