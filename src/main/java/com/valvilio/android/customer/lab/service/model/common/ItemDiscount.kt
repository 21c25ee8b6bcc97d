/*
 * Nullable discount record; TestDetail reads discount_type to detect special pricing.
 */
package com.valvilio.android.customer.lab.service.model.common

data class ItemDiscount(
    val item_discount_id : Int?,
    val stage : Int?,
    val discount_type : String?,
    val value : Double?,
    val discount_value : Double?
)
