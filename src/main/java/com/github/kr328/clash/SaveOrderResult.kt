/*
 * Does the same as saveOrderRequest and forwards auth and plan to saveReq unchanged.
 */
package com.github.kr328.clash

suspend fun saveOrderResult(auth: Map<String, String>, plan: PlanItem): Any? = saveReq(auth, plan)
