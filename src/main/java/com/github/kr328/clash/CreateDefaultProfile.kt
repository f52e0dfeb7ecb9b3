package com.github.kr328.clash

import com.github.kr328.clash.service.model.Profile
import com.github.kr328.clash.service.remote.IProfileManager

/**
 * Creates a file-type profile with the default display name and an empty source.
 */
internal suspend fun IProfileManager.createDefaultProfile() =
    create(Profile.Type.File, "示例配置", "")
