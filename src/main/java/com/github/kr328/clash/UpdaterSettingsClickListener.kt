/*
 * Click handler with two modes. Kind 0 opens the system page that allows this app to install
 * packages. Any other kind stops the service, clears the saved subscription URL, returns to
 * SetupActivity and finishes the current activity.
 */
package com.github.kr328.clash

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.github.kr328.clash.util.stopClashService

class UpdaterSettingsClickListener(val activity: Activity, val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        if (kind != 0) {
            // The service is stopped before the subscription URL is removed and setup is reopened.
            activity.stopClashService()
            val sharedPreferences = activity.getSharedPreferences("caihongyun_prefs", Context.MODE_PRIVATE)
            // apply() writes asynchronously; the in-memory preferences change right away.
            sharedPreferences.edit().remove("subscription_url").apply()
            val intent = Intent(activity, SetupActivity::class.java)
            activity.startActivity(intent)
            activity.finish()
        } else {
            try {
                val packageName = activity.packageName
                // The package: URI opens the settings page for this app only.
                val uri = Uri.parse("package:" + packageName)
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                activity.startActivity(intent)
            } catch (e: Exception) {
                // Retries without the URI so that the general list page opens if the per-app page
                // cannot be started.
                activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
            }
        }
    }
}
