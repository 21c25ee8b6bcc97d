/*
 * Static helpers shared across the customer app: they turn durations and birth dates into display
 * text or numbers, validate email, phone and password input, show tinted toasts and a single
 * app-wide loading dialog, control the keyboard and bottom sheets, convert addresses into location
 * models, and build or animate small views. The only shared state is the static dialog field.
 * showLoader creates and shows it only when none is showing, and hideLoader dismisses and clears
 * it, so calls should come in show/hide pairs. Most validators call TextUtils.isNotEmpty first, so
 * null or empty input gives false rather than reaching the matcher. getLoginMode builds on the
 * email and phone checks.
 */
package com.valvilio.android.customer.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.valvilio.android.customer.R;
import com.valvilio.android.customer.base.view.customviews.CustomTextView;
import com.valvilio.android.customer.constants.Global;
import com.valvilio.android.customer.constants.LoginType;
import com.valvilio.android.customer.constants.PaymentMode;
import com.valvilio.android.customer.constants.TimeFormats;
import com.valvilio.android.customer.location.service.model.common.TestLocationModel;
import com.valvilio.android.customer.location.service.model.common.address.AddressModel;
import com.valvilio.android.customer.location.service.model.common.address.CECModel;
import com.valvilio.android.customer.location.service.model.common.address.Geometry;
import com.valvilio.android.customer.location.service.model.common.address.HomeAddress;
import com.valvilio.android.customer.order.service.model.common.OrderPickUpType;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Common Utilities required.
 */
