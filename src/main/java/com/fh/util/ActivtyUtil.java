/*
 * Shows a brief toast message through one static helper.
 */
package com.fh.util;

import android.content.Context;
import android.widget.Toast;

public class ActivtyUtil {

	/** Shows a short toast. */
	public static void openToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
