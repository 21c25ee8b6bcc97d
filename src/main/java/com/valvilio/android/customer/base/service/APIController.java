/*
 * Centralizes the app's REST calls. It builds a Retrofit client over OkHttp with fixed timeouts
 * and header-adding interceptors, and exposes one method per call that passes the service
 * Observable to retrofitObservableRequest. That helper checks connectivity, runs the request on
 * the IO scheduler and delivers results on the main thread. handleObservableResponse then turns
 * the HTTP status into onSuccess or onError on the BaseRepository the caller supplied, together
 * with a string tag naming the call. The static context, reset on every getInstance call, is
 * shared by both helpers for connectivity checks and error strings, and each public method returns
 * the Disposable so the caller can cancel the subscription.
 */
package com.valvilio.android.customer.base.service;

import android.content.Context;

import com.valvilio.android.customer.R;
import com.valvilio.android.customer.base.service.repository.BaseRepository;
import com.valvilio.android.customer.constants.APIRequestFragments;
import com.valvilio.android.customer.constants.APIResponseStatus;
import com.valvilio.android.customer.constants.Global;
import com.valvilio.android.customer.constants.LocalBroadcastAction;
import com.valvilio.android.customer.lab.service.repository.TestListRepository;
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress;
import com.valvilio.android.customer.location.service.repository.CECRepository;
import com.valvilio.android.customer.location.service.repository.LocationRepository;
import com.valvilio.android.customer.order.service.model.request.Distance;
import com.valvilio.android.customer.order.service.model.request.FeedbackRequest;
import com.valvilio.android.customer.order.service.model.request.OrderCancellationRequest;
import com.valvilio.android.customer.order.service.model.request.OrderRequest;
import com.valvilio.android.customer.order.service.model.request.PhleboFeedbackRequest;
import com.valvilio.android.customer.order.service.model.request.cart.AddToCartRequest;
import com.valvilio.android.customer.order.service.model.request.order_review.OrderReviewRequest;
import com.valvilio.android.customer.order.service.model.request.payment.PaymentRequest;
import com.valvilio.android.customer.order.service.model.request.payment.PaymentVerificationRequest;
import com.valvilio.android.customer.order.service.model.response.RescheduleOrderRequest;
import com.valvilio.android.customer.order.service.model.response.cart.CartAssociation;
import com.valvilio.android.customer.order.service.repository.EditOrderRepository;
import com.valvilio.android.customer.order.service.repository.PaymentRepository;
import com.valvilio.android.customer.order.service.repository.TestOrderRepository;
import com.valvilio.android.customer.profile.service.enitites.FamilyMember;
import com.valvilio.android.customer.profile.service.model.request.RequestForgotPassword;
import com.valvilio.android.customer.profile.service.model.request.RequestOTP;
import com.valvilio.android.customer.profile.service.model.request.RequestProfileUpdate;
import com.valvilio.android.customer.profile.service.model.request.SignupRequest;
import com.valvilio.android.customer.profile.service.model.response.otp.FCMTokenSyncRequest;
import com.valvilio.android.customer.profile.service.repository.FamilyRepository;
import com.valvilio.android.customer.profile.service.repository.LoginSignUpRepository;
import com.valvilio.android.customer.profile.service.repository.ProfileRepository;
import com.valvilio.android.customer.search.service.repository.SearchListRepository;
import com.valvilio.android.customer.utils.FileUtils;
import com.valvilio.android.customer.utils.Prefs;
import com.valvilio.android.customer.utils.TextUtils;
import com.valvilio.android.customer.utils.Utils;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Constants such as ERROR_INTERNET_CONNECTION used below are inherited from the implemented
 * interfaces rather than declared in this class.
 */
public class APIController implements LocalBroadcastAction, Global, APIRequestFragments, APIResponseStatus, APIEndPoints {
    /**
     * Cached only by getInstance(Context); getInstance(Context, String) clears it and never stores
     * its own result, so the next one-argument call builds a fresh default client.
     */
    private static APIController apiController;
    private APIServices apiServices;
    /**
     * Static and overwritten on every getInstance call, so all existing instances use whichever
     * context was passed last for connectivity checks, toasts and string lookups.
     */
    private static Context context;
    /**
     * Kept as a field because handleObservableResponse borrows its converter chain to parse error
     * bodies of 400 responses.
     */
    private Retrofit retrofit;

    private APIController() {
        prepareRequest();
    }

