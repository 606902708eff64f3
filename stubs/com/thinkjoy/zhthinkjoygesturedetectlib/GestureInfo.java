// Stand-in for the thinkjoy gesture SDK's GestureInfo (not served by any registry): one detected
// hand gesture, its type and the two corners of its rectangle in frame pixels.
package com.thinkjoy.zhthinkjoygesturedetectlib;

import android.graphics.Point;

public class GestureInfo {

    public int type;

    public Point[] gestureRectangle = new Point[2];
}
