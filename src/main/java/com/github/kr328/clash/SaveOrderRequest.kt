/*
 * Passes auth and plan to saveReq to save an order and returns its result.
 */
package com.github.kr328.clash

suspend fun saveOrderRequest(auth: Map<String, String>, plan: PlanItem): Any? = saveReq(auth, plan)
