/*
 * Entry points for reaching the clash and profile managers and for starting or stopping the VPN
 * service.
 */
package com.github.kr328.clash.util

import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.common.Global
import com.github.kr328.clash.service.ClashManager
import com.github.kr328.clash.service.ProfileManager
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.remote.IClashManager
import com.github.kr328.clash.service.remote.IProfileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T> withClash(block: suspend IClashManager.() -> T): T =
    withContext(Dispatchers.IO) { ClashManager.block() }

/**
 * Each call builds a ProfileManager on Global.application, which must be set first; the shared
 * lock and file keep separate instances consistent.
 */
suspend fun <T> withProfile(block: suspend IProfileManager.() -> T): T =
    withContext(Dispatchers.IO) { ProfileManager(Global.application).block() }

/** Starts the VPN service; returns the system's permission Intent instead when one is needed. */
fun Context.startClashService(): Intent? {
    // prepare returns null once the user has granted VPN access; otherwise the caller launches the
    // returned Intent to get consent.
    VpnService.prepare(this)?.let { return it }
    startService(Intent(this, TunService::class.java))
    return null
}

fun Context.stopClashService() {
    stopService(Intent(this, TunService::class.java))
}
