/*
 * Declares the app's backend calls as a Retrofit service interface in which each method pairs an
 * HTTP verb and a path constant from APIEndPoints with parameters that Retrofit turns into path
 * segments, query strings or a serialized body. Every method returns an RxJava 2 Observable of a
 * Retrofit Response, so callers read the HTTP status and either the parsed body or the error body
 * themselves. With the RxJava 2 call adapter, non-2xx replies arrive as a Response and only I/O or
 * conversion failures go to onError. A request is sent when the Observable is subscribed, not when
 * the method is called.
 */
package com.valvilio.android.customer.base.service;

import com.valvilio.android.customer.lab.service.model.response.PopularTestListResponse;
import com.valvilio.android.customer.lab.service.model.response.TestCenterListResponse;
import com.valvilio.android.customer.lab.service.model.response.TestDetailResponse;
import com.valvilio.android.customer.lab.service.model.response.TestListResponse;
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress;
import com.valvilio.android.customer.location.service.model.response.AvailableCentreResponse;
import com.valvilio.android.customer.location.service.model.response.ServiceableStateResponse;
import com.valvilio.android.customer.order.service.model.common.OrderTokenResponse;
import com.valvilio.android.customer.order.service.model.request.Distance;
import com.valvilio.android.customer.order.service.model.request.FeedbackRequest;
import com.valvilio.android.customer.order.service.model.request.OrderCancellationRequest;
import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.service.model.request.PhleboFeedbackRequest;
import com.valvilio.android.customer.order.service.model.request.cart.AddToCartRequest;
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest;
import com.valvilio.android.customer.order.service.model.request.payment.PaymentRequest;
import com.valvilio.android.customer.order.service.model.request.payment.PaymentVerificationRequest;
import com.valvilio.android.customer.order.service.model.response.OrderFeedbackResponse;
import com.valvilio.android.customer.order.service.model.response.RescheduleOrderRequest;
import com.valvilio.android.customer.order.service.model.response.cart.CartAssociation;
import com.valvilio.android.customer.order.service.model.response.cart.MyCartResponse;
import com.valvilio.android.customer.order.service.model.response.order.FeedbackTagsResponse;
import com.valvilio.android.customer.order.service.model.response.order.OrderDetailResponse;
import com.valvilio.android.customer.order.service.model.response.order.OrderListResponse;
import com.valvilio.android.customer.order.service.model.response.payment.PaymentModeResponse;
import com.valvilio.android.customer.order.service.model.response.payment.PaymentResponse;
import com.valvilio.android.customer.order.service.model.response.payment.PaymentVerificationResponse;
import com.valvilio.android.customer.order.service.model.response.review_order.OrderReviewReeponse;
import com.valvilio.android.customer.order.service.model.response.subscription.AvailableSubscriptionDetailResponse;
import com.valvilio.android.customer.order.service.model.response.subscription.AvailableSubscriptionResponse;
import com.valvilio.android.customer.order.service.model.response.subscription.OrderSubscriptionDetailResponse;
import com.valvilio.android.customer.order.service.model.slots.SlotsWrapper;
import com.valvilio.android.customer.profile.service.enitites.FamilyMember;
import com.valvilio.android.customer.profile.service.model.request.RequestForgotPassword;
import com.valvilio.android.customer.profile.service.model.request.RequestOTP;
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate;
import com.valvilio.android.customer.profile.service.model.request.SignupRequest;
import com.valvilio.android.customer.profile.service.model.request.VerifyPatientEmailRequest;
import com.valvilio.android.customer.profile.service.model.response.NotificationListResponse;
import com.valvilio.android.customer.profile.service.model.response.ResponseForgotPassword;
import com.valvilio.android.customer.profile.service.model.response.family.ResponseAddFamily;
import com.valvilio.android.customer.profile.service.model.response.family.ResponseFamilyList;
import com.valvilio.android.customer.profile.service.model.response.file.FileUploadResponse;
import com.valvilio.android.customer.profile.service.model.response.otp.FCMTokenSyncRequest;
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPRequestWrapper;
import com.valvilio.android.customer.profile.service.model.response.otp.ResponseOTPVerifyWrapper;
import com.valvilio.android.customer.profile.service.model.response.profile.AddAddressResponse;
import com.valvilio.android.customer.profile.service.model.response.profile.EmailVerificationResponse;
import com.valvilio.android.customer.profile.service.model.response.profile.SavedAddressResponse;
import com.valvilio.android.customer.profile.service.model.response.profile.relation.ConfigResponse;
import com.valvilio.android.customer.profile.service.model.response.signup.SignupResponse;
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionHowItWorks;
import com.valvilio.android.customer.profile.service.model.response.subscription.UserSubscriptionListResponse;
import com.valvilio.android.customer.profile.service.model.response.subscription.user_detail_subscription.UserSubscriptionDetailResponse;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Interface class which contains endpoint methods.
 */
