/*
 * Runs the customer app's cart, order, subscription and time-slot requests. Each public method
 * starts a request through APIController and returns a LiveData for the result. Every request
 * registers this repository as its callback, and onSuccess and onError route the response by its
 * request-code string to the MutableLiveData field that holds that kind of result. Cart responses
 * also pass through processCartItems, which caches item and subscription ids and the cart id, and
 * copies the cart's location association into TestListRepository. Most methods replace their field
 * with a fresh MutableLiveData on every call, and some fields are shared by several methods, so a
 * result reaches whichever instance the field holds when the callback runs.
 */
package com.valvilio.android.customer.order.service.repository

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.APIController
import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestDetailResponse
import com.valvilio.android.customer.lab.service.repository.TestListRepository
import com.valvilio.android.customer.location.service.model.common.TestLocationModel
import com.valvilio.android.customer.location.service.model.common.address.AddressModel
import com.valvilio.android.customer.location.service.model.common.address.CECModel
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType
import com.valvilio.android.customer.order.service.model.common.OrderTokenResponse
import com.valvilio.android.customer.order.service.model.request.Distance
import com.valvilio.android.customer.order.service.model.request.OrderCancellationRequest
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.request.cart.AddToCartRequest
import com.valvilio.android.customer.order.service.model.request.cart.CartItemRequest
import com.valvilio.android.customer.order.service.model.request.cart.SubscriptionItemRequest
import com.valvilio.android.customer.order.service.model.request.order_review.IdValue
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.RescheduleOrderRequest
import com.valvilio.android.customer.order.service.model.response.cart.Cart
import com.valvilio.android.customer.order.service.model.response.cart.CartAddress
import com.valvilio.android.customer.order.service.model.response.cart.CartAssociation
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReview
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReviewReeponse
import com.valvilio.android.customer.order.service.model.response.subscription.AvailableSubscriptionDetailResponse
import com.valvilio.android.customer.order.service.model.response.subscription.AvailableSubscriptionResponse
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetailResponse
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper
import com.valvilio.android.customer.profile.service.model.response.profile.AddAddressResponse
import com.valvilio.android.customer.utils.JsonUtils
import com.valvilio.android.customer.utils.Prefs

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TestOrderRepository(mContext: Context): BaseRepository() {

    /**
     * Each field below is the LiveData handed to callers of one or more request methods; onSuccess
     * and onError write to the instance held at that moment, so replacing a field detaches callers
     * still observing the earlier instance.
     */
    private var timeSlotData = MutableLiveData<SlotsWrapper>()
    private var orderResponse = MutableLiveData<OrderDetailResponse>()
    private var orderListResponse = MutableLiveData<OrderListResponse>()
    /**
     * Filled by the reschedule response with the result list taken from an OrderListResponse, not
     * by order-detail lookups.
     */
    private var orderDetailLiveData = MutableLiveData<List<OrderDetail>>()
    /**
     * Kept apart from orderListResponse, so a reached-centre result never reaches list observers;
     * onError sets it to null when that request fails.
     */
    private var reachedCentreOrderDetailResponse = MutableLiveData<OrderListResponse>()
    private var orderTokenResponse = MutableLiveData<OrderTokenResponse>()
    private var orderFeedbackResponse = MutableLiveData<OrderFeedbackResponse>()
    /**
     * The cart last published by processCartItems; getCartItems returns it without replacing it,
     * while both location setters replace it.
     */
    private var activeCart = MutableLiveData<Cart>()
    private var isCartItemAdded = MutableLiveData<Boolean>()
    private var isCartItemRemoved = MutableLiveData<Boolean>()
    private var cartCleared = MutableLiveData<Boolean>()
    private var addAddressResponse = MutableLiveData<HomeAddress>()
    private var newSubscriptions = MutableLiveData<List<Subscription>>()
    private var subscriptionDetail = MutableLiveData<Subscription>()
    private var orderReviewResponse = MutableLiveData<OrderReview>()
    private var subscriptionItemAdded = MutableLiveData<Boolean>()
    private var subscriptionItemRemoved = MutableLiveData<Boolean>()
    private var orderDetailSubscription = MutableLiveData<OrderSubscriptionDetail>()
    /**
     * Shared by getPackageDetail and getTestDetail; whichever ran last owns the instance that
     * receives both response codes.
     */
    private var packageDetailResponse = MutableLiveData<TestDetailResponse>()
    /**
     * Receives association updates from the two location setters, including the status-2000 early
     * return in processCartItems.
     */
    private var cartAssociationLiveData = MutableLiveData<MyCartResponse>()

    /**
     * Nullable but set in init; used only to store the selected test location rebuilt from cart
     * associations.
     */
    private var testListRepository: TestListRepository? = null

    /**
     * context and networkDisposable are set here, before any request method runs, because every
     * request uses both.
     */
    init {
        context = mContext
        networkDisposable = CompositeDisposable()
        testListRepository = TestListRepository(mContext)
    }

    fun getAvailableSubscriptions(): MutableLiveData<List<Subscription>> {
        // onSuccess posts the result list from "subscriptions/" to whatever newSubscriptions holds
        // then, which is the instance returned here unless another call has replaced it.
        networkDisposable.add(APIController.getInstance(context,"/catalog-service/api/v1/").getAvailableSubscriptions(this))
        newSubscriptions = MutableLiveData()
        return newSubscriptions
    }

    /**
     * Routed under "subscriptions/{id}"; only the result of an AvailableSubscriptionDetailResponse
     * is posted.
     */
    fun getAvailableSubcriptionDetail(id: String): MutableLiveData<Subscription> {
        networkDisposable.add(APIController.getInstance(context,"/catalog-service/api/v1/").getAvailableSubscriptionDetail(id,this))
        subscriptionDetail = MutableLiveData()
        return subscriptionDetail
    }

    fun getCartItems(): LiveData<Cart> {
        // Both ids stay null unless the anonymous path finds a selected location; if both are
        // null, the request carries no location filter.
        var cityId: String? = null
        var cecId: String? = null
        // Logged-in users get their cart without sending a cart id or location.
        if (isLoggedIn()) {
            networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").getCartItems(this))
        } else {
            if (cartId.isNotEmpty()) {
                // Example: a home pickup (atHome true) whose homeAddress.city_id is "c1" sends
                // cityId "c1" and cecId null; a centre pickup sends its cecId and cityId null;
                // atHome null sends neither.
                val testLocationModel = getSelectedTestLocationModel()
                testLocationModel?.apply {
                    orderPickUpType?.apply {
                        atHome?.apply {
                            if (this) {
                                homeAddress?.apply {
                                    cityId = city_id
                                }
                            } else {
                                cecId = orderPickUpType?.cecId
                            }
                        }
                    }
                }
                networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").getAnonymousCartItems(cartId, cecId, cityId, this))
            } else {
                // With an empty cartId, a new anonymous cart id is requested instead of cart
                // contents.
                networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").getAnonymousCartId(this))
            }
        }
        // Not replaced here, so observers of an earlier activeCart keep receiving updates until a
        // location setter replaces it.
        return activeCart
    }

    /**
     * A non-null homeAddress.id marks a saved address, and only its id goes into the association;
     * otherwise the raw address fields are sent.
     */
    fun setTestHomeLocationInCart(homeAddress: HomeAddress, forceUpdate: Boolean?): LiveData<MyCartResponse> {
        val cartAddress = CartAddress()
        if (homeAddress.id != null) {
            cartAddress.id = homeAddress.id
        } else {
            cartAddress.formattedAddress = homeAddress.addressModel?.formattedAddress
            cartAddress.placeId = homeAddress.addressModel?.placeId
            cartAddress.geometry = homeAddress.addressModel?.geometry
            cartAddress.pincode = homeAddress.pincode
            cartAddress.landmark = homeAddress.addressModel?.landmark
        }
        // Both fields are replaced before the request, so the association result and the refreshed
        // cart reach only the instances created here; observers of the earlier activeCart stop
        // receiving updates.
        cartAssociationLiveData = MutableLiveData()
        activeCart = MutableLiveData()
        // updateTestLocationForCart later reads the "city" type back from the response to treat
        // the association as a home pickup.
        val cartAssociation = CartAssociation(cartAddress, homeAddress.city_id, null, "city")
        // forceUpdate is passed on unchanged, null included.
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").updateCartAssociation(cartAssociation, cartId, forceUpdate, this))
        return cartAssociationLiveData
    }

    fun setTestCentreLocationInCart(centreId: String, forceUpdate: Boolean?): LiveData<MyCartResponse> {
        val cartAddress = CartAddress()
        // A centre association carries an empty CartAddress and the centre id;
        // updateTestLocationForCart reads any type other than "city" back as a centre pickup.
        val cartAssociation = CartAssociation(cartAddress, centreId, null, "centre")
        cartAssociationLiveData = MutableLiveData()
        activeCart = MutableLiveData()
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").updateCartAssociation(cartAssociation, cartId, forceUpdate, this))
        return cartAssociationLiveData
    }

    /**
     * Shared handler for every MyCartResponse, called only from onSuccess with the code that
     * produced it. Outside the status-2000 association case, it caches ids and the cart id first,
     * then runs the per-code step, and publishes the result to activeCart last.
     */
    private fun processCartItems(cartResponse: MyCartResponse, reqCode: String) {
        if (reqCode == "cart/{id}/association") {
            // Status 2000 on an association update is handed straight to the caller
            if (cartResponse.status?.code == 2000) {
                cartAssociationLiveData.value = cartResponse
                return
            }
        }
        // Runs for every cart code, including codes with no branch below such as "cart/anonymous",
        // "GET_CART_BY_ID" and "UPDATE_PATIENT_IN_CART", so those still refresh the caches and
        // activeCart.
        val results = cartResponse.result
        cacheCartItemIds(results.items)
        cacheCartSubscriptions(results.subscriptions)
        updateCartID(results.id)
        when(reqCode) {
            "cart/{id}/association" -> {
                // The association is copied into TestListRepository before the response is posted,
                // so observers who read the selected location see the new one.
                updateTestLocationForCart(results.association)
                cartAssociationLiveData.value = cartResponse
            }
            "ADD_ITEM_TO_CART" -> {
                // Each flag is set only for its own code and only ever to true here; a failed
                // request does not set it, because onError leaves these flags untouched.
                isCartItemAdded.value = true
            }
            "ADD_SUBSCRIPTION_TO_CART" -> {
                subscriptionItemAdded.value = true
            }
            "cart/{id}" -> {
                updateTestLocationForCart(results.association)
            }
            "cart/" -> {
                updateTestLocationForCart(results.association)
            }
            "REMOVE_SUBSCRIPTION_FROM_CART" -> {
                subscriptionItemRemoved.value = true
            }
            "cart/{id}/items" -> {
                isCartItemRemoved.value = true
            }
            "DELETE_CART_ITEM" -> cartCleared.value = true
        }
        // Reached by every code except the status-2000 early return, so activeCart is updated
        // after each cart change.
        activeCart.value = results
    }

    /**
     * Rebuilds a TestLocationModel from the server's association and stores it as the selected
     * location; a null association does nothing.
     */
    private fun updateTestLocationForCart(cartAssociation: CartAssociation?) {
        cartAssociation?.apply {
            val testLocationModel = TestLocationModel()
            val addressModel = AddressModel().apply {
                this.formattedAddress = address?.formattedAddress
                this.geometry = address?.geometry
                this.placeId = address?.placeId
                this.landmark = address?.landmark
            }
            val orderPickupType = OrderPickUpType()
            // "city" maps to a home pickup; any other type, null included, maps to a centre pickup
            // that uses the association id as cecId.
            if (type == "city") {
                // This return leaves updateTestLocationForCart itself, because apply is inline, so
                // a city association without a pincode keeps the previously selected location.
                if (address?.pincode.isNullOrEmpty()) {
                    return
                }
                orderPickupType.atHome = true
                testLocationModel.homeAddress = HomeAddress().apply {
                    this.addressModel = addressModel
                    this.pincode = address?.pincode
                    this.id = address?.id
                    // For home pickups, the association's id becomes the city id and its name
                    // becomes the address type.
                    this.city_id = cartAssociation?.id
                    this.addressType = cartAssociation?.name
                }
            } else {
                orderPickupType.atHome = false
                orderPickupType.cecId = id
                testLocationModel.cecModel = CECModel().apply {
                    this.id = cartAssociation?.id
                    this.display_name = cartAssociation?.name
                    this.addressModel = addressModel
                    this.city = address?.city
                }
            }
            testLocationModel.orderPickUpType = orderPickupType
            this@TestOrderRepository.testListRepository?.setSelectedTestLocation(testLocationModel)
        }
    }

    /**
     * Wraps the single test in a one-element list for addToCart; isCartItemAdded becomes true only
     * through the "ADD_ITEM_TO_CART" branch of processCartItems.
     */
    fun addItemToCart(item: TestDetail): MutableLiveData<Boolean> {
        val testDetailList = ArrayList<TestDetail>()
        testDetailList.add(item)
        addToCart(testDetailList)
        isCartItemAdded = MutableLiveData()
        return isCartItemAdded
    }

    fun addSubscriptionToCart(subscriptionId: String): MutableLiveData<Boolean> {
        val patientList = ArrayList<IdValue>()
        val subscriptionItems = ArrayList<SubscriptionItemRequest>()
        // Anonymous users send an empty patient list; when logged in, userId!! throws if userId is
        // null.
        if (isLoggedIn()) {
            patientList.add(IdValue(userId!!))
        }
        subscriptionItems.add(SubscriptionItemRequest(subscriptionId, patientList))
        // Passes null for test items and the list for subscriptions, the reverse of the request
        // that addToCart builds.
        val addToCartRequest = AddToCartRequest(null, subscriptionItems)
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").addSubscriptionCartItems(addToCartRequest, cartId, this))
        subscriptionItemAdded = MutableLiveData()
        return subscriptionItemAdded
    }

    private fun addToCart(items: List<TestDetail>) {
        // Every cart item shares this one patientList instance, which holds the user id when
        // logged in and is empty otherwise.
        val cartItems = ArrayList<CartItemRequest>()
        val patientList = ArrayList<IdValue>()
        if (isLoggedIn()) {
            patientList.add(IdValue(userId!!))
        }
        for (testDetail in items) {
            // testDetail.id!! throws NullPointerException for a test without an id, before any
            // request is sent.
            cartItems.add(CartItemRequest(testDetail.id!!, testDetail.testType, patientList))
        }
        val addCartRequest = AddToCartRequest(cartItems, null)
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").addCartItems(addCartRequest, cartId, this))
    }

    fun removeCartItems(itemId: String): MutableLiveData<Boolean> {
        // The API call takes a list of ids, so the single id becomes a one-element list.
        val items = arrayOf(itemId).toList()
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").removeCartItems(cartId, items, this))
        isCartItemRemoved = MutableLiveData()
        return isCartItemRemoved
    }

    /**
     * subscriptionItemRemoved becomes true only through the "REMOVE_SUBSCRIPTION_FROM_CART" branch
     * of processCartItems.
     */
    fun removesubscriptionItems(subscriptionId: String): MutableLiveData<Boolean> {
        val items = arrayOf(subscriptionId).toList()
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").removeCartSubscriptionItems(cartId, items, this))
        subscriptionItemRemoved = MutableLiveData()
        return subscriptionItemRemoved
    }

    /**
     * Like the other calls, the returned disposable is added to networkDisposable.
     */
    fun clearCart(): MutableLiveData<Boolean> {
        // cartCleared becomes true only through the "DELETE_CART_ITEM" branch of processCartItems.
        networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").clearCartItems(cartId, this))
        cartCleared = MutableLiveData()
        return cartCleared
    }

    fun updateReachedCentre(orderId: String, distance: Int): MutableLiveData<OrderListResponse> {
        // The distance is passed unchanged, wrapped in Distance for the request.
        val data = Distance(distance)
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").updateReachedCentreOrderStatus(orderId, data, this))
        // Posted under "order/{id}/reached_centre" on success, and set to null under that code on
        // error.
        reachedCentreOrderDetailResponse = MutableLiveData()
        return reachedCentreOrderDetailResponse
    }

    /**
     * Filters on an io thread and posts the result on the main thread into a new LiveData for each
     * call, so the returned instance has no value yet when this method returns.
     */
    fun getAllReportOrders(orderDetailList: List<OrderDetail>): LiveData<List<OrderDetail>> {
        val data = MutableLiveData<List<OrderDetail>>()
        // The emitter sends one onNext and never completes; the subscriber only handles that
        // value.
        Observable.create<List<OrderDetail>> { emitter ->
            emitter.onNext(processReportsReadyFromOrderDetails(orderDetailList))
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                data.value = it
            }
        return data
    }

    private fun processReportsReadyFromOrderDetails(orderDetailList: List<OrderDetail>): List<OrderDetail> {
        val filteredList = ArrayList<OrderDetail>()
        orderDetailList.forEach {
            // Keeps orders with at least one finished report: 1 pending of 3 is kept, while 3 of 3
            // and 0 of 0 are dropped.
            if (it.reports_pending_count < it.total_report_count) {
                filteredList.add(it)
            }
        }
        return filteredList
    }

    /**
     * Returns the raw JSON string written by setInProcessOrderDetails; callers must parse it
     * themselves.
     */
    fun getInProcessOrderDetails(): String {
        return Prefs.getPrefsString("prefsOrderDetails")
    }

    fun setInProcessOrderDetails(orderDetail: OrderRequest?) {
        // Null removes the stored request instead of writing JSON for null.
        if (orderDetail == null) {
            Prefs.removePref("prefsOrderDetails")
        } else {
            Prefs.setPrefs("prefsOrderDetails", JsonUtils.jsonify(orderDetail))
        }
    }

    /**
     * Shares orderResponse with placeNewOrder, updateBookedOrder and cancelOrder, so a later call
     * to any of them replaces the instance this result is posted to.
     */
    fun getOrderDetails(orderId: String): MutableLiveData<OrderDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getOrderDetails(orderId, this))
        orderResponse = MutableLiveData()
        return orderResponse
    }

    fun getPackageDetail(id: String): MutableLiveData<TestDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getPackageDetail(id, this))
        packageDetailResponse = MutableLiveData()
        return packageDetailResponse
    }

    /**
     * Uses the same field as getPackageDetail; its response arrives under "individual-test/{id}".
     */
    fun getTestDetail(id: String): MutableLiveData<TestDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getIndividualTestDetail(id, this))
        packageDetailResponse = MutableLiveData()
        return packageDetailResponse
    }

    fun getOrderFeedback(orderId: String): MutableLiveData<OrderFeedbackResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getOrderFeedback(orderId, this))
        orderFeedbackResponse = MutableLiveData()
        return orderFeedbackResponse
    }

    /**
     * Unlike most methods, this one replaces the field before the request; onSuccess posts any
     * OrderListResponse under "listApiOrder" or "order/carousel/" to it.
     */
    fun requestOrderList(offset: Int): MutableLiveData<OrderListResponse> {
        orderListResponse = MutableLiveData()
        // The order-list calls pass the fixed filter "home_collection,centre" together with the
        // caller's offset.
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").requestOrderList(
            "home_collection,centre", offset, this))
        return orderListResponse
    }

    fun getHomeCardOrders(offset: Int): MutableLiveData<OrderListResponse> {
        orderListResponse = MutableLiveData()
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getHomeCardOrders(
            "home_collection,centre", offset, this))
        return orderListResponse
    }
    
    fun requestOrderListWithPageSize(page_size: Int, offset: Int): MutableLiveData<OrderListResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").requestOrderListWithPageSize(
            "home_collection,centre", page_size, offset, this))
        orderListResponse = MutableLiveData()
        return orderListResponse
    }

    /**
     * Posted under "order/" on success, and set to null under "order/" on error.
     */
    fun placeNewOrder(orderRequest: OrderRequest): MutableLiveData<OrderDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").placeOrder(orderRequest, this))
        orderResponse = MutableLiveData()
        return orderResponse
    }

    /**
     * Only the result of an OrderSubscriptionDetailResponse under "buy_subscription_api" is
     * posted.
     */
    fun buySubscription(orderRequest: OrderRequest): MutableLiveData<OrderSubscriptionDetail> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").buySubscription(orderRequest, this))
        orderDetailSubscription = MutableLiveData()
        return orderDetailSubscription
    }

    fun updateBookedOrder(orderID: String, orderRequest: OrderRequest): MutableLiveData<OrderDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").updateOrder(orderID, orderRequest, this))
        orderResponse = MutableLiveData()
        return orderResponse
    }

    fun cancelOrder(orderCancellationRequest: OrderCancellationRequest, orderId: String): MutableLiveData<OrderDetailResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").cancelOrder(orderCancellationRequest, orderId, this))
        orderResponse = MutableLiveData()
        return orderResponse
    }

    /**
     * The result arrives as the list inside an OrderListResponse under
     * "order/{orderId}/reschedule".
     */
    fun requestRescheduleOrder(rescheduleOrderRequest: RescheduleOrderRequest, orderId: String): MutableLiveData<List<OrderDetail>> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").requestRescheduleOrder(rescheduleOrderRequest, orderId, this))
        orderDetailLiveData = MutableLiveData()
        return orderDetailLiveData
    }

    /**
     * Picks the slot endpoint from the selected location: home pickups query by pincode, centre
     * pickups by centre id.
     */
    fun getTimeSlot(): MutableLiveData<SlotsWrapper> {
        val selectedTestModel = getSelectedTestLocationModel()
        // If no location is selected or atHome is null, no request is sent and the returned
        // LiveData never gets a value.
        selectedTestModel?.orderPickUpType?.atHome?.apply {
            if (this) {
                val pincode = selectedTestModel.homeAddress?.pincode
                // this@TestOrderRepository is needed as the callback because inside apply, this is
                // the Boolean.
                networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getTimeSlotForHome(pincode, this@TestOrderRepository))
            } else {
                val centreId = selectedTestModel.cecModel?.id
                networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getTimeSlotForCEC(centreId, this@TestOrderRepository))
            }
        }
        // The responses for both "slot/cec" and "slot/phlebotomist" post to this field.
        timeSlotData = MutableLiveData()
        return timeSlotData
    }

    fun getOrderToken(orderId: String): MutableLiveData<OrderTokenResponse> {
        networkDisposable.add(APIController.getInstance(context, "/catalog-service/api/v1/").getOrderToken(orderId, this))
        orderTokenResponse = MutableLiveData()
        return orderTokenResponse
    }

    /**
     * Sent to the user-service base path; only the HomeAddress result of an AddAddressResponse
     * under "address/" is posted.
     */
    fun addAddress(homeAddress: HomeAddress): MutableLiveData<HomeAddress> {
        networkDisposable.add(APIController.getInstance(context, "/user-service/api/v1/").addAddress(homeAddress, this))
        addAddressResponse = MutableLiveData()
        return addAddressResponse
    }

    /**
     * isPayLater sends the review payload without a cart id; otherwise the current cartId is sent
     * with it. Both review codes post the result to orderReviewResponse.
     */
    fun getOrderReview(payload: OrderReviewRequest, isPayLater: Boolean): MutableLiveData<OrderReview> {
        if (isPayLater) {
            networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").getOrderReview(payload, this))
        } else {
            networkDisposable.add(APIController.getInstance(context, "/cart-service/api/v1/").getOrderReview(cartId, payload, this))
        }
        orderReviewResponse = MutableLiveData()
        return orderReviewResponse
    }

    /**
     * Calls the base handler first, then routes by reqCode; a null or unknown code is ignored, and
     * most branches check the response type with is and skip a mismatch, which leaves the LiveData
     * without a value.
     */
    override fun onSuccess(reqCode: String?, responseObject: Any?) {
        super.onSuccess(reqCode, responseObject)
        if (reqCode != null) {
            when(reqCode) {
                "listApiOrder",
                "order/carousel/" -> {
                    // Both order-list codes feed the single orderListResponse field.
                    if (responseObject is OrderListResponse) {
                        orderListResponse.value = responseObject
                    }
                }
                "order/{id}" -> {
                    if (responseObject is OrderDetailResponse) {
                        orderResponse.value = responseObject
                    }
                }
                "slot/cec" -> {
                    timeSlotData.value = (responseObject as SlotsWrapper)
                }
                "slot/phlebotomist" -> {
                    timeSlotData.value = (responseObject as SlotsWrapper)
                }
                "order/token" -> {
                    if (responseObject is OrderTokenResponse) {
                        orderTokenResponse.value = responseObject
                    }
                }
                "order/{orderId}/reschedule" -> {
                    if (responseObject is OrderListResponse) {
                        orderDetailLiveData.value = responseObject.result
                    }
                }
                "patient-order-feedback/order/{id}" -> {
                    if (responseObject is OrderFeedbackResponse) {
                        orderFeedbackResponse.value = responseObject
                    }
                }
                "order/{id}/reached_centre" -> {
                    if (responseObject is OrderListResponse) {
                        reachedCentreOrderDetailResponse.value = responseObject
                    }
                }
                "order/" -> {
                    if (responseObject is OrderDetailResponse) {
                        orderResponse.value = responseObject
                    }
                }
                "order/{id}/cancel" -> {
                    if (responseObject is OrderDetailResponse) {
                        orderResponse.value = responseObject
                    }
                }
                "cart/" -> {
                    if (responseObject is MyCartResponse) {
                        processCartItems(responseObject, reqCode)
                    }
                }
                "buy_subscription_api" -> {
                    if (responseObject is OrderSubscriptionDetailResponse) {
                        orderDetailSubscription.value = responseObject.result
                    }
                }
                "cart/{id}", "ADD_ITEM_TO_CART", "REMOVE_SUBSCRIPTION_FROM_CART", "ADD_SUBSCRIPTION_TO_CART", "cart/{id}/items", "UPDATE_PATIENT_IN_CART", "cart/anonymous", "GET_CART_BY_ID", "cart/{id}/association", "DELETE_CART_ITEM" -> {
                    // Every other cart code goes to processCartItems, which decides per code which
                    // flag or LiveData to update.
                    if (responseObject is MyCartResponse) {
                        processCartItems(responseObject, reqCode)
                    }
                }
                "address/" -> {
                    if (responseObject is AddAddressResponse) {
                        addAddressResponse.value = responseObject.result
                    }
                }
                "booking/review/{cartId}", "booking/review/" -> {
                    if (responseObject is OrderReviewReeponse) {
                        orderReviewResponse.value = responseObject.result
                    }
                }
                "health-package/{id}" -> {
                    if (responseObject is TestDetailResponse) {
                        packageDetailResponse.value = responseObject
                    }
                }
                "individual-test/{id}" -> {
                    if (responseObject is TestDetailResponse) {
                        packageDetailResponse.value = responseObject
                    }
                }
                "subscriptions/" -> {
                    if (responseObject is AvailableSubscriptionResponse) {
                        newSubscriptions.value = responseObject.result
                    }
                }
                "subscriptions/{id}" -> {
                    if (responseObject is AvailableSubscriptionDetailResponse) {
                        subscriptionDetail.value = responseObject.result
                    }
                }
            }
        }
    }

    /**
     * After the base handler and an error message, only three codes post null so observers can
     * react; for every other request, including the boolean cart flags, the LiveData stays unset
     * on failure.
     */
    override fun onError(reqCode: String, errorCode: Int, errorMessage: String) {
        super.onError(reqCode, errorCode, errorMessage)
        showErrorMessage(errorMessage)
        // A "cart/" error sets activeCart to null, the LiveData that getCartItems returned.
        when(reqCode) {
            "order/" -> orderResponse.value = null
            "order/{id}/reached_centre" -> reachedCentreOrderDetailResponse.value = null
            "cart/" -> activeCart.value = null
        }
    }
}