    private APIController(String baseServiceUrl) {
        prepareRequest(baseServiceUrl);
    }

    /**
     * Lazily builds the shared default client on first use; later calls only replace the static
     * context and return the same instance.
     */
    public static APIController getInstance(Context context) {
        APIController.context = context;
        if (apiController == null)
            apiController = new APIController();
        return apiController;
    }

    /**
     * Always returns a new instance for the given service path and also drops the cached default
     * one, so callers holding the result keep their own client.
     */
    public static APIController getInstance(Context context, String baseServiceUrl) {
        APIController.context = context;
        apiController = null;
        // The base host comes from the app.base_url system property, falling back to the built-in
        // default; Retrofit rejects a base URL whose path does not end in "/", so baseServiceUrl
        // must end with one or the constructor throws IllegalArgumentException.
        String userServiceUrl = System.getProperty("app.base_url", "https://api.labservice.example") + baseServiceUrl;
        return new APIController(userServiceUrl);
    }

    private void prepareRequest() {
        OkHttpClient.Builder user_builder = new OkHttpClient.Builder();
        //Logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Connect, write and read are each capped at 30 seconds; a timeout reaches the repository
        // as a throwable through handelError, not as an HTTP code.
        user_builder.connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS);
        // Runs for every call made through this client and adds only the fixed identification
        // headers, so requests from the default instance never carry an Authorization header.
        user_builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder();
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.addHeader("device-type", "android");
            requestBuilder.addHeader("X-UA-Source", "hh_android_customer");
            requestBuilder.addHeader("X-UA-Version", "1.1.8");
            // Rebuilding with the original method and body means only the headers change.
            requestBuilder.method(request.method(), request.body());
            Request newRequest = requestBuilder.build();
            return chain.proceed(newRequest);
        });
        // Only the Gson converter is registered here, so every request and response body on the
        // default client is treated as JSON.
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("app.base_url", "https://api.labservice.example") + "/user-service/api/v1/user/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(user_builder.build()).build();

        apiServices = retrofit.create(APIServices.class);
    }

    private void prepareRequest(String baseServiceUrl) {
        OkHttpClient.Builder user_builder = new OkHttpClient.Builder();
        //Logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // With level NONE the logging interceptor added below passes requests through without
        // printing anything.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);
        user_builder.connectTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS);
        user_builder.addInterceptor(logging);

        user_builder.addInterceptor(chain -> {
            Request request = chain.request();
            Request.Builder requestBuilder = request.newBuilder();
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.addHeader("device-type", "android");
            requestBuilder.addHeader("X-UA-Source", "hh_android_customer");
            requestBuilder.addHeader("X-UA-Version", "1.1.8");
            // The token is read from preferences when each request is sent, not when the client is
            // built, so a login or logout takes effect without recreating the client; an empty or
            // missing token means no Authorization header at all.
            if (TextUtils.isNotEmpty(Prefs.getPrefsString("prefs_auth_token"))) {
                requestBuilder.addHeader("Authorization", Prefs.getPrefsString("prefs_auth_token"));
            }
            requestBuilder.method(request.method(), request.body());
            Request newRequest = requestBuilder.build();
            return chain.proceed(newRequest);
        });
        // Scalars is registered before Gson and Retrofit picks the first converter that accepts a
        // type, so String and primitive bodies go through Scalars as plain text while every other
        // type falls through to Gson.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseServiceUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(user_builder.build()).build();
        apiServices = retrofit.create(APIServices.class);
    }

    /**
     * Shared by every public call: takes the lazily executing Retrofit Observable, the tag to
     * report back, and the repository that receives exactly one success or error callback for the
     * call.
     */
    private <T> Disposable retrofitObservableRequest(Observable<Response<T>> request, String endpoint, BaseRepository repository) {
        // When offline, the request observable is never subscribed, so no network call is made.
        // The repository gets onError with code ERROR_INTERNET_CONNECTION and a toast is shown, both on the main
        // thread. The returned Disposable belongs to this error pipeline, not to the request.
        if (!Utils.isInternetConnected(context)) {
            // Report the missing connection through the usual error path
            return Observable.error(new Throwable())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(o -> {}, throwable -> {
                        repository.onError(endpoint, ERROR_INTERNET_CONNECTION, context.getString(R.string.error_internet));
                        Utils.showErrorToast(context, context.getString(R.string.error_internet));
                    });
        }
        // subscribeOn(io) keeps the network work off the UI thread and observeOn(mainThread) makes
        // every repository callback run on the main thread, so repositories may touch views
        // directly.
        return request
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                        // Any HTTP response, including 4xx and 5xx, arrives here because the
                        // Observable emits Response objects rather than failing on error codes.
                        handleObservableResponse(endpoint, repository, response);
                }, throwable -> {
                    // Only transport-level failures such as timeouts, refused connections or a
                    // body that cannot be converted reach this branch, and the repository decides
                    // how to present them.
                    repository.handelError(endpoint, throwable);
                });
    }

    /**
     * Turns a completed HTTP response into one repository callback: 2xx passes the parsed body to
     * onSuccess, 401 reports a fixed session-expired message, 400 tries to read the server's own
     * error code and message, and any other status or any failure while parsing a 400 gives the
     * general error string.
     */
    private <T> void handleObservableResponse(String endpoint, BaseRepository repository, Response<T> response) {
        if (response.isSuccessful()) {
            // The body may be null for an empty 2xx response, and it is passed on unchanged.
            repository.onSuccess(endpoint, response.body());
        } else {
            try {
                if (response.code() == 401) {
                    // This message is a literal English string rather than a resource, unlike the
                    // other error texts.
                    repository.onError(endpoint, response.code(), "Your session has expired!");
                    return;
                } else if (response.code() == 400) {
                    // Uses the same converter chain as the client; AbstractResponse is not a
                    // scalar type, so on either kind of instance it is parsed by Gson.
                    Converter<ResponseBody, AbstractResponse> errorConverter = retrofit.responseBodyConverter(AbstractResponse.class, AbstractResponse.class.getAnnotations());
                    if (response.errorBody() != null) {
                        AbstractResponse error = (AbstractResponse) errorConverter.convert(response.errorBody());
                        if (error != null) {
                            int errorCode = -1;
                            // Example: an error body whose errorCode.code is 1012 yields
                            // onError(tag, 1012, message); if errorCode or its code is missing,
                            // errorCode stays -1 and the body's statusCode is reported instead.
                            if (error.getErrorCode() != null && error.getErrorCode().getCode() != null)
                                errorCode = error.getErrorCode().getCode();
                            repository.onError(endpoint, (errorCode == -1) ? error.getStatusCode() : errorCode, error.getMessage());
                            return;
                        }
                    }
                } else {
                    // Covers every other non-2xx status, such as 403, 404 or 500, reporting the
                    // raw HTTP code with the general error text.
                    repository.onError(endpoint, response.code(), context.getString(R.string.error_general));
                    return;
                }
            } catch (Exception e) {
                // A malformed 400 body is only logged here, and control falls through to the
                // general error below so the repository still gets a callback.
                e.printStackTrace();
            }
            // Reached only for a 400 whose error body is absent, converts to null, or fails to
            // parse, so the repository always gets exactly one onError.
            repository.onError(endpoint, response.code(), context.getString(R.string.error_general));
        }
    }

    // Authentication
    public Disposable requestOTP(RequestOTP requestOTPPhoneModel, LoginSignUpRepository repository) {
        // The string argument is only a tag handed back in onSuccess or onError so the repository
        // can tell which call finished; this class does not use it to build the URL.
        return retrofitObservableRequest(apiServices.requestOTP(requestOTPPhoneModel), "otp/request", repository);
    }

    public Disposable requestSignup(SignupRequest signupRequest, LoginSignUpRepository repository) {
        return retrofitObservableRequest(apiServices.requestSignup(signupRequest), "patient/signup", repository);
    }

    public Disposable verifyOTP(RequestOTP requestOTPPhoneModel, LoginSignUpRepository repository) {
        return retrofitObservableRequest(apiServices.verifyOTP(requestOTPPhoneModel), "otp/verify", repository);
    }

    public Disposable loginWithPassword(RequestOTP requestOTPPhoneModel, LoginSignUpRepository repository) {
        return retrofitObservableRequest(apiServices.loginWithPassword(requestOTPPhoneModel), "patient/login", repository);
    }

    public Disposable verifyOTPSignup(RequestOTP requestOTPPhoneModel, LoginSignUpRepository repository) {
        return retrofitObservableRequest(apiServices.verifyOTPSignup(requestOTPPhoneModel), "patient/signup/otp/verify", repository);
    }

    public Disposable forgotPassword(RequestForgotPassword requestForgotPassword, LoginSignUpRepository repository) {
        return retrofitObservableRequest(apiServices.forgotPassword(requestForgotPassword), "forgot-password", repository);
    }

    public Disposable logout(BaseRepository repository) {
        // Sends no body; on a client built with a service path the stored token still goes out in
        // the Authorization header, so the server can identify the session.
        return retrofitObservableRequest(apiServices.logout(), "logout", repository);
    }

    // Profile
    public Disposable getProfile(String userId, ProfileRepository repository) {
        // The tag keeps the literal {id} placeholder, and getProfile and updateProfile report the
        // same tag, so the repository cannot tell them apart by tag alone.
        return retrofitObservableRequest(apiServices.getProfile(userId), "patient/{id}", repository);
    }

    public Disposable updateProfile(String userId, RequestProfileUpdate requestProfileUpdate, ProfileRepository repository) {
        return retrofitObservableRequest(apiServices.updateProfile(userId, requestProfileUpdate), "patient/{id}", repository);
    }

    public Disposable addFamilyMember(FamilyMember familyMember, String patientId, FamilyRepository repository) {
        // The service takes the member first and the patient id second, the reverse of most calls
        // here.
        return retrofitObservableRequest(apiServices.addFamilyMember(familyMember, patientId), "patient/{id}/family/", repository);
    }

    public Disposable fetchConfig(BaseRepository repository) {
        // Despite the method name, the call made is getRelations, reported under the
        // configurations tag.
        return retrofitObservableRequest(apiServices.getRelations(), "configurations/userapp/android", repository);
    }

    public Disposable updateFamilyMember(FamilyMember familyMember, String patientId, FamilyRepository repository) {
        // The member id is read from familyMember.getId(), so the member passed in must already
        // carry the id of an existing record.
        return retrofitObservableRequest(apiServices.updateFamilyMember(familyMember, patientId, familyMember.getId()), "patient/{id}/family/{memberId}", repository);
    }

    public Disposable getFamilyList(String userId, FamilyRepository repository) {
        return retrofitObservableRequest(apiServices.getFamilyList(userId), "patient/{id}/family/", repository);
    }

    public Disposable deleteMember(String userId, String familyId, FamilyRepository repository) {
        return retrofitObservableRequest(apiServices.deleteFamilyMember(userId, familyId), "patient/{id}/family/{memberId}", repository);
    }

    // Search Landing
    public Disposable getCombinedTestList(Boolean isHomeCollection, String keyword, String cityId, int page, TestListRepository repository) {
        // isHomeCollection is unboxed here, so a null Boolean throws NullPointerException; true
        // sends "home_collection", false sends "centre", with a fixed page size of 20.
        String selectedOption = isHomeCollection ? "home_collection" : "centre";
        return retrofitObservableRequest(apiServices.getCombinedTestList(selectedOption, keyword, cityId, page, true, 20, true), "combined-tests/", repository);
    }

    /**
     * Same request as the TestListRepository overload; only the repository that receives the
     * result differs.
     */
    public Disposable getCombinedTestList(Boolean isHomeCollection, String keyword, String cityId, int page, EditOrderRepository repository) {
        String selectedOption = isHomeCollection ? "home_collection" : "centre";
        return retrofitObservableRequest(apiServices.getCombinedTestList(selectedOption, keyword, cityId, page, true, 20, true), "combined-tests/", repository);
    }

    public Disposable getHealthPackageList(Boolean isHomeCollection, String keyword, String cityId, int page, TestListRepository repository) {
        // Unlike getCombinedTestList, the Boolean is passed straight through without unboxing, and
        // the page size is fixed at 20.
        return retrofitObservableRequest(apiServices.getHealthPackageList(isHomeCollection, keyword, cityId, page, true, 20), "health-package/", repository);
    }

    public Disposable getHealthPackageList(Boolean isHomeCollection, String keyword, String cityId, int page, EditOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getHealthPackageList(isHomeCollection, keyword, cityId, page, true, 20), "health-package/", repository);
    }

    public Disposable getPreventivePackages(String cityId, String keyword, TestListRepository repository) {
        return retrofitObservableRequest(apiServices.getPreventiveHealthPackageList(cityId, keyword), "combined-tests/preventive", repository);
    }

    public Disposable getTrendingAutoSuggest(String cityId, String centreId, SearchListRepository repository) {
        return retrofitObservableRequest(apiServices.getTrendingAutoSuggest(cityId, centreId), "combined-tests/trending", repository);
    }

    public Disposable getTrendingAutoSuggest(String cityId, String centreId, EditOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getTrendingAutoSuggest(cityId, centreId), "combined-tests/trending", repository);
    }

    public Disposable getSearchResultListNew(String collectionType, String centreId, String cityId, Integer page, String query, SearchListRepository repository) {
        // The query is the first argument to the service even though it is the last here, and
        // results come 15 per page.
        return retrofitObservableRequest(apiServices.getSearchResultNew(query, collectionType, centreId, cityId, page, 15), "combined-tests/auto-suggest", repository);
    }

    public Disposable getSearchResultListNew(String collectionType, String centreId, String cityId, Integer page, String query, EditOrderRepository repository) {
        // Same request as the SearchListRepository overload, delivered to the edit-order
        // repository instead.
        return retrofitObservableRequest(apiServices.getSearchResultNew(query, collectionType, centreId, cityId, page, 15), "combined-tests/auto-suggest", repository);
    }

    // Order
    public Disposable getOrderDetails(String orderId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getOrderDetails(orderId), "order/{id}", repository);
    }

    public Disposable getPackageDetail(String packageId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getPackageDetail(packageId), "health-package/{id}", repository);
    }

    public Disposable getIndividualTestDetail(String testId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getTestDetail(testId), "individual-test/{id}", repository);
    }

    public Disposable updateReachedCentreOrderStatus(String orderId, Distance distance, TestOrderRepository repository) {
        // The service takes the distance body before the order id.
        return retrofitObservableRequest(apiServices.updateReachedOrderStatus(distance, orderId), "order/{id}/reached_centre", repository);
    }

    // Cart
    public Disposable getCartItems(TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getCartItems(), "cart/", repository);
    }

    public Disposable getAnonymousCartId(TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getAnonymousCart(), "cart/anonymous", repository);
    }

    public Disposable getAnonymousCartItems(String cartId, String token, String cityId, TestOrderRepository repository) {
        // This tag is an uppercase label rather than a path, so repositories must match it exactly
        // as written.
        return retrofitObservableRequest(apiServices.getCartItemsById(cartId, token, cityId), "GET_CART_BY_ID", repository);
    }

    public Disposable updateCartAssociation(CartAssociation cartAssociation, String cartId, Boolean isForceAssociation, TestOrderRepository repository) {
        // A null or false isForceAssociation uses the two-argument service call; only true adds
        // the extra argument 1.
        return retrofitObservableRequest((isForceAssociation != null && isForceAssociation) ?
                apiServices.updateCartAssociation(cartAssociation, cartId, 1) :
                apiServices.updateCartAssociation(cartAssociation, cartId), "cart/{id}/association", repository);
    }

    public Disposable addSubscriptionCartItems(AddToCartRequest addToCartRequest, String cartId, TestOrderRepository repository) {
        // Uses updateCartItems on the service, unlike addCartItems below, and reports its own
        // subscription tag.
        return retrofitObservableRequest(apiServices.updateCartItems(addToCartRequest, cartId), "ADD_SUBSCRIPTION_TO_CART", repository);
    }

    public Disposable addCartItems(AddToCartRequest addToCartRequest, String cartId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.addCartItems(addToCartRequest, cartId), "ADD_ITEM_TO_CART", repository);
    }

    public Disposable clearCartItems(String cartId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.clearCartItems(cartId), "DELETE_CART_ITEM", repository);
    }

    public Disposable removeCartItems(String cartId, List<String> itemId, TestOrderRepository repository) {
        // itemId is a list, so several cart items can be removed in one request.
        return retrofitObservableRequest(apiServices.removeCartItems(cartId, itemId), "cart/{id}/items", repository);
    }

    public Disposable removeCartSubscriptionItems(String cartId, List<String> itemId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.removeCartSubscriptionItems(cartId, itemId), "REMOVE_SUBSCRIPTION_FROM_CART", repository);
    }

    // Order
    public Disposable getOrderFeedback(String orderId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getOrderFeedback(orderId), "patient-order-feedback/order/{id}", repository);
    }

    public Disposable requestOrderList(String status, int page, TestOrderRepository repository) {
        // The service expects page before status, the reverse of this method's parameter order.
        return retrofitObservableRequest(apiServices.requestOrderList(page, status), "listApiOrder", repository);
    }

    public Disposable getHomeCardOrders(String status, int page, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getHomeCardOrders(page, status), "order/carousel/", repository);
    }

    public Disposable requestOrderListWithPageSize(String status, int page, int pageSize, TestOrderRepository repository) {
        // Reports the same tag as requestOrderList, so a repository handling both sees one tag for
        // both page-size variants.
        return retrofitObservableRequest(apiServices.requestOrderListWithPageSize(pageSize, page, status), "listApiOrder", repository);
    }

    public Disposable placeOrder(OrderRequest request, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.createOrder(request), "order/", repository);
    }

    public Disposable buySubscription(OrderRequest request, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.buySubscription(request), "buy_subscription_api", repository);
    }

    public Disposable updateOrder(String orderId, OrderRequest request, TestOrderRepository repository) {
        // Shares the "order/" tag with placeOrder, so the repository sees the same tag for
        // creating and updating an order.
        return retrofitObservableRequest(apiServices.updateOrder(orderId, request), "order/", repository);
    }

    public Disposable cancelOrder(OrderCancellationRequest cancellationRequest, String orderId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.cancelOrder(cancellationRequest, orderId), "order/{id}/cancel", repository);
    }

    // Order Token
    public Disposable getOrderToken(String cartId, TestOrderRepository repository) {
        return retrofitObservableRequest(apiServices.getOrderToken(cartId), "order/token", repository);
    }

    // CEC
    public Disposable getTestCenterList(CECRepository cecRepository, String cityId) {
        // The three string flags and the "priority,name" sort order are fixed; only the city
        // varies.
        return retrofitObservableRequest(apiServices.getTestCenterList(cityId, "true", "true", "priority,name", "false"), "cec/", cecRepository);
    }

    public Disposable getAvailableCentres(BaseRepository baseRepository) {
        // Always asks for the first page of up to 100 entries sorted by priority then name.
        return retrofitObservableRequest(apiServices.getAvailableCentres(100, "true", 1, "priority,name"), "cities/list", baseRepository);
    }

    // Location
    public Disposable getSavedAddressList(LocationRepository locationRepository) {
        return retrofitObservableRequest(apiServices.getSavedAddressList(), "address/", locationRepository);
    }

    public Disposable addAddress(HomeAddress homeAddress, TestOrderRepository testOrderRepository) {
        // Reports the same "address/" tag as getSavedAddressList, but the result goes to the order
        // repository.
        return retrofitObservableRequest(apiServices.addAddress(homeAddress), "address/", testOrderRepository);
    }

    public Disposable getLocationServiceableState(String location, LocationRepository locationRepository) {
        return retrofitObservableRequest(apiServices.getLocationServiceableState(location), "check-availability", locationRepository);
    }

    // Time Slot
    public Disposable getTimeSlotForHome(String pincode, TestOrderRepository testOrderRepository) {
        // Home and centre slot lookups report the same tag, so the receiving repository cannot
        // tell them apart by tag alone.
        return retrofitObservableRequest(apiServices.getTimeSlotsForHome(pincode), "slot/phlebotomist", testOrderRepository);
    }

    public Disposable getTimeSlotForCEC(String cecId, TestOrderRepository testOrderRepository) {
        return retrofitObservableRequest(apiServices.getTimeSlotsForCEC(cecId), "slot/phlebotomist", testOrderRepository);
    }

    // Payment
    public Disposable getPaymentModes(String cityId, PaymentRepository paymentRepository) {
        return retrofitObservableRequest(apiServices.getPaymentModes(cityId), "payment-mode/", paymentRepository);
    }

    public Disposable getPaymentDetails(PaymentRequest paymentRequest, PaymentRepository paymentRepository) {
        return retrofitObservableRequest(apiServices.getPaymentDetails(paymentRequest), "payment/initiate", paymentRepository);
    }

    public Disposable verifyPaymentDetails(PaymentVerificationRequest paymentRequest, PaymentRepository paymentRepository) {
        return retrofitObservableRequest(apiServices.verifyPaymentDetails(paymentRequest), "payment/verify", paymentRepository);
    }

    // Feedback, Rating And Review
    public Disposable getFeedbackOptions(String feedbackType, TestListRepository testListRepository) {
        return retrofitObservableRequest(apiServices.getFeedbackOptions(feedbackType), "patient-order-feedback/tags/", testListRepository);
    }

    public Disposable getPatientFeedbackOptions(TestListRepository testListRepository) {
        // Sends the fixed string "true" to the service.
        return retrofitObservableRequest(apiServices.getPatientFeedbackOptions("true"), "patient-order-feedback/tags/", testListRepository);
    }

    public Disposable submitFeedback(FeedbackRequest feedbackRequest, TestListRepository testListRepository) {
        return retrofitObservableRequest(apiServices.submitFeedback(feedbackRequest), "patient-order-feedback/", testListRepository);
    }

    public Disposable submitPhelboFeedback(PhleboFeedbackRequest phleboFeedbackRequest, TestListRepository testListRepository) {
        // Shares the submit tag with submitFeedback.
        return retrofitObservableRequest(apiServices.submitPhleboFeedback(phleboFeedbackRequest), "patient-order-feedback/", testListRepository);
    }

    public Disposable getOrderReview(String cartId, OrderReviewRequest orderReviewRequest, TestOrderRepository testOrderRepository) {
        // The cart-specific overload reports a tag containing the literal {cartId} placeholder,
        // distinct from the overload below.
        return retrofitObservableRequest(apiServices.getOrderReview(cartId, orderReviewRequest), "booking/review/{cartId}", testOrderRepository);
    }

    public Disposable getOrderReview(OrderReviewRequest orderReviewRequest, TestOrderRepository testOrderRepository) {
        return retrofitObservableRequest(apiServices.getOrderReview(orderReviewRequest), "booking/review/", testOrderRepository);
    }

    // File
    public Disposable uploadFiles(String type, List<String> filePaths, BaseRepository baseRepository) {
        // File parts are prepared on the caller's thread before the connectivity check, so this
        // work runs even when the upload is then skipped as offline.
        ArrayList<MultipartBody.Part> filePartList = FileUtils.prepareFileParts(type, filePaths);
        return retrofitObservableRequest(apiServices.uploadFiles(filePartList), "file-upload/", baseRepository);
    }

    // Subscribe to Notification
    public Disposable syncFCMToken(FCMTokenSyncRequest fcmTokenSyncRequest, BaseRepository baseRepository) {
        // Sends the device's messaging token so the server can target notifications to it.
        return retrofitObservableRequest(apiServices.syncFCMToken(fcmTokenSyncRequest), "devices/", baseRepository);
    }

    public Disposable getNotificationsList(int page, ProfileRepository profileRepository) {
        return retrofitObservableRequest(apiServices.getNotificationsList(page), "notifications/", profileRepository);
    }

    //Reschedule Order
    public Disposable requestRescheduleOrder(RescheduleOrderRequest rescheduleOrderRequest, String orderId, TestOrderRepository testOrderRepository) {
        // The tag uses {orderId} as its placeholder, unlike the {id} used by other order tags.
        return retrofitObservableRequest(apiServices.requestRescheduleOrder(rescheduleOrderRequest, orderId), "order/{orderId}/reschedule", testOrderRepository);
    }

    // Subscription
    public Disposable getAvailableSubscriptions(TestOrderRepository testOrderRepository) {
        return retrofitObservableRequest(apiServices.getAvailableSubscriptions(), "subscriptions/", testOrderRepository);
    }

    public Disposable getAvailableSubscriptionDetail(String subscriptionId, TestOrderRepository testOrderRepository) {
        return retrofitObservableRequest(apiServices.getAvailableSubscriptionDetail(subscriptionId), "subscriptions/{id}", testOrderRepository);
    }

    public Disposable getUserSubscriptions(ProfileRepository profileRepository) {
        return retrofitObservableRequest(apiServices.getUserSubscriptions(), "subscriptions/orders/", profileRepository);
    }

    public Disposable getUserSubscriptionDetail(String subscriptionId, ProfileRepository profileRepository) {
        return retrofitObservableRequest(apiServices.getUserSubscriptionDetail(subscriptionId), "subscriptions/orders/{id}", profileRepository);
    }

    public Disposable getSubscriptionHowItWorks(int subscriptionId, ProfileRepository profileRepository) {
        // The content key "how_to_use" is fixed, and the subscription id is an int here, unlike
        // the String ids used by the other subscription calls.
        return retrofitObservableRequest(apiServices.getSubscriptionHowItWorks("how_to_use", subscriptionId), "item/subscription/content", profileRepository);
    }
}
