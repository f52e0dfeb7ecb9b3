/*
 * Sends a GET to the panel's user info endpoint, with authData as the Authorization header.
 */
package com.github.kr328.clash

// 请求面板套餐接口，返回 (http 状态码, 响应文本)
internal suspend fun requestUserInfo(authData: String): Pair<Int, String> {
    val h = HashMap<String, String>()
    h["Authorization"] = authData
    return SetupActivity.httpApiRequest("GET", "/api/v1/user/info", h)
}
