/*
 * Describes one purchasable plan, and origPrice is the only nullable field.
 */
package com.github.kr328.clash

data class PlanItem(val id: Int, val name: String, val content: String, val price: Int, val period: String, val periodLabel: String, val origPrice: Int?)
