/*
 * A dialog button callback that opens the purchase screen; every kind, unknown ones included,
 * takes the same action, so kind makes no difference.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent

public class PurchaseClickListener(
    private val activity: HomeActivity,
    private val kind: Int
) : DialogInterface.OnClickListener {
    /**
     * The nullable dialog and which are never read, so a null dialog still opens the screen.
     */
    public override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                activity.startActivity(Intent(activity, PurchaseActivity::class.java))
                return
            }
            1 -> {
                activity.startActivity(Intent(activity, PurchaseActivity::class.java))
                return
            }
            else -> {
                activity.startActivity(Intent(activity, PurchaseActivity::class.java))
                return
            }
        }
    }
}
