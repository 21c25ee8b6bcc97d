/*
 * Models the feedback on an order. It holds the customer's rating, comment and tags, a separate
 * set of phlebotomist fields, and a lookup that maps a rating from 1 to 5, defined by the
 * companion constants, to a smiley drawable.
 */
package com.valvilio.android.customer.order.service.model.response

import com.valvilio.android.customer.R

class OrderFeedback {

    companion object {
        const val RATING_VERY_BAD  = 1
        const val RATING_BAD       = 2
        const val RATING_OK        = 3
        const val RATING_GOOD      = 4
        const val RATING_VERY_GOOD = 5


    }

    /**
     * Get corresponding smiley drawable resource id for the given feedback rating
     *
     * @param orderRating order rating between 1 to 5
     * @return drawable resource id
     */
    fun getDrawableSmileyResourceIdForFeedbackRating(orderRating: Int): Int {
        // The lookup uses its argument, not the rating field. For example, 3 returns
        // ic_smile_yellow_ok, while 0 or 6 reaches else and returns -1, which callers must check
        // for before using the result as a drawable.
        return when (orderRating){
            RATING_VERY_BAD  -> R.drawable.ic_smile_yellow_very_bad
            RATING_BAD       -> R.drawable.ic_smile_yellow_bad
            RATING_OK        -> R.drawable.ic_smile_yellow_ok
            RATING_GOOD      -> R.drawable.ic_smile_yellow_good
            RATING_VERY_GOOD -> R.drawable.ic_smile_yellow_very_good
            else -> -1
        }
    }

    var comment:               String? = null
    var createdAt:             Long?   = null
    /**
     * This field is nullable, so it must be unwrapped before it is passed to the smiley lookup.
     */
    var rating:                Int?    = null
    var deletedAt:             String? = null
    var id:                    String? = null
    var order:                 Int?    = null
    var phlebocomment:         String? = null
    var phleborating:          Int?    = null
    var phlebotomist:          String? = null
    var tags:                  List<String>? = null
    var phlebotags:            List<String>? = null
    var updatedAt:             Long?   = null
    var user:                  String? = null
    var _id:                   String? = null
}
