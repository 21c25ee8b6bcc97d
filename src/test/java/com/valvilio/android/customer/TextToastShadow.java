package com.valvilio.android.customer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host setting (robolectric.properties): a text toast carries its default view (a background and the
 * android.R.id.message text), as on a device for an app that targets SDK 29; Robolectric's own toast has none.
 */
@Implements(Toast.class)
public class TextToastShadow extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        TextView message = new TextView(context);
        message.setId(android.R.id.message);
        LinearLayout view = new LinearLayout(context);
        view.setBackground(new GradientDrawable());
        view.addView(message);
        toast.setView(view);
        toast.setText(text);
        return toast;
    }
}
