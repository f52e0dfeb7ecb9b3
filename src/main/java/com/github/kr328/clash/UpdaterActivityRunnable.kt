package com.github.kr328.clash

import android.app.Activity
import android.os.Build
import android.widget.Toast
import androidx.core.app.ActivityRecreator
import androidx.core.app.`ActivityRecreator$LifecycleCheckCallbacks`
import com.google.android.gms.tasks.zzi

class UpdaterActivityRunnable(val activity: Activity, val kind: Int) : Runnable {
    override fun run() {
        val activity = activity
        when (kind) {
            0 -> {
                if (!activity.isFinishing) {
                    Toast.makeText(activity, "已是最新版本", 0).show()
                }
            }
            else -> {
                if (!activity.isFinishing) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk >= 28) {
                        activity.recreate()
                    } else {
                        val isApi26Or27 = sdk == 26 || sdk == 27
                        val relaunchMethod = ActivityRecreator.requestRelaunchActivityMethod
                        // Any failure of the reflective relaunch ends in a plain recreate
                        if ((!isApi26Or27 || relaunchMethod != null) &&
                            (ActivityRecreator.performStopActivity2ParamsMethod != null ||
                                ActivityRecreator.performStopActivity3ParamsMethod != null)
                        ) {
                            try {
                                val token = ActivityRecreator.tokenField.get(activity)
                                val mainThread = if (token != null) ActivityRecreator.mainThreadField.get(activity) else null
                                if (token != null && mainThread != null) {
                                    val application = activity.application
                                    val callbacks = `ActivityRecreator$LifecycleCheckCallbacks`(activity)
                                    application.registerActivityLifecycleCallbacks(callbacks)
                                    val mainHandler = ActivityRecreator.mainHandler
                                    mainHandler.post(zzi(callbacks, 3, token))
                                    try {
                                        if (isApi26Or27) {
                                            relaunchMethod.invoke(mainThread, token, null, null, 0, false, null, null, false, false)
                                        } else {
                                            activity.recreate()
                                        }
                                    } finally {
                                        mainHandler.post(zzi(application, 4, callbacks))
                                    }
                                    return
                                }
                            } catch (e: Throwable) {
                            }
                        }
                        activity.recreate()
                    }
                }
            }
        }
    }
}