public interface APIServices {

    @POST(APIEndPoints.API_SIGNUP)
    Observable<Response<SignupResponse>> requestSignup(@Body SignupRequest body);

    /**
     * Password login posts a RequestOTP body, the same request type the OTP calls use, and parses
     * the same ResponseOTPVerifyWrapper that OTP verification and the profile calls return.
     */
    @POST(APIEndPoints.API_USER_LOGIN)
    Observable<Response<ResponseOTPVerifyWrapper>> loginWithPassword(@Body RequestOTP body);

    @POST(APIEndPoints.API_OTP_REQUEST)
    Observable<Response<ResponseOTPRequestWrapper>> requestOTP(@Body RequestOTP body);

    /**
     * Verifies an OTP on the signup path, while verifyOTP below sends the same body type to
     * otp/verify, so picking the wrong method hits a different server route with identical JSON.
     */
    @POST(APIEndPoints.API_SIGNUP_OTP)
    Observable<Response<ResponseOTPVerifyWrapper>> verifyOTPSignup(@Body RequestOTP body);

    @POST(APIEndPoints.API_OTP_VERIFY)
    Observable<Response<ResponseOTPVerifyWrapper>> verifyOTP(@Body RequestOTP body);

    //Config
    @GET(APIEndPoints.API_GET_CONFIG)
    Observable<Response<ConfigResponse>> getRelations();

    /**
     * Retrofit URL-encodes the path value by default, so id "42" gives individual-test/42, while
     * an id that contains a slash is sent as %2F and stays one segment.
     */
    @GET(APIEndPoints.API_INDIVIDUAL_TEST_DETAIL)
    Observable<Response<TestDetailResponse>> getTestDetail(@Path("id") String id);

    /**
     * The int item id is always sent, but a null contentMediaType drops the content_media_type
     * key, because Retrofit leaves out query parameters whose value is null.
     */
    @GET(APIEndPoints.API_HOW_IT_WORKS_SUBSCRIPTIONS)
    Observable<Response<UserSubscriptionHowItWorks>> getSubscriptionHowItWorks(@Query("content_media_type") String contentMediaType, @Query("item_id") int itemId);

    //Tests
    @GET(APIEndPoints.API_GET_COMBINED_TEST_LIST)
    Observable<Response<TestListResponse>> getCombinedTestList(@Query("collection_type") String homeCollection,
                                                               @Query("centre_id") String centreId,
                                                               @Query("city_id") String cityId,
                                                               @Query("offset") int offset,
                                                               @Query("isActive") boolean isActive,
                                                               @Query("page_size") int pageSize,
                                                               @Query("exclude_package") boolean excludePackage);

    //Package List
    @GET(APIEndPoints.API_GET_HEALTH_PACKAGE_LIST)
    Observable<Response<TestListResponse>> getHealthPackageList(@Query("homeCollection") Boolean homeCollection,
                                                                @Query("centre_id") String centreId,
                                                                @Query("city_id") String cityId,
                                                                @Query("offset") int offset,
                                                                @Query("isActive") boolean isActive,
                                                                @Query("page_size") int pageSize);

    /**
     * Both ids are Strings, so either may be null and its key is then left out of the query; the
     * primitive offsets, page sizes and flags of the list calls above are sent on every call.
     */
    @GET(APIEndPoints.API_PREVENTIVE_PACKAGES)
    Observable<Response<PopularTestListResponse>> getPreventiveHealthPackageList(@Query("centre_id") String centreId, @Query("city_id") String cityId);

