package com.valvilio.android.customer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.valvilio.android.customer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.1.8";
  public static final String base_url = System.getProperty("app.base_url", "https://api.vendor.example");
  public static final String base_url_cart_service = "/cart-service/api/v1/";
  public static final String base_url_catalog = "/catalog-service/api/v1/";
  public static final String base_url_document = "/document-service/api/v1/";
  public static final String base_url_logistics = "/logistic-service/api/v1/";
  public static final String base_url_notification = "/notification-service/api/v1/";
  public static final String base_url_payment = "/payment-service/api/v1/";
  public static final String base_url_user = "/user-service/api/v1/user/";
  public static final String base_url_user_address = "/user-service/api/v1/";
  public static final String web_url = "https://www.vendor.example";
}
