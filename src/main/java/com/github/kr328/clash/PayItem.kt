/*
 * Holds a payment method's numeric id and its display name.
 */
package com.github.kr328.clash

data class PayItem(val id: Int, val name: String)
