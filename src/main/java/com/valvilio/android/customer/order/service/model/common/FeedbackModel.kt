/*
 * Only state is a constructor property, so equals, hashCode and copy ignore the two texts.
 */
package com.valvilio.android.customer.order.service.model.common

data class FeedbackModel(var state:String){
    var feedbackText:String?=null
    var selectedEmojiText:String?=null
}
