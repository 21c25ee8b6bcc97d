package com.valvilio.android.customer.utils;

import android.view.View;
import android.widget.TextView;

import com.valvilio.android.customer.constants.Gender;

import java.util.Arrays;
import java.util.List;

/**
 * Text helpers. Inside utils/ and wherever it is imported this name hides android.text.TextUtils.
 */
public class TextUtils {

    private TextUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Joins the non-empty entries with the separator, so ["A", null, "B"] with ", " gives "A, B".
     * With trailingSeparator the separator also follows the last entry.
     */
    public static String getCombinedStringList(List<String> list, String separator, boolean trailingSeparator) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (String item : list) {
                if (isNotEmpty(item)) {
                    if (builder.length() > 0) {
                        builder.append(separator);
                    }
                    builder.append(item.trim());
                }
            }
        }
        if (trailingSeparator && builder.length() > 0) {
            builder.append(separator);
        }
        return builder.toString();
    }

    /**
     * Text such as "32 yrs, Male". A baby under one year shows days, such as "45 days, Female". A
     * missing part is left out, and both missing give "".
     */
    public static String getAgeAndGender(String dob, String gender) {
        String age = "";
        if (isNotEmpty(dob)) {
            int years = Utils.getAge(dob);
            if (years > 0) {
                age = years + " yrs";
            } else {
                age = Utils.getAgeInDays(dob) + " days";
            }
        }
        String genderText = gender;
        if (Gender.M.equalsIgnoreCase(gender)) {
            genderText = Gender.MALE;
        } else if (Gender.F.equalsIgnoreCase(gender)) {
            genderText = Gender.FEMALE;
        }
        return getCombinedStringList(Arrays.asList(age, genderText), ", ", false);
    }

    /**
     * Shows the text, or hides the view with GONE when the text is empty.
     */
    public static void setTextView(TextView textView, String text) {
        if (isNotEmpty(text)) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
