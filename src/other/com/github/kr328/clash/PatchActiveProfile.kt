package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

/** Patches the active [Profile] with its own name, source, interval and key. */
internal suspend fun IProfileManager.patchActiveProfile(active: Profile) =
    patch(active.uuid, active.name, active.source, active.interval, active.ageSecretKey)
