/*
 * Mutable card-entry holder with nullable string fields, plus two flags that start false.
 */
package com.valvilio.android.customer.order.service.model.response.payment

class CardDetail {
    var cardNumber: String? = null
    /**
     * Nothing here keeps this value in step with the separate cardExpiryMonth and cardExpiryYear
     * fields.
     */
    var cardExpiry: String? = null
    var cardExpiryMonth: String? = null
    var cardExpiryYear: String? = null
    var cardCVV: String? = null
    var cardOwnerName: String? = null
    var shouldSaveCard = false
    var isSelected = false
}
