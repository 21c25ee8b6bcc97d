/*
 * Gson model of a lab test with its sample type, content sections, precautions, discounts, price
 * and component tests; checkIfSpecialPriceApplicable scans the discounts for a special-price
 * entry.
 */
package com.valvilio.android.customer.lab.service.model.common

import com.google.gson.annotations.SerializedName
import com.valvilio.android.customer.base.service.model.PriceDetails

class TestDetail {

    var name: String? = null
    var description: String? = null
    var keywords: List<String>? = null
    var searchAKA: String? = null
    var fastingTime: String? = null
    var isAddedToCart = false

    /**
     * The JSON keys 'type', 'id', 'fasting' and 'precaution' are renamed here; the other fields
     * match by name.
     */
    @SerializedName("type")
    var testType: String? = null

    @SerializedName("id")
    var id: String? = null
    var sampleType: SampleType? = null
    var itemContent: List<TestItemContent>? = null

    @SerializedName("fasting")
    var isFastingRequired = false
    var discounts: List<ItemDiscount>? = null

    @SerializedName("precaution")
    var precautions: List<TestItem>? = null
    var finalPrice: PriceDetails? = null
    var tests: List<IndividualTestDetail>? = null
    /**
     * Returns true at the first discount whose type is 'special_price'; a null or empty list gives
     * false.
     */
    fun checkIfSpecialPriceApplicable(): Boolean{
        return if(discounts!=null){
            for (discount in discounts!!){
                if(discount.discount_type!=null && discount.discount_type == "special_price"){
                    return  true
                }
            }
            false
        }else{
            false
        }
    }
}
