package com.fh.listener;

import android.graphics.Point;

/**
 * Position of a stick (rudder) view, reported by the rocker views.
 */
public interface RudderListener {
	void onSteeringWheelChanged(int action, Point point);
}
