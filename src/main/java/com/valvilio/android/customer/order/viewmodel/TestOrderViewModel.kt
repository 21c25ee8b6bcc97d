/*
 * Exposes the order, cart, subscription, time-slot and report operations of TestOrderRepository to
 * the UI, mostly handing back the repository's LiveData as is. The repository is built from the
 * view model's context and linked to BaseViewModel in init, and clearDisposable passes cleanup on
 * to it. Cart counts and the subscription-order check are worked out locally from the cached id
 * sets the repository keeps. Some methods force results with !!, so they throw
 * NullPointerException on a null, while others return null to the caller.
 */
package com.valvilio.android.customer.order.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.valvilio.android.customer.base.service.repository.BaseRepository
import com.valvilio.android.customer.base.viewmodel.BaseViewModel
import com.valvilio.android.customer.lab.service.model.common.TestDetail
import com.valvilio.android.customer.lab.service.model.response.TestDetailResponse
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress
import com.valvilio.android.customer.location.service.model.response.CentreAvailable
import com.valvilio.android.customer.order.service.model.common.OrderDetail
import com.valvilio.android.customer.order.service.model.common.OrderTokenResponse
import com.valvilio.android.customer.order.service.model.request.OrderCancellationRequest
import com.valvilio.android.customer.order.service.model.request.OrderRequest
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse
import com.valvilio.android.customer.order.service.model.response.RescheduleOrderRequest
import com.valvilio.android.customer.order.service.model.response.cart.Cart
import com.valvilio.android.customer.order.service.model.response.cart.CartItem
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReview
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetail
import com.valvilio.android.customer.order.service.model.response.subscription.Subscription
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper
import com.valvilio.android.customer.order.service.repository.TestOrderRepository
import com.valvilio.android.customer.profile.service.model.response.profile.relation.ConfigResponse

class  TestOrderViewModel(context: Application) : BaseViewModel(context) {
    /**
     * Nothing in this class reassigns this field, so every ?. call here reaches the repository
     * created at construction.
     */
    private var testOrderRepository: TestOrderRepository? = TestOrderRepository(this.context)
    var showCartCount = MutableLiveData<Int>()

    init {
        // The cast throws ClassCastException during construction unless TestOrderRepository is a
        // BaseRepository.
        linkBaseRepository(testOrderRepository as BaseRepository)
    }

    fun fetchConfig(): LiveData<ConfigResponse?>? {
        return testOrderRepository?.fetchConfig()
    }

    /**
     * Overrides the base hook and hands all cleanup to the repository's clearRepository.
     */
    override fun clearDisposable() {
        testOrderRepository?.clearRepository()
    }

    fun getAvailableCentres(): LiveData<List<CentreAvailable>?>?{
        return testOrderRepository?.getCentresAvailable()
    }

    /**
     * Each call puts a new instance in showCartCount, so observers of an instance returned earlier
     * stop seeing values set through the field afterwards.
     */
    fun shouldShowCartCount(): MutableLiveData<Int> {
        showCartCount = MutableLiveData<Int>()
        return showCartCount
    }

    fun addAddress(homeAddress: HomeAddress): MutableLiveData<HomeAddress>{
        // The !! throws NullPointerException if the repository returns null, instead of passing
        // the null on.
        return testOrderRepository?.addAddress(homeAddress)!!
    }

    fun getOrderReview(payload: OrderReviewRequest, isPayLater:Boolean): LiveData<OrderReview> {
       return testOrderRepository?.getOrderReview(payload,isPayLater)!!
    }

    /**
     * Counts tests and subscriptions together, treating a missing set as zero: 2 cached test ids
     * plus 1 subscription id gives 3.
     */
    val cartCount: Int get() {
        val cartItemCount = testOrderRepository?.getCachedCartItemsIds()?.size ?: 0
        val subscriptionCount = testOrderRepository?.getCachedSubscriptionIds()?.size ?: 0
        return cartItemCount + subscriptionCount
    }

    /**
     * Counts only cached test ids and leaves subscriptions out, so with 2 tests and 1 subscription
     * this gives 2.
     */
    val testsCartCount: Int get() {
        val cartItemCount = testOrderRepository?.getCachedCartItemsIds()?.size ?: 0

        return cartItemCount
    }

    /**
     * The getter runs on every access, so each read calls getCartItems again and can return a
     * different LiveData instance.
     */
    val cartItems: LiveData<Cart>? get() {
        return testOrderRepository?.getCartItems()
    }

    fun addItemToCart(item: TestDetail):MutableLiveData<Boolean> {
        val result = testOrderRepository?.addItemToCart(item)!!
        return result
    }

    fun removeItemsFromCart(itemId:String?):MutableLiveData<Boolean>{
        // Both !! operators throw NullPointerException on a null id, even though the parameter
        // type allows one.
        return testOrderRepository!!.removeCartItems(itemId!!)
    }

    fun removeSubscriptionItemsFromCart(itemId:String?):MutableLiveData<Boolean>{
        return testOrderRepository!!.removesubscriptionItems(itemId!!)
    }

    fun addSubscriptionToCart(id: String): MutableLiveData<Boolean> {
        return testOrderRepository?.addSubscriptionToCart(id)!!
    }

    fun getCachedItemIds(): Set<String> {
        // Unlike cartCount, a null set here throws rather than counting as zero.
        return testOrderRepository?.getCachedCartItemsIds()!!
    }

    fun getSubscriptionsIds(): Set<String> {
        return testOrderRepository?.getCachedSubscriptionIds()!!
    }

    // A subscription order is one whose cart holds only subscriptions and no tests
    val isSubscriptionOrder: Boolean get() {
        val cartCount = testOrderRepository?.getCachedCartItemsIds()?.size ?: 0
        val subscriptionCount = testOrderRepository?.getCachedSubscriptionIds()?.size ?: 0

        // An empty cart gives false, and 0 tests with 2 subscriptions gives true.
        return cartCount == 0 && subscriptionCount > 0
    }


