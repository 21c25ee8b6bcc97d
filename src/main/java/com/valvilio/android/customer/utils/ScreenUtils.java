package com.valvilio.android.customer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

/**
 * Utils to get information about screen
 */

public class ScreenUtils {

	private ScreenUtils() {
	}

	public static int getScreenHeight(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int getScreenWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int dpToPx(float dp, Context ctx) {
		Resources r = ctx.getResources();
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	}

	/* Helper method to check if layout is pushed up or not due to soft keyboard */
	public static boolean isKeyboardOpen(Activity context) {

		boolean isOpen = false;

		Rect r = new Rect();

		//r will be populated with the coordinates of your view that area still visible.
		View rootView = context.getWindow().getDecorView();
		rootView.getWindowVisibleDisplayFrame(r);

		int screenHeight = rootView.getContext().getResources().getDisplayMetrics().heightPixels;
		int diff = screenHeight - r.bottom;

		if (diff > 100) {
			isOpen = true;
		}

		return isOpen;
	}

	/* The state that disables the user's interaction with the device. */
	public static void disableUserInteractionOnScreen(Context context) {

		if (context instanceof Activity) {
			((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	/* The state that enables the user's interaction with the device */
	public static void enableUserInteractionOnScreen(Context context) {

		if (context instanceof Activity) {
			((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
}
