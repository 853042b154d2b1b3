/*
 * Shows Toast messages from a string resource id or a literal string, using the activity's
 * application context, with short-duration shortcuts.
 */
package org.syrovan.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class ToastUtils {
	private static final String TAG = ToastUtils.class.getSimpleName();

	/**
	 * Resolves the resource id through the activity's resources, then uses the string overload.
	 */
	public static void show(Activity activity, int id, int length) {
		Resources resources = activity.getResources();
		String message = resources.getString(id);
		show(activity, message, length);
	}

	public static void show(Activity activity, String message, int length) {
		Context context = activity.getApplicationContext();
		Toast toast = Toast.makeText(context, message, length);
		toast.show();
	}

	public static void showShort(Activity activity, int id) {
		show(activity, id, Toast.LENGTH_SHORT);
	}

	public static void showShort(Activity activity, String message) {
		show(activity, message, Toast.LENGTH_SHORT);
	}

}
