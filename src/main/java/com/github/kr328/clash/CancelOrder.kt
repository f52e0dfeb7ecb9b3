/*
 * Sends a POST to cancel an order and returns httpApiRequest's result unchanged.
 */
package com.github.kr328.clash

suspend fun cancelOrder(auth: Map<String, String>, body: ByteArray): Any? = SetupActivity.httpApiRequest("POST", "/api/v1/user/order/cancel", auth, body)
