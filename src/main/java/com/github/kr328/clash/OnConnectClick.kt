/*
 * Starts the service only when the active profile is imported, trying one node reimport first when
 * it is not; otherwise it shows a dialog leading to purchase.
 */
package com.github.kr328.clash

import androidx.appcompat.app.AlertDialog
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.withProfile

internal suspend fun HomeActivity.runOnConnectClick() {
    var profile = withProfile { queryActive() }
    // The profile is queried again only when the reimport reports success.
    if ((profile == null || !profile.imported) && SetupActivity.reimportNodes(this)) {
        profile = withProfile { queryActive() }
    }
    if (profile?.imported == true) {
        connecting = true
        connectStartAt = System.currentTimeMillis()
        // A non-null result from startClashService is handed to the vpnPermission launcher.
        startClashService()?.let { vpnPermission.launch(it) }
        return
    }
    AlertDialog.Builder(this)
        .setTitle("尚无可用节点")
        .setMessage("你还没有有效套餐（或已到期）。开通后即可一键连接，畅享全部节点。\n\n新用户注册送 1 天免费体验。")
        .setPositiveButton("去开通", PurchaseClickListener(this, 2))
        .setNegativeButton("稍后", null)
        .show()
}