    /**
     * The value passed as cityId is sent under the key city, not city_id as in the list calls; for
     * example search "lipid", offset 0 and page size 10 with every other argument null give
     * combined-tests/auto-suggest?search=lipid&offset=0&page_size=10.
     */
    @GET(APIEndPoints.API_SEARCH_LIST_NEW)
    Observable<Response<TestListResponse>> getSearchResultNew(@Query("search") String query,
                                                              @Query("collection_type") String collection_type,
                                                              @Query("centre_id") String centreId,
                                                              @Query("city") String cityId,
                                                              @Query("offset") int offset,
                                                              @Query("page_size") int pageSize);
    /**
     * Trending suggestions use the same city and centre_id keys as the search call but send no
     * text and no paging.
     */
    @GET(APIEndPoints.API_TRENDING_AUTO_SUGGEST)
    Observable<Response<TestListResponse>> getTrendingAutoSuggest(@Query("city") String city, @Query("centre_id") String centreId);


    //Package Detail
    @GET(APIEndPoints.API_GET_PACKAGE_DETAIL)
    Observable<Response<TestDetailResponse>> getPackageDetail(@Path("id") String id);

    //Available centres
    @GET(APIEndPoints.API_GET_AVAILABLE_CENTRES)
    Observable<Response<AvailableCentreResponse>> getAvailableCentres(@Query("page_size") int pageSize,
                                                                      @Query("allow_walk_in") String allowWalkIn,
                                                                      @Query("is_active") int isActive,
                                                                      @Query("ordering") String ordering);

    //Service state response
    @GET(APIEndPoints.API_GET_SERVICEABLE_STATE)
    Observable<Response<ServiceableStateResponse>> getLocationServiceableState(@Query("pincode") String pincode);

    /**
     * Unlike getAvailableCentres, which sends is_active as an int, every filter here is a String,
     * so a null filter is dropped from the query instead of being sent.
     */
    @GET(APIEndPoints.API_GET_TEST_CENTER_LIST)
    Observable<Response<TestCenterListResponse>> getTestCenterList(@Query("city_id") String cityId,
                                                                   @Query("allow_walk_in") String allowWalkIn,
                                                                   @Query("is_active") String isActive,
                                                                   @Query("ordering") String ordering,
                                                                   @Query("isBlocked") String isBlocked);

    /**
     * subscriptionOrder is a String query value, so passing null sends the request without that
     * key.
     */
    @GET(APIEndPoints.API_GET_PAYMENT_MODES)
    Observable<Response<PaymentModeResponse>> getPaymentModes(@Query("subscriptionOrder") String subscriptionOrder);

    /**
     * POST adds to the cart whose id fills {id}; updateCartItems below sends the same
     * AddToCartRequest to the same path with PUT, and the verb alone separates the two calls.
     */
    @POST(APIEndPoints.API_CART)
    Observable<Response<MyCartResponse>> addCartItems(@Body AddToCartRequest addToCartRequest, @Path("id") String cartId);

    @POST(APIEndPoints.API_CART_ASSOCIATION)
    Observable<Response<MyCartResponse>> updateCartAssociation(@Body CartAssociation request, @Path("id") String cartId);

    /**
     * Overload of the call above that also sends force as an int query value, so force 1 gives
     * cart/{id}/association?force=1, while the two-argument form sends no force key.
     */
    @POST(APIEndPoints.API_CART_ASSOCIATION)
    Observable<Response<MyCartResponse>> updateCartAssociation(@Body CartAssociation request, @Path("id") String cartId, @Query("force") int force);


    @PUT(APIEndPoints.API_CART)
    Observable<Response<MyCartResponse>> updateCartItems(@Body AddToCartRequest addToCartRequest, @Path("id") String cartId);

    /**
     * Retrofit repeats the key once for each list element, so ["a","b"] gives
     * cart/{id}/items?itemId=a&itemId=b; an empty list sends no itemId, and null elements are
     * skipped.
     */
    @DELETE(APIEndPoints.API_REMOVE_CART_ITEMS)
    Observable<Response<MyCartResponse>> removeCartItems(@Path("id") String cartId,
                                                         @Query("itemId") List<String> packageId);

