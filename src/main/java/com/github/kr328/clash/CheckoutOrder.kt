/*
 * Posts the checkout body to the order checkout endpoint and returns httpApiRequest's result.
 */
package com.github.kr328.clash

suspend fun checkoutOrder(auth: Map<String, String>, coBody: ByteArray): Any? = SetupActivity.httpApiRequest("POST", "/api/v1/user/order/checkout", auth, coBody)
