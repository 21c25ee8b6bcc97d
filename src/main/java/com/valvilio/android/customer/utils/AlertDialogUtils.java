/*
 * Builds and shows the app's custom modal dialogs from layout resources, keeping them in one
 * static field. Each show method returns at once on a null context, cancels any dialog that is
 * still showing, and creates a new Dialog. It sets the dialog up and shows it only when the new
 * Dialog has a window. Every button handler but one dismisses the dialog and then calls the
 * listener. The input dialog's positive button leaves dismissing to the caller, who receives the
 * typed text.
 */
package com.valvilio.android.customer.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvilio.android.customer.R;

public class AlertDialogUtils {
    /**
     * Shared by every show method, so opening one dialog closes the previous one, and
     * dismissAlertDialog acts on whichever was shown last.
     */
    private static Dialog alertDialog;

    /**
     * Does nothing when no dialog exists or it is already hidden; cancel also dismisses it.
     */
    public static void dismissAlertDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.cancel();
        }
    }

    /**
     * A rate prompt with two buttons and no other exit: it is not cancelable, so back presses and
     * outside taps do not close it.
     */
    public static void showAppRateDialogInPlayStore(Context context, final CustomDialogListener listener) {
        if (context == null) return;

        dismissAlertDialog();

        alertDialog = new Dialog(context);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideUpSlideDown;
            alertDialog.setContentView(R.layout.dialog_rate_app_play_store);

            // Below API 20 the platform title divider is made transparent; any exception from that
            // lookup, such as a missing divider view, is ignored so the dialog still shows.
            if (Build.VERSION.SDK_INT < 20) {
                try {
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerId);
                    divider.setBackgroundColor(0);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            Button btnMaybeLater, btnRateNow;
            btnRateNow = alertDialog.findViewById(R.id.btn_rate_us);
            btnMaybeLater = alertDialog.findViewById(R.id.btn_later);

            alertDialog.setCancelable(false);

            alertDialog.show();

            // Full screen width with content height, and a transparent window background so only
            // the layout's own drawing is visible.
            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // Dismissing first matters: the lambda reads the static field, so if the listener
            // opened another dialog through this class before this line, that new dialog would be
            // the one dismissed.
            btnRateNow.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.positiveButtonClicked();
                }
            });

            btnMaybeLater.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) {
                    listener.negativeButtonClicked();
                }
            });
        }
    }

    /**
     * Single-button, non-cancelable dialog: the only way out is the update button, and only
     * positiveButtonClicked is ever called.
     */
    public static void showForceUpdateAppDialog(Context context, final CustomDialogListener listener) {
        if (context == null) return;

        dismissAlertDialog();

        alertDialog = new Dialog(context);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideUpSlideDown;
            alertDialog.setContentView(R.layout.dialog_app_update);

            if (Build.VERSION.SDK_INT < 20) {
                try {
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerId);
                    divider.setBackgroundColor(0);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            Button btnUpdate;
            btnUpdate = alertDialog.findViewById(R.id.btn_update);

            alertDialog.setCancelable(false);

            alertDialog.show();

            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            btnUpdate.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.positiveButtonClicked();
            });
        }
    }

    /**
     * Shows a custom dialog despite the number of button
     * and listener for buttons
     *
     * @param context            Application context
     * @param title              Dialog title
     * @param message            Dialog Message
     * @param listener           Listener for Dialog Buttons
     * @param buttonTitleStrings Name of Dialog Buttons
     */
    public static void showCustomSubscriptionAlertDialog(Context context, String title, String message, String footer, final CustomDialogListener listener, String... buttonTitleStrings) {
        if (context == null) return;

        dismissAlertDialog();

        alertDialog = new Dialog(context);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideUpSlideDown;
            alertDialog.setContentView(R.layout.layout_dialog_subscription);

            if (Build.VERSION.SDK_INT < 20) {
                try {
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerId);
                    divider.setBackgroundColor(0);
                } catch (Exception ignored) {
                    // Do nothing
                }
            }

            TextView tvTitle = alertDialog.findViewById(R.id.tv_alert_title);
            TextView tvMessage = alertDialog.findViewById(R.id.tv_alert_message);
            TextView tvFooter = alertDialog.findViewById(R.id.tv_alert_title2);

            Button btnNo = alertDialog.findViewById(R.id.btn_no);
            Button btnYes = alertDialog.findViewById(R.id.btn_yes);

            // An empty or null title falls back to the R.string.alert_text string, so this dialog
            // always shows a title.
            tvTitle.setText(TextUtils.isEmpty(title) ? context.getResources().getString(R.string.alert_text) : title);
            tvMessage.setText(message);

            // The first label goes to the negative button, and a second one reveals and labels the
            // positive button. For example, ("Not now", "Subscribe") shows both buttons, while
            // ("Close") only renames the negative one and leaves btnYes as the layout sets it.
            if (buttonTitleStrings != null && buttonTitleStrings.length > 0) {
                btnNo.setText(buttonTitleStrings[0]);
            }

            if (buttonTitleStrings != null && buttonTitleStrings.length > 1) {
                btnYes.setVisibility(View.VISIBLE);
                btnYes.setText(buttonTitleStrings[1]);
            }

            if (TextUtils.isNotEmpty(footer)) {
                tvFooter.setVisibility(View.VISIBLE);
                tvFooter.setText(footer);
            } else {
                tvFooter.setVisibility(View.GONE);
            }

            // Cancelable only when no button labels are given; any label makes the buttons the
            // only way to close it.
            alertDialog.setCancelable(buttonTitleStrings == null || buttonTitleStrings.length == 0);

            alertDialog.show();

            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            btnYes.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.positiveButtonClicked();
            });

            btnNo.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.negativeButtonClicked();
            });
        }
    }

    /**
     * Shows a custom dialog despite the number of button
     * and listener for buttons
     *
     * @param context            Application context
     * @param title              Dialog title
     * @param message            Dialog Message
     * @param listener           Listener for Dialog Buttons
     * @param buttonTitleStrings Name of Dialog Buttons
     */
    public static void showCustomAlertDialog(Context context, String title, String message, final CustomDialogListener listener, String... buttonTitleStrings) {
        if (context == null) return;

        dismissAlertDialog();

        alertDialog = new Dialog(context);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideUpSlideDown;
            alertDialog.setContentView(R.layout.layout_custom_alert_dialog);

            if (Build.VERSION.SDK_INT < 20) {
                try {
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerId);
                    divider.setBackgroundColor(0);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            ImageView ivTitle = alertDialog.findViewById(R.id.iv_alert);
            TextView tvTitle = alertDialog.findViewById(R.id.tv_alert_title);
            TextView tvMessage = alertDialog.findViewById(R.id.tv_alert_message);

            Button btnNo = alertDialog.findViewById(R.id.btn_no);
            Button btnYes = alertDialog.findViewById(R.id.btn_yes);

            // The icon appears only when the title exactly equals the alert_text string; any other
            // title, or none, hides it.
            if (TextUtils.isNotEmpty(title) && title.equals(context.getResources().getString(R.string.alert_text))) {
                ivTitle.setVisibility(View.VISIBLE);
            } else {
                ivTitle.setVisibility(View.GONE);
            }

            // An empty title hides the title view instead of showing a fallback, unlike the
            // subscription dialog.
            if (TextUtils.isNotEmpty(title)) {
                tvTitle.setText(title);
            } else {
                tvTitle.setVisibility(View.GONE);
            }

            tvMessage.setText(message);

            // A single label moves to the positive button and hides the negative one. For example,
            // ("OK") shows one "OK" button that calls positiveButtonClicked. With two or more
            // labels, the first is negative and the second positive.
            if ((buttonTitleStrings != null) && (buttonTitleStrings.length == 1)) {
                btnNo.setVisibility(View.GONE);

                btnYes.setVisibility(View.VISIBLE);
                btnYes.setText(buttonTitleStrings[0]);
            } else {
                if ((buttonTitleStrings != null) && (buttonTitleStrings.length > 0)) {
                    btnNo.setText(buttonTitleStrings[0]);
                }

                if ((buttonTitleStrings != null) && (buttonTitleStrings.length > 1)) {
                    btnYes.setVisibility(View.VISIBLE);
                    btnYes.setText(buttonTitleStrings[1]);
                }
            }

            alertDialog.setCancelable(buttonTitleStrings == null || buttonTitleStrings.length == 0);

            alertDialog.show();

            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            btnYes.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.positiveButtonClicked();
            });

            btnNo.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.negativeButtonClicked();
            });
        }
    }

    /**
     * Shows a custom dialog despite the number of button
     * and listener for buttons
     *
     * @param context            Application context
     * @param title              Dialog title
     * @param message            Dialog Message
     * @param listener           Listener for Dialog Buttons
     * @param buttonTitleStrings Name of Dialog Buttons
     */
    public static void showCustomInputAlertDialog(Context context, String title, String message, String description, final CustomInputDialogListener listener, String... buttonTitleStrings) {
        if (context == null) return;

        dismissAlertDialog();

        // The only method that builds its Dialog with the CustomDialog style.
        alertDialog = new Dialog(context, R.style.CustomDialog);

        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlideUpSlideDown;
            alertDialog.setContentView(R.layout.layout_custom_alert_dialog);

            if (Build.VERSION.SDK_INT < 20) {
                try {
                    int dividerId = alertDialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    View divider = alertDialog.findViewById(dividerId);
                    divider.setBackgroundColor(0);
                } catch (Exception e) {
                    // Do nothing
                }
            }

            TextView tvTitle = alertDialog.findViewById(R.id.tv_alert_title);
            TextView tvMessage = alertDialog.findViewById(R.id.tv_alert_message);
            LinearLayout llEnterDetail = alertDialog.findViewById(R.id.ll_enter_detail);
            EditText etDetail = alertDialog.findViewById(R.id.et_enter_detail);

            Button btnNo = alertDialog.findViewById(R.id.btn_no);
            Button btnYes = alertDialog.findViewById(R.id.btn_yes);

            tvTitle.setText(title);
            tvMessage.setText(message);
            etDetail.setHint(description);
            // Reuses the plain alert layout and reveals its input row, using description as the
            // field's hint.
            llEnterDetail.setVisibility(View.VISIBLE);

            if ((buttonTitleStrings != null) && (buttonTitleStrings.length > 0)) {
                btnNo.setText(buttonTitleStrings[0]);
            }

            if ((buttonTitleStrings != null) && (buttonTitleStrings.length > 1)) {
                btnYes.setVisibility(View.VISIBLE);
                btnYes.setText(buttonTitleStrings[1]);
            }

            alertDialog.setCancelable(buttonTitleStrings == null || buttonTitleStrings.length == 0);

            alertDialog.show();

            alertDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            // Does not dismiss: the listener gets the trimmed text, for example "  abc " becomes
            // "abc" and blank input becomes "". It must close the dialog itself, such as through
            // dismissAlertDialog once the input is accepted.
            btnYes.setOnClickListener(view -> {
                if (listener != null) listener.positiveButtonClicked(etDetail.getText().toString().trim());
            });

            btnNo.setOnClickListener(view -> {
                alertDialog.dismiss();
                if (listener != null) listener.negativeButtonClicked();
            });
        }
    }


    public interface CustomDialogListener {
        void positiveButtonClicked();

        void negativeButtonClicked();
    }

    /**
     * The positive callback's Object is the trimmed String from the input field.
     */
    public interface CustomInputDialogListener {
        void positiveButtonClicked(Object object);

        void negativeButtonClicked();
    }
}