    /**
     * Same path as removeCartItems, with only the repeated query key changed to subscriptionId,
     * one per id in the list.
     */
    @DELETE(APIEndPoints.API_REMOVE_SUBSCRIPTION_ITEMS)
    Observable<Response<MyCartResponse>> removeCartSubscriptionItems(@Path("id") String cartId,
                                                                     @Query("subscriptionId") List<String> subscriptionIds);

    /**
     * Without a cart id this posts to booking/review/, while the overload below puts the cart id
     * into {cartId}, so the same OrderReviewRequest can be reviewed with or without a cart.
     */
    @POST(APIEndPoints.API_GET_ODER_REVIEW_PAY_LATER)
    Observable<Response<OrderReviewReeponse>> getOrderReview(@Body OrderReviewRequest orderReviewRequest);

    @POST(APIEndPoints.API_GET_ODER_REVIEW)
    Observable<Response<OrderReviewReeponse>> getOrderReview(@Path("cartId") String cartId, @Body OrderReviewRequest orderReviewRequest);

    @POST(APIEndPoints.API_GET_PAYMENT_DETAILS)
    Observable<Response<PaymentResponse>> getPaymentDetails(@Body PaymentRequest paymentRequest);

    @GET(APIEndPoints.API_GET_NOTIFICATIONS_LIST)
    Observable<Response<NotificationListResponse>> getNotificationsList(@Query("offset") int offset);

    /**
     * GET on cart/{id} with optional centre_id and city_id; clearCartItems below uses DELETE on
     * the same path with no body, so one path serves read, add, update and clear, chosen by the
     * verb.
     */
    @GET(APIEndPoints.API_CART)
    Observable<Response<MyCartResponse>> getCartItemsById(@Path("id") String cartId, @Query("centre_id") String centre_id, @Query("city_id") String city_id);
    @DELETE(APIEndPoints.API_CART)
    Observable<Response<MyCartResponse>> clearCartItems(@Path("id") String cartId);

    /**
     * Takes no arguments and reads a fixed path, unlike getCartItemsById, which needs the cart id
     * in the URL.
     */
    @GET(APIEndPoints.API_CART_ANONYMOUS)
    Observable<Response<MyCartResponse>> getAnonymousCart();

    @GET(APIEndPoints.API_GET_CART_ITEMS)
    Observable<Response<MyCartResponse>> getCartItems();

    /**
     * createOrder and buySubscription post the same OrderRequest to order/ and differ only in the
     * response type the reply body is converted into.
     */
    @POST(APIEndPoints.API_ORDER)
    Observable<Response<OrderDetailResponse>> createOrder(@Body OrderRequest orderRequest);

    @POST(APIEndPoints.API_ORDER)
    Observable<Response<OrderSubscriptionDetailResponse>> buySubscription(@Body OrderRequest orderRequest);

    /**
     * Sends the OrderRequest with PUT to order/{id}, the same path that getOrderDetails reads with
     * GET.
     */
    @PUT(APIEndPoints.API_GET_ORDER_DETAIL)
    Observable<Response<OrderDetailResponse>> updateOrder(@Path("id") String orderId, @Body OrderRequest orderRequest);

    /**
     * Offset 10 and page size 5 give order/?offset=10&page_size=5, plus orderType when it is
     * non-null, while requestOrderList below sends no page_size.
     */
    @GET(APIEndPoints.API_ORDER)
    Observable<Response<OrderListResponse>> requestOrderListWithPageSize(@Query("offset")
                                                                                 int offset,
                                                                         @Query("page_size")
                                                                                 int pageSize,
                                                                         @Query("orderType") String orderType);
    @GET(APIEndPoints.API_ORDER)
    Observable<Response<OrderListResponse>> requestOrderList(@Query("offset")
                                                                     int offset, @Query("orderType") String orderType);

    @GET(APIEndPoints.API_USER_SUBSCRIPTIONS)
    Observable<Response<UserSubscriptionListResponse>> getUserSubscriptions();

