/*
 * Wraps a raw token as an Authorization header map for loadStatus.
 */
package com.github.kr328.clash

suspend fun PurchaseActivity.loadStatusWithToken(token: String) { loadStatus(mapOf("Authorization" to token)) }
