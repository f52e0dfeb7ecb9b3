package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

/** Commits the active [Profile] without a fetch observer. */
internal suspend fun IProfileManager.commitActiveProfile(active: Profile) {
    // Only the UUID reaches commit; other fields of active go unused.
    commit(active.uuid)
}
