/*
 * Covers HomeActivity's update check and install flow, the invite page and the settings account
 * switch, all against the local panel started before each test. Prompts, progress and failures are
 * read from the latest AlertDialog, so each step waits for a dialog to show or close before
 * asserting. One test swaps the panel's version file for a temp file, and the @After method puts
 * the default back for the tests that follow.
 */
package com.github.kr328.clash

import android.content.DialogInterface
import android.content.Intent
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.stubs.PanelServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @Before
    fun panel() = PanelServer.start()

    @After
    fun version() {
        // Restores the default version.json in case a test replaced it.
        PanelServer.versionFile = File(PanelServer.dataDir, "version.json")
    }

    /**
     * Null until some AlertDialog has been shown.
     */
    private fun latestAlert() = ShadowAlertDialog.getLatestAlertDialog()

    private fun checkFromMenu(): HomeActivity {
        promptedThisSession = true
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Clicking the menu button and invoking item 7 must start the check, which first shows the
        // checking toast asserted below.
        home.click("\u2630")
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(7, 0)
        assertEquals("正在检查更新…", latestToast())
        return home
    }

    /** Starts the install of [url] as the prompt's "立即更新" does, and waits for its outcome. */
    private fun install(url: String): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // With install permission already granted, the listener goes straight to downloading
        // instead of showing the permission dialog checked in the mirror test.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The click handler is called directly, with no dialog behind it; every call in these
        // tests passes false.
        UpdaterInstallClickListener(home, url, false).onClick(null, 0)
        // At this point the latest alert is the download progress dialog; once it closes the
        // download has ended, either in an installer intent or in a failure alert.
        val progress = latestAlert()
        waitUntil(30) { !progress.isShowing }
        return home
    }

    @Test
    fun invitePageOpensOnTheReachableHost() {
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        // The WebView loads only after a host is chosen, so wait for a URL; it must point at
        // api.panel.example, the host that answers.
        waitUntil { shadowOf(invite.webView).lastLoadedUrl != null }
        assertEquals("https://api.panel.example/#/invite", shadowOf(invite.webView).lastLoadedUrl)
    }

    @Test
    fun settingsSwitchTheAccountAfterConfirming() {
        // Saved so the test can check that the switch clears it.
        prefs.edit().putString("subscription_url", "https://api.panel.example/s/x").commit()
        val settings = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settings.click("切换账号")
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the positive button posted before checking its effects: the TunService
        // stop, the cleared URL and the start of setup.
        idle()
        assertEquals(TunService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        assertNull(prefs.getString("subscription_url", null))
        assertEquals(SetupActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun updateCheckPromptsForANewerVersionOnly() {
        // The default version.json is not newer than the app, so the check ends with the
        // already-latest toast.
        checkFromMenu()
        waitUntil { latestToast() == "已是最新版本" }

        // A temp version.json with versionCode 21200 and force set to true; the @After method
        // restores the default.
        PanelServer.versionFile = File.createTempFile("version", ".json").apply {
            writeText("""{"versionCode": 21200, "versionName": "2.12.0", "url": "https://down.updates.example/downloads/app-2.12.0.apk", "changelog": "修复", "force": true}""")
        }
        checkFromMenu()
        waitUntil { latestAlert()?.isShowing == true }
        assertEquals("发现新版本 v2.12.0", shadowOf(latestAlert()).title)
        // A forced update makes the prompt non-cancelable and hides its negative button.
        assertFalse(shadowOf(latestAlert()).isCancelable)
        assertFalse(latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun downloadFallsThroughADeadMirrorAndOpensTheInstaller() {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Install permission has not been granted here, so the listener first shows a dialog
        // asking for it.
        UpdaterInstallClickListener(home, "https://down.updates.example/downloads/app-2.11.42.apk", false).onClick(null, 0)
        assertEquals("需要允许安装权限", shadowOf(latestAlert()).title)
        // The positive button opens the system screen for allowing unknown app sources.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(home).nextStartedActivity.action)

        // The first download base is expected to fail, so the file has to come from a later mirror
        // or from the original link.
        assertEquals("https://cdn.updates.example", SetupActivity.DOWNLOAD_BASES[0])
        val done = install("https://down.updates.example/downloads/app-2.11.42.apk")
        // On success the last step is an ACTION_VIEW intent with the APK MIME type on a content
        // URI from the app's file provider.
        val intent = shadowOf(done).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://xyz.caihongyun.app.updateprovider/updates/caihongmao-update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun downloadFailuresShowTheReason() {
        // The panel serves no file by this name, so every source fails, and the alert quotes an
        // https link.
        install("https://down.updates.example/downloads/missing.apk")
        assertEquals("更新失败", shadowOf(latestAlert()).title)
        assertTrue(shadowOf(latestAlert()).message.startsWith("下载失败：https://"))
        // Every mirror lacks this name; the original link answers with a small file.
        install("https://down.updates.example/version.json")
        // version.json is served as a small JSON file, so the download is rejected as abnormal,
        // and the message names two hosts for a manual download.
        assertEquals("下载失败：文件异常。可稍后重试，或到 down.updates.example 手动下载（打不开再用 dl.updates.example）。", shadowOf(latestAlert()).message)
    }
}
