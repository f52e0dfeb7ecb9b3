/*
 * Keeps profile records in profiles.json and moves each downloaded config from pending/<uuid> to
 * imported/<uuid>. Every change goes through edit, which re-reads the file, runs a block and
 * rewrites the file under one lock shared by all instances. A profile is usable only after commit,
 * and commit needs a config already written to pending.
 */
package com.github.kr328.clash.service

import android.content.Context
import com.github.kr328.clash.remote.Remote
import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager
import com.github.kr328.clash.service.util.importedDir
import com.github.kr328.clash.service.util.pendingDir
import com.github.kr328.clash.stubs.ClashEngine
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Profiles kept on the device: one JSON file for the list and the active one, a folder each for configs. */
class ProfileManager(private val context: Context) : IProfileManager {
    private class State(var active: UUID?, val profiles: MutableList<Profile>)

    private val store = context.filesDir.resolve("profiles.json")

    /**
     * New records start with interval 0 and imported false, so activeConfig skips them until
     * commit.
     */
    override suspend fun create(type: Profile.Type, name: String, source: String): UUID = edit { state ->
        UUID.randomUUID().also { state.profiles += Profile(it, name, type, source, 0, false) }
    }

    /**
     * An unknown uuid throws NoSuchElementException inside edit, before the file is rewritten, so
     * nothing changes.
     */
    override suspend fun patch(uuid: UUID, name: String, source: String, interval: Long) = edit { state ->
        val index = state.indexOf(uuid)
        state.profiles[index] = state.profiles[index].copy(name = name, source = source, interval = interval)
    }

    override suspend fun commit(uuid: UUID) {
        val config = context.importedDir.resolve("$uuid/config.yaml")
        val isActive = edit { state ->
            val index = state.indexOf(uuid)
            val pending = context.pendingDir.resolve("$uuid/config.yaml")
            // Throwing here, before the move, leaves both the file and the record unchanged.
            if (!pending.isFile) throw FileNotFoundException("没有待导入的配置：$uuid")
            config.parentFile!!.mkdirs()
            Files.move(pending.toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING)
            state.profiles[index] = state.profiles[index].copy(imported = true)
            state.active == uuid
        }
        // The reload runs after edit returns, outside the lock; when the engine is stopped,
        // TunService picks the new config up through activeConfig at its next start.
        if (isActive && Remote.broadcasts.clashRunning) {
            ClashEngine.load(config)
            Remote.broadcasts.profileLoaded()
        }
    }

    override suspend fun queryByUUID(uuid: UUID): Profile? = read().profiles.find { it.uuid == uuid }

    override suspend fun queryActive(): Profile? = read().let { state -> state.profiles.find { it.uuid == state.active } }

    override suspend fun setActive(profile: Profile) = edit { it.active = profile.uuid }

    /** The config of the active profile, once it is imported. */
    fun activeConfig(): File? {
        val state = read()
        // An active profile that is not imported yet, or whose config file is gone, yields null.
        val active = state.profiles.find { it.uuid == state.active && it.imported } ?: return null
        return context.importedDir.resolve("${active.uuid}/config.yaml").takeIf { it.isFile }
    }

    private fun State.indexOf(uuid: UUID) =
        profiles.indexOfFirst { it.uuid == uuid }.also { if (it < 0) throw NoSuchElementException("没有这个配置：$uuid") }

    private fun read(): State = synchronized(lock) {
        // Before the first edit there is no file: nothing is active and there are no profiles.
        if (!store.isFile) return State(null, mutableListOf())
        val json = JSONObject(store.readText())
        val list = json.getJSONArray("profiles")
        // A blank active entry maps to null, matching what edit writes when no profile is active.
        State(
            json.optString("active").takeIf { it.isNotEmpty() }?.let(UUID::fromString),
            MutableList(list.length()) { i ->
                val p = list.getJSONObject(i)
                Profile(
                    UUID.fromString(p.getString("uuid")), p.getString("name"), Profile.Type.valueOf(p.getString("type")),
                    p.getString("source"), p.getLong("interval"), p.getBoolean("imported"),
                )
            },
        )
    }

    /**
     * read takes the same lock again; this works because synchronized is reentrant for the thread
     * that holds it.
     */
    private fun <T> edit(block: (State) -> T): T = synchronized(lock) {
        val state = read()
        val result = block(state)
        val list = state.profiles.map {
            JSONObject().put("uuid", it.uuid.toString()).put("name", it.name).put("type", it.type.name)
                .put("source", it.source).put("interval", it.interval).put("imported", it.imported)
        }
        store.writeText(JSONObject().put("active", state.active?.toString() ?: "").put("profiles", JSONArray(list)).toString())
        result
    }

    companion object {
        /**
         * Lives in the companion so separate ProfileManager instances, such as those withProfile
         * and TunService create, share one lock.
         */
        private val lock = Any()
    }
}
