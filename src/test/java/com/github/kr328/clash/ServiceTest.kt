/*
 * Exercises TunService and ProfileManager together under Robolectric: starting and stopping the
 * service around an imported profile, and the create, patch, commit and reload cycle of profiles.
 * An observer records the started, stopped and loaded events, so tests can check which broadcasts
 * fired and in what order.
 */
package com.github.kr328.clash

import com.github.kr328.clash.remote.Broadcasts
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.TunService
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.pendingDir
import com.github.kr328.clash.util.startClashService
import com.github.kr328.clash.util.stopClashService
import com.github.kr328.clash.util.withClash
import com.github.kr328.clash.util.withProfile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val events = mutableListOf<String>()
    private val observer = object : Broadcasts.Observer {
        override fun onServiceRecreated() {}
        override fun onStarted() { events += "started" }
        override fun onStopped(cause: String?) { events += "stopped" }
        override fun onProfileChanged() {}
        override fun onProfileUpdateCompleted(uuid: UUID?) {}
        override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {}
        override fun onProfileLoaded() { events += "loaded" }
    }

    /**
     * Writes a config into pending/<uuid>, by default the stub panel's proxies.yaml, so a later
     * commit has something to move.
     */
    private fun pending(uuid: UUID, yaml: String = File("stubs/panel/proxies.yaml").readText()) =
        app.pendingDir.resolve("$uuid/config.yaml").apply { parentFile!!.mkdirs(); writeText(yaml) }

    private fun importedProfile(): UUID = runBlocking {
        // Creates, stages and commits a profile and makes it active, so activeConfig finds it when
        // the service starts.
        withProfile { create(Profile.Type.File, "订阅").also { pending(it); commitAndActivate(it) } }
    }

    @Test
    fun connectThroughTheService() {
        importedProfile()
        vpnAllowed()
        Remote.broadcasts.addObserver(observer)
        // Null means VPN access was already granted and the start request went out.
        assertNull(app.startClashService())
        val service = runStartedService()
        assertTrue(Remote.broadcasts.clashRunning)
        // The stub config yields one selectable group.
        assertEquals(listOf("节点选择"), runBlocking { withClash { queryProxyGroupNames(true) } })
        app.stopClashService()
        assertEquals(TunService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(Remote.broadcasts.clashRunning)
        // The observer saw exactly one start and one stop, in that order.
        assertEquals(listOf("started", "stopped"), events)
        Remote.broadcasts.removeObserver(observer)
    }

    @Test
    fun profilesCreatePatchCommitAndReload(): Unit = runBlocking {
        val uuid = withProfile { create(Profile.Type.File, "订阅") }
        // A new profile is not imported until a config is committed.
        assertFalse(withProfile { queryByUUID(uuid)!! }.imported)
        withProfile { patch(uuid, "改名", "https://api.panel.example/s/x", 3600) }
        pending(uuid)
        withProfile { commitAndActivate(uuid) }
        val profile = withProfile { queryActive()!! }
        assertEquals(listOf(uuid, "改名", "https://api.panel.example/s/x", 3600L, true),
            listOf(profile.uuid, profile.name, profile.source, profile.interval, profile.imported))
        assertTrue(app.importedDir.resolve("$uuid/config.yaml").isFile)
        // Commit moves the file, so the pending copy is gone.
        assertFalse(app.pendingDir.resolve("$uuid/config.yaml").exists())

        // A second profile is imported but does not take the active place.
        val other = withProfile { create(Profile.Type.File, "其他").also { pending(it); commit(it) } }
        assertEquals(uuid, withProfile { queryActive()!! }.uuid)

        // Committing the active profile while running reloads the engine.
        vpnAllowed()
        app.startClashService()
        val service = runStartedService()
        // The observer is added after the service starts, so events holds only what the commit
        // triggers.
        Remote.broadcasts.addObserver(observer)
        pending(uuid, "proxies:\n  - {name: a, type: ss}\nproxy-groups:\n  - {name: 新组, type: select, proxies: [a]}\n")
        withProfile { commit(uuid) }
        assertEquals(listOf("loaded"), events)
        // The reloaded engine now reports the group from the new config.
        assertEquals(listOf("新组"), withClash { queryProxyGroupNames(true) })

        // Committing with no pending config fails.
        try {
            // The pending config for other was used up by its earlier commit, so committing it
            // again throws.
            withProfile { commit(other) }
            fail("commit without a pending config")
        } catch (e: java.io.FileNotFoundException) {
        }
        Remote.broadcasts.removeObserver(observer)
        service.destroy()
    }
}