    fun setTestCentreLocationInCart(centreId: String, forceUpdate:Boolean?): LiveData<MyCartResponse>?{
        // A null forceUpdate is passed through to the repository unchanged.
        return testOrderRepository?.setTestCentreLocationInCart(centreId, forceUpdate)
    }

    fun setTestHomeLocationInCart(homeAddress: HomeAddress, forceUpdate:Boolean?): LiveData<MyCartResponse>? {
        return testOrderRepository?.setTestHomeLocationInCart(homeAddress, forceUpdate)
    }

    fun clearCartFromServer(): MutableLiveData<Boolean>{
        return testOrderRepository?.clearCart()!!
    }

    /**
     * Adds the number of tests inside each "health-package" item (0 when its tests list is null)
     * and counts 1 for every other item type. For example, one package with 3 tests plus 2 single
     * tests gives 5, and an empty list gives 0.
     */
    fun getTotalTestsCount(cartItems:List<CartItem>):Int {
        var count = 0
        for (i in cartItems.indices) {
            // The type check is an exact, case-sensitive string comparison, so any other spelling
            // counts as a single test.
            val itemTests = if (cartItems[i].itemType == "health-package")
                cartItems[i].tests?.size ?: 0
            else
                1
            count += itemTests
        }
        return count

    }

    fun setInProcessOrderDetails(orderDetail: OrderRequest?){
        // Throws NullPointerException if the repository were null, unlike the ?. calls elsewhere.
        testOrderRepository!!.setInProcessOrderDetails(orderDetail)
    }

    /**
     * The setter takes an OrderRequest, but this getter returns a String from the repository, so
     * callers get the stored value as text rather than as the object.
     */
    val inProcessOrderDetails: String? get() {
        return testOrderRepository?.getInProcessOrderDetails()
    }

    fun getOrderDetails(id: String): MutableLiveData<OrderDetailResponse>? {
        return testOrderRepository?.getOrderDetails(id)
    }

    fun getTestDetail(id: String): MutableLiveData<TestDetailResponse>?{
        return testOrderRepository?.getTestDetail(id)
    }

    fun getPackageDetail(id: String): MutableLiveData<TestDetailResponse>?{
        return testOrderRepository?.getPackageDetail(id)
    }

    fun updateReachedCentre(orderId:String, distance:Int):MutableLiveData<OrderListResponse>?{
        return testOrderRepository?.updateReachedCentre(orderId,distance)
    }


    fun getOrderFeedback(id: String):MutableLiveData<OrderFeedbackResponse>? {
        return testOrderRepository?.getOrderFeedback(id)
    }

    /**
     * The offset is passed straight to the repository to page through the order list.
     */
    fun requestOrderList(offset: Int): MutableLiveData<OrderListResponse>? {
        return testOrderRepository?.requestOrderList(offset)
    }

    fun getHomeCardOrders(offset: Int):MutableLiveData<OrderListResponse>?{
        return testOrderRepository?.getHomeCardOrders(offset)
    }

    /**
     * Same as requestOrderList, but the caller also sets the page size.
     */
    fun requestOrderListWithPageSize(page_size: Int,offset:Int): MutableLiveData<OrderListResponse>? {
        return testOrderRepository?.requestOrderListWithPageSize(page_size,offset)
    }

    /**
     * Passes the given orders to the repository and returns the filtered or loaded report orders
     * as LiveData.
     */
    fun getAllReportOrders(orderDetailList: List<OrderDetail>): LiveData<List<OrderDetail>>? {
        return testOrderRepository?.getAllReportOrders(orderDetailList)
    }

    fun placeNewOrder(orderRequest: OrderRequest): MutableLiveData<OrderDetailResponse>? {
        return testOrderRepository?.placeNewOrder(orderRequest)
    }

    fun buySubscription(orderRequest: OrderRequest): MutableLiveData<OrderSubscriptionDetail>? {
        return testOrderRepository?.buySubscription(orderRequest)
    }

    fun updateOrder(orderId: String,orderRequest: OrderRequest): MutableLiveData<OrderDetailResponse>? {
        // Calls the repository's updateBookedOrder.
        return testOrderRepository?.updateBookedOrder(orderId,orderRequest)
    }

    fun cancelOrder(orderCancellationRequest: OrderCancellationRequest, orderId:String): MutableLiveData<OrderDetailResponse>? {
        return testOrderRepository?.cancelOrder(orderCancellationRequest,orderId)
    }

    /**
     * Each read calls getTimeSlot again, so two reads can yield two separate LiveData instances.
     */
    val timeSlot: MutableLiveData<SlotsWrapper>? get() {
        return testOrderRepository?.getTimeSlot()
    }

    fun getOrderToken(orderId:String): MutableLiveData<OrderTokenResponse>? {
        return testOrderRepository?.getOrderToken(orderId)
    }

    /**
     * Returns a list of OrderDetail rather than a single order response.
     */
    fun requestRescheduleOrder(rescheduleOrderRequest: RescheduleOrderRequest, orderId: String): MutableLiveData<List<OrderDetail>>? {
        return testOrderRepository?.requestRescheduleOrder(rescheduleOrderRequest,orderId)
    }

    fun getAvailableSubscriptions(): MutableLiveData<List<Subscription>>? {
        return testOrderRepository?.getAvailableSubscriptions()
    }

    fun getAvailableSubscriptionDetail(id: String): MutableLiveData<Subscription>? {
        // Calls the repository method under its own spelling, getAvailableSubcriptionDetail.
        return testOrderRepository?.getAvailableSubcriptionDetail(id)
    }

}
