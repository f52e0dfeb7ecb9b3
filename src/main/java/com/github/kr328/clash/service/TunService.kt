/*
 * Starts the engine on the active profile's imported config and reports the start and the stop
 * through Remote.broadcasts.
 */
package com.github.kr328.clash.service

import android.content.Intent
import android.net.VpnService
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.stubs.ClashEngine

/** The VPN service: runs the engine on the active profile while it is started. */
class TunService : VpnService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val config = ProfileManager(this).activeConfig()
        // With nothing both imported and active, the service stops itself without announcing a
        // start.
        if (config == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        ClashEngine.load(config)
        Remote.broadcasts.started()
        return START_STICKY
    }

    override fun onDestroy() {
        ClashEngine.stop()
        Remote.broadcasts.stopped(null)
        super.onDestroy()
    }
}
