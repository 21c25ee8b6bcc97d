/*
 * Animation durations as long values, where SHORT is below DEFAULT, which is below REGULAR and
 * LONG.
 */
package com.valvilio.android.customer.constants;

public interface AnimationDuration {
    long ANIM_DURATION_DEFAULT = 300;
    long ANIM_DURATION_SHORT = 250;
    long ANIM_DURATION_REGULAR = 500;
    long ANIM_DURATION_LONG = 700;
}