    @GET(APIEndPoints.API_USER_SUBSCRIPTION_DETAIL)
    Observable<Response<UserSubscriptionDetailResponse>> getUserSubscriptionDetail(@Path("id") String id);

    @POST(APIEndPoints.API_RESCHEDULE_ORDER)
    Observable<Response<OrderListResponse>> requestRescheduleOrder(@Body RescheduleOrderRequest request, @Path("orderId") String orderId);

    @GET(APIEndPoints.API_GET_ORDER_DETAIL)
    Observable<Response<OrderDetailResponse>> getOrderDetails(@Path("id") String id);

    /**
     * Posts the cancellation body to order/{id}/cancel and parses the reply as a single order
     * detail.
     */
    @POST(APIEndPoints.API_CANCEL_ORDER)
    Observable<Response<OrderDetailResponse>> cancelOrder(@Body OrderCancellationRequest orderCancellationReuqest,
                                                          @Path("id") String id);

    /**
     * Sends a Distance body with PUT to order/{id}/reached_centre and parses the reply as an order
     * list.
     */
    @PUT(APIEndPoints.API_UPDATE_REACHED_CENTRE_ORDER_STATUS)
    Observable<Response<OrderListResponse>> updateReachedOrderStatus(@Body Distance distance, @Path("id") String id);

    /**
     * The order id travels as the order_id query value, not in the path.
     */
    @GET(APIEndPoints.API_GET_ORDER_TOKEN)
    Observable<Response<OrderTokenResponse>> getOrderToken(@Query("order_id") String orderId);

    /**
     * POST to address/, the same path getSavedAddressList reads with GET, with the HomeAddress
     * serialized as the whole body.
     */
    @POST(APIEndPoints.API_POST_ADDRESS)
    Observable<Response<AddAddressResponse>> addAddress(@Body HomeAddress saveAddressRequest);

    @GET(APIEndPoints.API_GET_SAVED_ADDRESS_LIST)
    Observable<Response<SavedAddressResponse>> getSavedAddressList();

    /**
     * DELETE with only the address id in the path and no body, with the reply parsed as the shared
     * AbstractResponse.
     */
    @DELETE(APIEndPoints.API_DELETE_SAVED_ADDRESS)
    Observable<Response<AbstractResponse>> deleteSavedAddress(@Path("id") String id);

    @POST(APIEndPoints.API_VERIFY_PAYMENT_DETAILS)
    Observable<Response<PaymentVerificationResponse>> verifyPaymentDetails(@Body PaymentVerificationRequest paymentRequest);


    @Multipart
    @POST(APIEndPoints.API_UPLOAD_FILE)
    Observable<Response<FileUploadResponse>> uploadFiles(@Part ArrayList<MultipartBody.Part> files);

    @POST(APIEndPoints.API_LOGOUT)
    Observable<Response<AbstractResponse>> logout();

    @POST(APIEndPoints.API_FORGOT_PASSWORD)
    Observable<Response<ResponseForgotPassword>> forgotPassword(@Body RequestForgotPassword body);

    /**
     * Posts the FCMTokenSyncRequest to devices/ and parses the reply as the shared
     * AbstractResponse.
     */
    @POST(APIEndPoints.API_SYNC_FCM_TOKEN)
    Observable<Response<AbstractResponse>> syncFCMToken(@Body FCMTokenSyncRequest body);

    /**
     * Centre slots are looked up by cecId and home-collection slots below by pincode, and both
     * parse into the same SlotsWrapper.
     */
    @GET(APIEndPoints.API_GET_TIME_SLOTS_CEC)
    Observable<Response<SlotsWrapper>> getTimeSlotsForCEC(@Query("cecId") String cecId);

    @GET(APIEndPoints.API_GET_TIME_SLOTS_HOME)
    Observable<Response<SlotsWrapper>> getTimeSlotsForHome(@Query("pincode") String pincode);

    /**
     * submitFeedback and submitPhleboFeedback post to the same path and differ only in which
     * request type is serialized as the body.
     */
    @POST(APIEndPoints.API_SUBMIT_FEEDBACK)
    Observable<Response<OrderFeedbackResponse>> submitFeedback(@Body FeedbackRequest feedbackRequest);

