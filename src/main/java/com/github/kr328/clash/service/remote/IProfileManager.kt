/*
 * Contract for creating, editing, committing and activating profiles; ProfileManager implements it
 * and withProfile supplies it.
 */
package com.github.kr328.clash.service.remote

import com.github.kr328.clash.service.model.Profile
import java.util.UUID

interface IProfileManager {
    /**
     * Source may be left empty here and set later through patch.
     */
    suspend fun create(type: Profile.Type, name: String, source: String = ""): UUID
    suspend fun patch(uuid: UUID, name: String, source: String, interval: Long)
    suspend fun commit(uuid: UUID)
    suspend fun queryByUUID(uuid: UUID): Profile?
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
}
