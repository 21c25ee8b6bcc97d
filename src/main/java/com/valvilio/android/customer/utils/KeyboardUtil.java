package com.valvilio.android.customer.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Keeps a view above the soft keyboard: while the keyboard covers the bottom of the activity
 * window, the view gets that height as bottom padding. The listener is removed when the view
 * leaves the window.
 */
public class KeyboardUtil {

    private final View decorView;
    private final View contentView;
    private final int initialPaddingBottom;

    private final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visibleFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleFrame);
            int screenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels;
            // Anything under 100 px is a navigation bar, not a keyboard, as in ScreenUtils.
            int keyboardHeight = screenHeight - visibleFrame.bottom;
            int paddingBottom = keyboardHeight > 100 ? initialPaddingBottom + keyboardHeight : initialPaddingBottom;
            if (contentView.getPaddingBottom() != paddingBottom) {
                contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                        contentView.getPaddingRight(), paddingBottom);
            }
        }
    };

    /**
     * Nothing is attached when the activity is null.
     */
    public KeyboardUtil(Activity activity, View contentView) {
        this.contentView = contentView;
        this.initialPaddingBottom = contentView.getPaddingBottom();
        this.decorView = activity != null ? activity.getWindow().getDecorView() : null;
        if (decorView == null) {
            return;
        }
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        contentView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
        });
    }
}
