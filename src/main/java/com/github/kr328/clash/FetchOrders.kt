/*
 * Fetches the user's orders with a GET that sends no request body.
 */
package com.github.kr328.clash

suspend fun fetchOrders(auth: Map<String, String>): Any? = SetupActivity.httpApiRequest("GET", "/api/v1/user/order/fetch", auth)
