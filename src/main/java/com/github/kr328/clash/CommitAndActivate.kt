package com.github.kr328.clash

import com.github.kr328.clash.service.remote.IProfileManager
import java.util.UUID

/**
 * Commits the profile, then loads it and makes it active if it exists.
 */
internal suspend fun IProfileManager.commitAndActivate(uuid: UUID) {
    commit(uuid)
    // Queried after commit; an unknown UUID leaves the active profile unchanged.
    queryByUUID(uuid)?. let { setActive(it) }
}