    @POST(APIEndPoints.API_SUBMIT_FEEDBACK)
    Observable<Response<OrderFeedbackResponse>> submitPhleboFeedback(@Body PhleboFeedbackRequest phleboFeedbackRequest);

    /**
     * Same path as getPatientFeedbackOptions below, but this call filters by orderType and that
     * one by patientFeedbacks.
     */
    @GET(APIEndPoints.API_GET_FEEDBACK_OPTIONS)
    Observable<Response<FeedbackTagsResponse>> getFeedbackOptions(@Query("orderType") String orderType);

    @GET(APIEndPoints.API_GET_FAMILY_MEMBER)
    Observable<Response<ResponseFamilyList>> getFamilyList(@Path("id") String patientId);

    /**
     * Adding posts to patient/{id}/family/, the same path getFamilyList reads, with the patient id
     * filling {id}.
     */
    @POST(APIEndPoints.API_ADD_FAMILY_MEMBER)
    Observable<Response<ResponseAddFamily>> addFamilyMember(@Body FamilyMember familyMember,
                                                            @Path("id") String patientId);

    /**
     * Needs two path values, patientId for {id} and memberId for {memberId}; deleteFamilyMember
     * below uses the same pair with DELETE.
     */
    @PUT(APIEndPoints.API_UPDATE_FAMILY_MEMBER)
    Observable<Response<ResponseAddFamily>> updateFamilyMember(@Body FamilyMember familyMember,
                                                               @Path("id") String patientId,
                                                               @Path("memberId") String memberId);

    @DELETE(APIEndPoints.API_DELETE_FAMILY_MEMBER)
    Observable<Response<AbstractResponse>> deleteFamilyMember(@Path("id") String patientId,
                                                              @Path("memberId") String memberId);

    /**
     * Reads feedback for the order id in {id} as the same OrderFeedbackResponse that the submit
     * calls return.
     */
    @GET(APIEndPoints.API_GET_ORDER_FEEDBACK)
    Observable<Response<OrderFeedbackResponse>> getOrderFeedback(@Path("id") String id);

    @GET(APIEndPoints.API_GET_FEEDBACK_OPTIONS)
    Observable<Response<FeedbackTagsResponse>> getPatientFeedbackOptions(@Query("patientFeedbacks") String patientFeedbacks);

    @GET(APIEndPoints.API_LIST_AVAILABLE_SUBSCRIPTIONS)
    Observable<Response<AvailableSubscriptionResponse>> getAvailableSubscriptions();

    /**
     * Uses the same offset and orderType keys as requestOrderList, but on the order/carousel/
     * path.
     */
    @GET(APIEndPoints.API_HOME_CARD_ORDERS)
    Observable<Response<OrderListResponse>> getHomeCardOrders(@Query("offset") int offset, @Query("orderType") String orderType);


    /**
     * GET and PUT on patient/{id} both parse ResponseOTPVerifyWrapper, the same type that login
     * and OTP verification return.
     */
    @GET(APIEndPoints.API_GET_UPDATE_PROFILE)
    Observable<Response<ResponseOTPVerifyWrapper>> getProfile(@Path("id") String patientId);

    @PUT(APIEndPoints.API_GET_UPDATE_PROFILE)
    Observable<Response<ResponseOTPVerifyWrapper>> updateProfile(@Path("id") String patientId, @Body RequestProfileUpdate request);


    /**
     * Posts a VerifyPatientEmailRequest to patient/email-verify, with no patient id in the path.
     */
    @POST(APIEndPoints.API_VERIFY_EMAIL)
    Observable<Response<EmailVerificationResponse>> getPatientEmailVerified(@Body VerifyPatientEmailRequest request);


    /**
     * Reads one subscription by id under subscriptions/{id}, a different path from
     * getUserSubscriptionDetail, which reads subscriptions/orders/{id}.
     */
    @GET(APIEndPoints.API_AVAILABLE_SUBSCRIPTION_DETAIL)
    Observable<Response<AvailableSubscriptionDetailResponse>> getAvailableSubscriptionDetail(@Path("id") String id);



}