public class Utils implements Global,
        LoginType,
        TimeFormats,
        PaymentMode {


    /**
     * Holds the loader dialog that is currently shown. showLoader writes it and hideLoader clears
     * it. Because the field is static, it keeps a reference to the Context the dialog was built
     * from until hideLoader runs.
     */
    private static Dialog dialog;

    /**
     * Calculate distance between two locations
     */
    public static Float distanceBetweenLocation(Location locationA, Location locationB) {
        // Returns the distance in metres as computed by Location.distanceTo. A null locationA
        // throws.
        return locationA.distanceTo(locationB);
    }

    /**
     * Calculates time difference from Current time.
     *
     * @return : time difference
     */
    public static Long getTimeDifferenceFromCurrentTime(Date futureDate) {
        long currentTime = Calendar.getInstance().getTimeInMillis();

        // The result is in milliseconds: positive while futureDate lies ahead and negative once it
        // has passed. A null futureDate throws.
        return futureDate.getTime() - currentTime;
    }

    /**
     * Turns a duration given in minutes into text such as "1d 2h 5m", leaving out any part that is
     * zero. For example, 1565 minutes gives 1 day, 26 - 24 = 2 hours and 1565 - 26*60 = 5 minutes.
     * Fractions of a minute are cut off, so input under one minute gives an empty string. When
     * minutes is zero a trailing space remains, as in "2h " for 120.
     */
    public static String getReportExpectedTime(double expectedTime) {
        // Convert minutes to milliseconds
        long milliseconds = (long) (expectedTime * 60.0 * 1000.0);
        StringBuilder expectedTimeString = new StringBuilder();

        long days = TimeUnit.MILLISECONDS.toDays(milliseconds);
        // These are the hours left after whole days are removed, so the value stays within 0..23.
        long hours = TimeUnit.MILLISECONDS.toHours(milliseconds) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(milliseconds));
        // These are the minutes left after whole hours are removed, so the value stays within
        // 0..59.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds));

        if (days > 0) {
            expectedTimeString.append(days);
            expectedTimeString.append("d ");
        }
        if (hours > 0) {
            expectedTimeString.append(hours);
            expectedTimeString.append("h ");
        }
        if (minutes > 0) {
            expectedTimeString.append(minutes);
            expectedTimeString.append("m");
        }
        return expectedTimeString.toString();
    }


    /**
     * Only the hour-of-day and minutes are shown, because % 24 drops whole days. For example,
     * 93,900,000 ms is 1565 minutes: 1565 % 60 = 5 and 26 % 24 = 2, which gives "2 hours 5
     * minutes". Seconds are ignored, a value under one minute returns an empty string, and a null
     * argument throws on unboxing.
     */
    public static String formatTimeToDisplayText(Long milliseconds) {
        long minutes = milliseconds / 1000 / 60 % 60;
        long hours = milliseconds / 1000 / 60 / 60 % 24;
        String formattedTime = "";

        // When minutes is zero the result keeps the trailing space, as in "3 hours ".
        if (hours > 0)
            formattedTime = hours + " hours ";
        if (minutes > 0)
            formattedTime += minutes + " minutes";


        System.err.print(minutes + " " + hours + "" + formattedTime);
        return formattedTime;
    }

    /**
     * The two coordinate strings are put into the navigation URI exactly as given, with no
     * parsing. setPackage limits the intent to the Google Maps app package.
     */
    public static void navigateDirection(Context context, String lati, String Longi) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lati + "," + Longi);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        context.startActivity(mapIntent);
    }

    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager and no active network both give false. This checks link state only, not
     * whether any host can be reached.
     */
    public static boolean isInternetConnected(Context context) {
        boolean isInternetConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            isInternetConnected = false;
        } else {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                isInternetConnected = true;
        }
        return isInternetConnected;
    }


    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * showErrorToast and showToast differ only in the tint they pass to getToast. Both do nothing
     * on a null context, because getToast then returns null.
     */
    public static void showErrorToast(Context context, String errorMsg) {
        Toast errorToast = getToast(context, errorMsg, R.color.colorRedLight);
        if (errorToast != null) {
            errorToast.show();
        }
    }

    public static void showToast(Context context, String msg) {
        Toast successToast = getToast(context, msg, R.color.colorGreenTemp);
        if (successToast != null) {
            successToast.show();
        }
    }

    /**
     * Builds a short toast placed near the top, centred horizontally and offset 250 px down.
     * Tinting happens only when the toast exposes its view. When getView returns null, the toast
     * keeps the default look but still gets its position and text.
     */
    private static Toast getToast(Context context, String msg, int colorResourceId) {
        Toast toast = null;
        if (context != null) {
            toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

            // Gets the actual oval background of the Toast then sets the colour filter
            View view = toast.getView();
            if (view != null) {
                // SRC_IN keeps the background's shape and replaces its colour with the given one,
                // so the rounded outline survives the tint.
                view.getBackground().setColorFilter(context.getResources().getColor(colorResourceId), PorterDuff.Mode.SRC_IN);

                // Gets the TextView from the Toast so it can be edited
                TextView text = view.findViewById(android.R.id.message);
                text.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }

            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);

            toast.setText(msg);
        }
        return toast;
    }

    /**
     * Uses the same top placement as getToast but applies no tint and does not check context for
     * null.
     */
    public static void showShortToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 250);
        toast.show();
    }

    /**
     * Builds a new dialog each time from the dialog_app_loader layout. Because it is
     * non-cancelable, back presses and outside touches cannot close it, so only hideLoader removes
     * it. The transparent window background means only the layout's own content is visible.
     */
    private static Dialog createLoader(Context renderer) {
        Dialog dialog = new Dialog(renderer);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_loader);
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.CENTER);
        }
        return dialog;
    }

    /**
     * Returns early when a loader is already showing, so repeated calls do not stack dialogs. A
     * null context leaves the field unchanged. Any exception raised while building or showing is
     * swallowed, so the caller gets no sign that nothing appeared.
     */
    public static void showLoader(Context renderer) {
        try {
            if (dialog != null && dialog.isShowing())
                return;

            if (renderer != null) {
                dialog = createLoader(renderer);
                dialog.show();
            }
        } catch (Exception exception) {
            // Ignored
        }
    }

    /**
     * The finally block clears the field even if dismiss throws, so the next showLoader always
     * builds a fresh dialog.
     */
    public static void hideLoader() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception exception) {
            // Ignored
        } finally {
            dialog = null;
        }
    }

    /**
     * The type number doubles as the fragment tag, and showing is skipped while a fragment with
     * that tag is attached. This keeps at most one sheet per type; for example, type 3 is tagged
     * "3".
     */
    public static void showBottomSheet(BottomSheetDialogFragment bottomSheet, FragmentManager fragmentManager, int type) {
        if (bottomSheet != null && fragmentManager != null && (fragmentManager.findFragmentByTag(String.valueOf(type)) == null)) {
            bottomSheet.show(fragmentManager, String.valueOf(type));
        }
    }

    /**
     * Hiding needs the window token of the currently focused view, so with no focused view nothing
     * is hidden. Exceptions are printed rather than rethrown.
     */
    public static void showKeyboard(Activity renderer, boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager) renderer.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View currentFocusedView = renderer.getCurrentFocus();
                if (show) {
                    // toggleSoftInput flips the current keyboard state, so this call can hide a
                    // keyboard that is already open.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    if (currentFocusedView != null)
                        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Behaves like the two-argument form but hides using the view passed in, so it works even when
     * the activity reports no focused view.
     */
    public static void showKeyboard(Activity renderer, boolean show,View currentFocusedView) {
        try {
            InputMethodManager imm = (InputMethodManager) renderer.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {

                if (show) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    if (currentFocusedView != null)
                        imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isValidEmail(String inputString) {
        // The platform EMAIL_ADDRESS pattern must match the whole string, not just part of it.
        return TextUtils.isNotEmpty(inputString) && Patterns.EMAIL_ADDRESS.matcher(inputString).matches();
    }

    public static boolean isPasswordHasLowerCase(String inputString) {
        // Pattern.matches needs a whole-string match, so the leading and trailing .* let the check
        // succeed when at least one such character appears anywhere. The three checks below work
        // the same way.
        return TextUtils.isNotEmpty(inputString) && Pattern.matches(".*[a-z].*", inputString);
    }

    public static boolean isPasswordHasUpperCase(String inputString) {
        return TextUtils.isNotEmpty(inputString) && Pattern.matches(".*[A-Z].*", inputString);
    }

    public static boolean isPasswordHasSpecialCase(String inputString) {
        // The accepted special characters are only ! @ # $ % ^ &. The backslashes escape $ and ^
        // inside the character class.
        return TextUtils.isNotEmpty(inputString) && Pattern.matches(".*[!@#\\$%\\^&].*", inputString);
    }

    public static boolean isPasswordHasDigit(String inputString) {
        return TextUtils.isNotEmpty(inputString) && Pattern.matches(".*[0-9].*", inputString);
    }

    public static boolean isValidPhoneNumber(String inputString) {
        // Accepts exactly ten digits whose first digit is 6, 7, 8 or 9. For example, "9876543210"
        // passes and "5876543210" fails. The pattern repeats the length check.
        return TextUtils.isNotEmpty(inputString) && inputString.length() == 10 && Pattern.matches("^[6-9]\\d{9}$", inputString);
    }

    public static boolean isValidPassword(String password) {
        // Requires at least 8 characters with no whitespace, plus a digit, a lower-case letter, an
        // upper-case letter and one of !@#$%^&+=, which takes in every symbol of
        // isPasswordHasSpecialCase. There is no empty check here, so null throws.
        return Pattern.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[!@#$%^&+=])(?=\\S+$).{8,}$", password);
    }

    /**
     * Email is tested first, so a string passing both checks returns 1. A ten-digit phone number
     * returns 2, and anything else returns 0.
     */
    public static int getLoginMode(String inputString) {
        if (Utils.isValidEmail(inputString))
            return 1;
        else if (Utils.isValidPhoneNumber(inputString))
            return 2;
        else
            return 0;
    }

    public static String formatAmount(double rupee) {
        // Keeps at most two decimals and drops trailing zeros, so 10.0 gives "10" and 10.50 gives
        // "10.5". The decimal separator comes from the default locale.
        return new DecimalFormat("#.##").format(rupee);
    }

    /**
     * Maps the code "INR" to the escaped single character and that character back to "INR". Any
     * other key, empty or null, falls through to the price_default_unit string resource.
     */
    public static String getPriceUnit(Context context, String key) {
        if (TextUtils.isNotEmpty(key))
            switch (key) {
                case "INR":
                    return "\u20b9";
                case "\u20b9":
                    return "INR";
            }
        return context.getString(R.string.price_default_unit);
    }

    /**
     * Age is the year difference, minus one if today's month and day are still before the birth
     * month and day. Empty or unparseable input returns 0.
     */
    public static int getAge(String dateString) {
        if (TextUtils.isNotEmpty(dateString)) {
            int age = 0;
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Calendar today = Calendar.getInstance();
                Calendar born = Calendar.getInstance();
                // SimpleDateFormat is lenient by default and parse ignores text after a valid
                // date, so "2020-13-01" rolls into the next year instead of failing.
                born.setTime(sdf.parse(dateString));
                age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR);
                // For example, 24 years apart with the same birth month, birth day 15 and today's
                // day 10 gives 24 - 1 = 23.
                if (today.get(Calendar.MONTH) < born.get(Calendar.MONTH)
                        || (today.get(Calendar.MONTH) == born.get(Calendar.MONTH)
                        && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
                    age--;
                }
            } catch (Exception e) {
                age = 0;
                e.printStackTrace();
            }

            return age;
        } else
            return 0;
    }

    /**
     * Counts whole days from the parsed birth date at local midnight until now, truncated toward
     * zero by TimeUnit.convert. A future date gives a negative count. Null or unparseable input is
     * printed and returns 0.
     */
    static long getAgeInDays(String dateString) {
        long daysOld = 0;
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Calendar born = Calendar.getInstance();
            born.setTime(sdf.parse(dateString));


            long date1 = Calendar.getInstance().getTimeInMillis();
            long date2 = born.getTimeInMillis();

            long diff = date1 - date2;
            daysOld = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return daysOld;
    }


    @SuppressWarnings("unused")
    public static HomeAddress provideLocationModelFromAddress(Address address) {
        HomeAddress homeAddress = new HomeAddress();
        if (address != null) {
            String subLoclaity = address.getSubLocality();
            String city = address.getLocality();
            String state = address.getAdminArea();
            String postalCode = address.getPostalCode();

            List<String> addressList = new ArrayList<>();
            addressList.add(subLoclaity);
            addressList.add(city);
            addressList.add(state);

            String addressLine = TextUtils.getCombinedStringList(addressList, ", ", false);
            double latitude = address.getLatitude();
            double longitude = address.getLongitude();

            AddressModel addressModel = new AddressModel();
            addressModel.setFormattedAddress(addressLine);
            addressModel.setGeometry(new Geometry(latitude, longitude));

            homeAddress.setAddressModel(addressModel);
            homeAddress.setPincode(postalCode);

        }
        return homeAddress;
    }

    /**
     * addressModel must be a HomeAddress when isHomeTest is true and a CECModel otherwise, or the
     * cast throws ClassCastException. Only the CEC branch copies an id into the pickup type, and a
     * null model there throws at getId.
     */
    public static TestLocationModel getLocation(boolean isHomeTest, Object addressModel) {
        TestLocationModel testLocationModel = new TestLocationModel();

        OrderPickUpType orderPickUpType = new OrderPickUpType();
        orderPickUpType.setAtHome(isHomeTest);

        if (isHomeTest) {
            HomeAddress homeAddress = (HomeAddress) addressModel;

            // Setting home address
            testLocationModel.setHomeAddress(homeAddress);

        } else {
            CECModel cecModel = (CECModel) addressModel;

            orderPickUpType.setCecId(cecModel.getId());
            // Setting CEC Address
            testLocationModel.setCecModel(cecModel);

        }
        testLocationModel.setOrderPickUpType(orderPickUpType);
        return testLocationModel;
    }

    /**
     * A count of zero or less hides the badge with INVISIBLE, so it keeps its layout space. A
     * positive count shows the number, capped as "99+", and plays a pulse. The tag stores the last
     * count, so a repeated equal count on a visible badge changes nothing.
     */
    public static void updateCartCount(ImageView cartIcon, TextView cartCount, int count) {
        if (cartIcon != null && cartCount != null) {
            if (count <= 0) {
                if (cartCount.getVisibility() == View.VISIBLE) {
                    cartCount.setVisibility(View.INVISIBLE);
                }
            } else {
                // If the same count is already visible then no update
                if (cartCount.getTag() != null && Integer.parseInt(cartCount.getTag().toString()) == count && cartCount.getVisibility() == View.VISIBLE)
                    return;

                String formattedCount;
                if (count < 100)
                    formattedCount = String.valueOf(count);
                else
                    formattedCount = "99+";

                cartCount.setText(formattedCount);
                cartCount.setTag(count);

                if (cartCount.getVisibility() != View.VISIBLE)
                    cartCount.setVisibility(View.VISIBLE);

                // Five 150 ms animators run together: the icon and badge scale to 1.5x, and the
                // badge also moves up 20 px. Three reverse repeats give four passes (600 ms), and
                // with an even number of passes every value ends back at its start.
                ObjectAnimator cartAnimatorX = ObjectAnimator.ofFloat(cartIcon, View.SCALE_X, 1.0f, 1.5f);
                cartAnimatorX.setDuration(150);
                cartAnimatorX.setRepeatMode(ObjectAnimator.REVERSE);
                cartAnimatorX.setRepeatCount(3);
                cartAnimatorX.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator cartAnimatorY = ObjectAnimator.ofFloat(cartIcon, View.SCALE_Y, 1.0f, 1.5f);
                cartAnimatorY.setDuration(150);
                cartAnimatorY.setRepeatMode(ObjectAnimator.REVERSE);
                cartAnimatorY.setRepeatCount(3);
                cartAnimatorY.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator countAnimatorX = ObjectAnimator.ofFloat(cartCount, View.SCALE_X, 1.0f, 1.5f);
                countAnimatorX.setDuration(150);
                countAnimatorX.setRepeatMode(ObjectAnimator.REVERSE);
                countAnimatorX.setRepeatCount(3);
                countAnimatorX.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator countAnimatorY = ObjectAnimator.ofFloat(cartCount, View.SCALE_Y, 1.0f, 1.5f);
                countAnimatorY.setDuration(150);
                countAnimatorY.setRepeatMode(ObjectAnimator.REVERSE);
                countAnimatorY.setRepeatCount(3);
                countAnimatorY.setInterpolator(new DecelerateInterpolator());

                ObjectAnimator countAnimatorTransY = ObjectAnimator.ofFloat(cartCount, View.TRANSLATION_Y, 0, -20f);
                countAnimatorTransY.setDuration(150);
                countAnimatorTransY.setRepeatMode(ObjectAnimator.REVERSE);
                countAnimatorTransY.setRepeatCount(3);
                countAnimatorTransY.setInterpolator(new DecelerateInterpolator());

                AnimatorSet countSet = new AnimatorSet();
                countSet.playTogether(cartAnimatorX, cartAnimatorY, countAnimatorX, countAnimatorY, countAnimatorTransY);
                countSet.start();
            }
        }
    }

    /**
     * Get item for flow layout
     *
     * @return : Returns the text view
     */
    public static TextView getFlowLayoutItem(Context context) {
        // Builds a wrap-content text view styled as a rounded grey-bordered chip. Its Flexbox
        // layout params mean it is meant to be added to a FlexboxLayout, and the caller supplies
        // the text.
        FlexboxLayout.LayoutParams params = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);


        CustomTextView preTestText = new CustomTextView(context);
        preTestText.setLayoutParams(params);
        preTestText.setFont(context.getString(R.string.font_medium));

        preTestText.setTextColor(ContextCompat.getColor(context, R.color.colorGrey));
        preTestText.setBackground(ContextCompat.getDrawable(context, R.drawable.drawable_background_white_border_grey_xlarge_rounded_corner));

        preTestText.setPadding(context.getResources().getDimensionPixelSize(R.dimen.margin_semi_regular),
                context.getResources().getDimensionPixelSize(R.dimen.margin_extra_small),
                context.getResources().getDimensionPixelSize(R.dimen.margin_semi_regular),
                context.getResources().getDimensionPixelSize(R.dimen.margin_extra_small));

        return preTestText;
    }

    @SuppressWarnings("deprecation")
    public static void setProfileImage(Context context, final ImageView gpImage, String s) {
        // Glide loads s as a bitmap, centre-crops it and shows the profile placeholder while
        // loading and on error. The custom target wraps the loaded bitmap in a circular drawable.
        Glide.with(context)
                .asBitmap()
                .load(s)
                .centerCrop()
                .placeholder(R.drawable.iv_profile_place_holder)
                .error(R.drawable.iv_profile_place_holder)
                .transition(com.bumptech.glide.GenericTransitionOptions.with(R.anim.imagefadein_animation))
                .into(new BitmapImageViewTarget(gpImage) {
                    @Override
                    public void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        gpImage.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }
}
