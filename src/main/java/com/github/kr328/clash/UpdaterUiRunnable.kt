package com.github.kr328.clash

import android.content.Intent
import android.content.IntentSender
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.`ActivityResultRegistry$CallbackAndContract`
import androidx.appcompat.widget.`Toolbar$1`
import androidx.camera.camera2.internal.`Camera2CameraImpl$2`
import androidx.camera.camera2.internal.CameraBurstCaptureCallback
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureResult
import androidx.collection.internal.Lock
import androidx.profileinstaller.DeviceProfileWriter
import java.io.Serializable

class UpdaterUiRunnable : Runnable {
    val kind: Int
    val target: Any?
    val value: Int
    val extra: Any?

    constructor(value: Int, kind: Int, target: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
        this.value = value
        this.extra = extra
    }

    constructor(target: Any?, closeable: AutoCloseable?, value: Int, kind: Int) {
        this.kind = kind
        this.target = target
        this.extra = closeable
        this.value = value
    }

    override fun run() {
        when (kind) {
            0 -> {
                val bar = target as ProgressBar
                bar.progress = value
                (extra as TextView).text = "正在下载新版本… $value%"
            }
            1 -> {
                val result = (extra as `Toolbar$1`).`this$0` as Serializable?
                val registry = target as `ComponentActivity$activityResultRegistry$1`
                val key = registry.rcToKey.get(value) as String?
                if (key != null) {
                    val entry = registry.keyToCallback.get(key) as `ActivityResultRegistry$CallbackAndContract`?
                    if (entry == null || entry.callback == null) {
                        registry.pendingResults.remove(key)
                        registry.parsedPendingResults.put(key, result)
                    } else {
                        @Suppress("UNCHECKED_CAST")
                        val callback = entry.callback as ActivityResultCallback<Any?>
                        if (registry.launchedKeys.remove(key)) {
                            callback.onActivityResult(result)
                        }
                    }
                }
            }
            2 -> {
                val intent = Intent()
                    .setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                    .putExtra(
                        "androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION",
                        extra as IntentSender.SendIntentException?,
                    )
                (target as `ComponentActivity$activityResultRegistry$1`).dispatchResult(value, 0, intent)
            }
            3 -> {
                val lock = extra as Lock?
                (target as CameraCaptureCallback).onCaptureFailed(value, lock)
            }
            4 -> {
                val result = extra as CameraCaptureResult?
                (target as CameraCaptureCallback).onCaptureCompleted(value, result)
            }
            5 -> ((target as CameraBurstCaptureCallback).mCallbackMap as CameraCaptureSession.CaptureCallback)
                .onCaptureSequenceAborted(extra as CameraCaptureSession, value)
            6 -> ((target as `Camera2CameraImpl$2`).`val$completer` as CameraDevice.StateCallback)
                .onError(extra as CameraDevice, value)
            else -> (target as DeviceProfileWriter).mDiagnostics.onResultReceived(value, extra as Serializable?)
        }
    }
}
