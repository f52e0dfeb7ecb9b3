/*
 * Fetches current user info as an HTTP status code and body pair.
 */
package com.github.kr328.clash

internal fun requestUserInfo(auth: MutableMap<String, String>): Pair<Int, String> {
    return SetupActivity.httpApiRequest("GET", "/api/v1/user/info", auth)
}
