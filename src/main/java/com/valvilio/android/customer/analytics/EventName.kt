package com.valvilio.android.customer.analytics

/**
 * Holds values for Events used over app, used for analytics
 */
class EventName {

    /**
     * These strings are the event names sent to Firebase. Changing a value splits its history in
     * reports. Firebase allows names of up to 40 letters, digits or underscores. Some constant
     * names differ from their values, for example editedPatient sends "edited_patient_clicked" and
     * searchListShownTests sends "search_list_shown", so search reports by the string value.
     */
    companion object {

        //show cart screen
        const val cartScreenShown = "cart_screen_shown"
        //user selected address
        const val addressSelected = "address_selected"
        //user selected center
        const val centerSelected = "center_selected"
        //new address created
        const val filledNewAddress = "checkout_filled_new_address"
        //previously saved address selected by user
        const val userSavedAddress = "checkout_saved_address_selected"

        //user tapped on add more(test/packages) label
        const val addMoreClicked = "add_more_clicked"
        //user tapped on cart icon
        const val clickedCartIcon = "clicked_cart_icon"


        // package list screen add to cart
        const val packageListingAddToCart = "package_listing_add_to_cart"

        // subscription list screen add to cart
        const val subscriptionListingAddToCart = "subscription_listing_add_to_cart"

        // test list screen add to cart
        const val testListingAddToCart = "test_listing_add_to_cart"

        //when user adds an item to cart from detail screen
        const val detailsAddToCart = "details_add_to_cart"

        //when user adds an item to cart from search list screen
        const val searchAddToCart = "search_add_to_cart"


        //address listing screen shown
        const val addressListingShown = "address_listing_shown"

        //when user edited patient
        const val editedPatient = "edited_patient_clicked"
        //when user added new patient
        const val addPatient = "add_patient_clicked"

        //when user is shown patient selection screen before doing payment
        const val checkoutPatientSelectionShown = "checkout_patient_selection_shown"
        //when user is shown address selection screen before doing payment
        const val checkoutAddressSelectionShown = "checkout_address_selection_shown"
        //when user is shown slot selection screen before payment
        const val checkoutSlotSelectionShown = "checkout_slot_selection_shown"
        //when user has selected a slot
        const val checkoutSlotSelected = "checkout_slot_selected"
        //when user is shown review order screen before payment
        const val checkoutReviewOrderShown = "checkout_review_order_shown"
        //when user tapped on proceed to pay
        const val checkoutProceedToPayClicked = "checkout_proceed_to_pay_clicked"
        //when payment screen is shown to user
        const val checkoutPaymentScreenShown = "checkout_payment_screen_shown"
        //payment gateway has been selected
        const val checkoutPaymentSelected = "checkout_payment_selected"
        //login screen shown during check out
        const val checkoutLoginShown = "checkout_login_shown"
        //login clicked during check out
        const val checkoutLoginClicked = "checkout_login_clicked"
        //signup clicked during check out
        const val checkoutSignupClicked = "checkout_signup_clicked"
        //login success during check out
        const val checkoutLoginSuccess = "checkout_login_success"
        //signup success during check out
        const val checkoutSignupSuccess = "checkout_signup_success"
        //login failed during check out
        const val checkoutLoginFailed = "checkout_login_failed"


        /**
         * Same login and signup steps as the checkout group, but for when they start from the
         * profile screen, so the two entry points can be compared.
         */
        const val profileLoginShown = "profile_login_shown"
        const val profileLoginClicked = "profile_login_clicked"
        const val profileSignupClicked = "profile_signup_clicked"
        const val profileLoginFailed = "profile_login_failed"
        const val profileLoginSuccess = "profile_login_success"
        const val profileSignupSuccess = "profile_signup_success"

        //result of a create order request
        const val createOrderSuccess = "create_order_success"
        /**
         * Paired with createOrderSuccess. Each create-order request should log exactly one of the
         * two.
         */
        const val createOrderFailed = "create_order_failed"

        //when subscription order is created
        const val subscriptionOrder = "create_subscription_order_success"

        //when payment is success
        const val checkoutPaymentSuccess = "checkout_payment_success"
        //payment failed
        const val checkoutPaymentFailed = "checkout_payment_failed"


        //when user is on HOME and does search and clicked done in keyboard for search
        const val searchDone = "search_done"
        //when user is on SEARCH LIST page
        const val searchScreenShown = "search_screen_shown"
        //when user is shown list of tests after search on search page
        const val searchListShownTests = "search_list_shown"



        // when user is on package listing screen
        const val packageListShown = "package_list_shown"
        // package detail screen
        const val packageDetailShown = "package_detail_shown"
        // test list screen
        const val testListShown = "test_list_shown"
        //test detail screen
        const val testDetailShown = "test_detail_shown"


        //when subscription list is shown
        const val buySubscriptionListShown = "buy_subscription_list_shown"
        /**
         * Detail-screen counterpart of buySubscriptionListShown.
         */
        const val buySubscriptionDetailShown = "buy_subscription_detail_shown"


        //subscription add to cart
        const val subscriptionDetailAddToCart = "subscription_detail_add_to_cart"


        //when user is on home page and clicked home collection tile
        const val homeCollectionTileClicked = "home_collection_tile_clicked"
        //when user is on home page and clicked centre booking tile
        const val centreBookingSelectedClicked = "centre_booking_tile_clicked"

        //when user clicked choose location
        const val chooseLocationClicked = "choose_location_clicked"

        /**
         * No comment here says which screen sends this event.
         */
        const val becomeSubscriberClicked = "become_subscriber_clicked"
        const val addToCart = "add_to_cart"
        /**
         * Kept apart from addToCart so adds to an empty cart can be counted on their own.
         */
        const val addToCartEmptyCart = "add_to_cart_empty_cart"



    }



}
