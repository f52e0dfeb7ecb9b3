package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

/** Active profile used for the line-name lookup; null when none is active. */
internal suspend fun IProfileManager.queryActiveForLineNames(): Profile? = queryActive()
