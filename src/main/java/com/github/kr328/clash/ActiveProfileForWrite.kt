package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

/** Active profile used when writing the profile; null when none is active. */
internal suspend fun IProfileManager.queryActiveForWrite(): Profile? = queryActive()
