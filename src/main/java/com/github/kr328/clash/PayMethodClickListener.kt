/*
 * Places the order with the tapped payment method, so the dialog items must be in the same order
 * as payments, because which indexes that list directly.
 */
package com.github.kr328.clash

import android.content.DialogInterface

class PayMethodClickListener internal constructor(
    private val activity: PurchaseActivity,
    private val plan: PlanItem,
    private val payments: ArrayList<PayItem>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) { activity.doOrder(plan, payments[which]) }
}
