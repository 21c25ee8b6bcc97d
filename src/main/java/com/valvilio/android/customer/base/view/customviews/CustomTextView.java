package com.valvilio.android.customer.base.view.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * AppCompatTextView that can take a font file from assets/fonts/.
 */
public class CustomTextView extends AppCompatTextView {

    /**
     * Loaded fonts by file name, so list rows do not read the same asset again.
     */
    private static final Map<String, Typeface> fonts = new HashMap<>();

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the font loaded from assets "fonts/" + fontName, the file name kept in a string
     * resource such as R.string.font_medium. A missing file throws.
     */
    public void setFont(String fontName) {
        Typeface typeface = fonts.get(fontName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
            fonts.put(fontName, typeface);
        }
        setTypeface(typeface);
    }
}
