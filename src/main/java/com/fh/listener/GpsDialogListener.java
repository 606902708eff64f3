package com.fh.listener;

/**
 * Item chosen in the portrait function menu (GpsFuncDialog).
 */
public interface GpsDialogListener {
	void on_gps_dialog_listener(int result, int position);
}
