/*
 * Handles an activity result according to the kind given at construction, casting the target to
 * the activity that kind expects; any other kind ignores the result.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.github.kr328.clash.util.startClashService

// kind 0: VPN permission result, 1: setup finished
public class ActivityResultHandler(
    private val kind: Int,
    private val target: Any
) : ActivityResultCallback<Any?> {
    public override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // Only RESULT_OK starts the service; a denied or cancelled request leaves it
                // stopped.
                if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                    (target as HomeActivity).startClashService()
                }
                return
            }
            1 -> {
                val activity = target as SetupActivity
                activity.startActivity(Intent(activity, HomeActivity::class.java))
                // Finishing setup after launching home keeps setup out of the back stack.
                activity.finish()
                return
            }
        }
    }
}
