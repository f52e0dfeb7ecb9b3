package com.github.kr328.clash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Posts plan_id and period to the panel's order/save; the result is (status, body). */
suspend fun saveReq(auth: Map<String, String>, plan: PlanItem): Any? = withContext(Dispatchers.IO) {
    val body = JSONObject().put("plan_id", plan.id).put("period", plan.period).toString().toByteArray()
    SetupActivity.httpApiRequest("POST", "/api/v1/user/order/save", auth, body)
}
