/*
 * Static helpers for a joystick-style control: distance, angle and circle tests on screen points,
 * dp/pixel conversion, and conversion of primitives and strings to and from little-endian byte
 * arrays. getBorderPoint builds on getRadian, and getAngleCouvert turns that radian into whole
 * degrees. Each getBytes overload has a get* reader that expects the same byte order, so a value
 * written by one decodes with the other.
 */
package com.fh.util;

import android.content.Context;
import android.graphics.Point;

import java.nio.charset.Charset;
import java.util.Arrays;

public class MathUtils {
	public static int getLength(float x1,float y1,float x2,float y2){
		// The distance is truncated, not rounded: points (0,0) and (1,1) are sqrt(2)≈1.41 apart,
		// returned as 1.
		return (int)Math.sqrt(Math.pow(x1-x2,2)+Math.pow(y1-y2,2));
	}
	public static int getLength(Point a,Point b){ return getLength(a.x,a.y,b.x,b.y);}
	/*
	 * 通过弧度、摇杆大体高度、及圆点获得得修正后的点
	 * @param center 摇杆圆点
	 * @param point	摇杆最外圈不一定在圆的边缘
	 * */
	public static Point getBorderPoint(Point center, Point point,int radius) {
		float radian = getRadian(center, point);
		// getRadian's sign matches screen y (negative above the center), so adding radius*sin to
		// center.y keeps the point's side: center (100,100), point (100,40), radius 50 gives -π/2
		// and (100,50).
		return new Point((int)(center.x+radius*Math.cos(radian)),
				(int)(center.y+radius*Math.sin(radian)));
	}
	/**
	 * 获得某一点与圆点的弧度	-PI~PI
	 * y取反
	 * @param center
	 * @param point
	 * @return
	 */
	public static float getRadian(Point center, Point point){
		float x= point.x - center.x;
		float y= center.y - point.y;
		float length=(float)Math.sqrt(x*x+y*y);
		// acos sees only x and length, so the sign of y is lost here and restored below; if point
		// equals center, length is 0 and the result is NaN.
		float tempRadian=(float)Math.acos(x/length);//Math.cos(a)=pieterEdge/oblignEdge Math.acos(x/length)=a
		float radian=tempRadian;
		//反余弦只返回0~PI，点在圆点上方时取负
		if(point.y < center.y) {
			// Relative offset (10,-10) on screen gives x=10, y=10, acos(0.707)=π/4, returned as
			// -π/4, so results run -π to π.
			radian=tempRadian*-1;
		}
		return radian;
	}
	public static boolean inCircle(float x,float y,Point center,int radius){
		float dx=x-center.x;
		float dy=y-center.y;
		float ff=(float)Math.sqrt(dx*dx+dy*dy);
		return ff<=radius;
	}
	public static int dip2px(Context context,float dp){
		float dpi=context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative results half up: 3dp at density 1.5
		// is 4.5, giving 5 pixels.
		return (int) (dp*dpi+0.5f);
	}
	public static int px2dip(Context context,float px){
		float dpi=context.getResources().getDisplayMetrics().density;
		return (int) (px/dpi+0.5f);
	}
	/**
	 * 根据弧度获得角度 x轴基准线以下，不足360度要转换一下
	 * @param radian
	 * @return
	 */
	public static int getAngleCouvert(float radian){
		// Negative radians map to their magnitude and the rest to 360 minus the angle: -π/2 gives
		// 90, π/2 gives 270, and 0 gives 360 rather than 0.
		int angle=(int) Math.round(radian/Math.PI*180);
		if(angle<0) return -1*angle;
		return 360-angle;
	}
	
	public static byte[] copy(byte[] data,int start,int end){
		if(start>=data.length) return null;
		// end acts as a count: this copies end bytes starting at start, zero-padded by copyOfRange
		// past the array end; a start at or beyond the length returns null.
		return Arrays.copyOfRange(data, start, end+start);
	}
	/**
	 * 将short转为长度为2的byte数组
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] getBytes(short s) {
		byte[] buf = new byte[2];
		// Least significant byte first: 0x1234 gives {0x34, 0x12}.
		buf[0] = (byte) (s & 0xff);
		buf[1] = (byte) ((s & 0xff00) >> 8);
		return buf;
	}
	
	// 2byte
	public static byte[] getBytes(char c) {
		byte[] buf = new byte[2];
		buf[0] = (byte) (c);
		buf[1] = (byte) (c >> 8);
		return buf;
	}
	
	// 4byte
	public static byte[] getBytes(int l) {
		byte[] buf = new byte[4];
		buf[0] = (byte) (l & 0xff);
		buf[1] = (byte) ((l & 0xff00) >> 8);
		buf[2] = (byte) ((l & 0xff0000) >> 16);
		buf[3] = (byte) ((l & 0xff000000) >> 24);
		return buf;
	}
	
	// 8
	public static byte[] getBytes(long n) {
		byte[] buf = new byte[8];
		buf[0] = (byte) (n & 0xff);
		buf[1] = (byte) (n >> 8 & 0xff);
		buf[2] = (byte) (n >> 16 & 0xff);
		buf[3] = (byte) (n >> 24 & 0xff);
		buf[4] = (byte) (n >> 32 & 0xff);
		buf[5] = (byte) (n >> 40 & 0xff);
		buf[6] = (byte) (n >> 48 & 0xff);
		buf[7] = (byte) (n >> 56 & 0xff);
		return buf;
	}
	
	// 4byte
	public static byte[] getBytes(float f) {
		return getBytes(Float.floatToIntBits(f));
	}
	
	// 8byte
	public static byte[] getBytes(double d) {
		return getBytes(Double.doubleToLongBits(d));
	}
	
	// String automatically convert bytes
	public static byte[] getBytes(String source, String charsetName) {
		return source.getBytes(Charset.forName(charsetName));
	}
	
	// String automatically convert bytes
	public static byte[] getBytes(String source) {
		return getBytes(source, "UTF-8");
	}
	
	// ==========================to
	// primitive=============================
	public static short getShort(byte[] buf) {
		// The masks strip the sign extension Java applies to byte operands; only the first two
		// entries are read.
		return (short) (buf[0] & 0xff | buf[1] << 8 & 0xff00);
	}
	
	// 2byte
	public static char getChar(byte[] buf) {
		return (char) (buf[0] & 0xff | buf[1] << 8 & 0xff00);
	}
	
	// 4byte
	public static int getInt(byte[] buf) {
		return buf[0] & 0xff | buf[1] << 8 & 0xff00 | buf[2] << 16 & 0xff0000
				| buf[3] << 24 & 0xff000000;
	}
	
	// 8byte
	public static long getLong(byte[] buf) {
		// Each byte is widened to long before shifting, since an int shift count of 32 or more
		// would wrap.
		return buf[0] & 0xffL | (long) buf[1] << 8 & 0xff00L
				| (long) buf[2] << 16 & 0xff0000L | (long) buf[3] << 24
				& 0xff000000L | (long) buf[4] << 32 & 0xff00000000L
				| (long) buf[5] << 40 & 0xff0000000000L | (long) buf[6] << 48
				& 0xff000000000000L | (long) buf[7] << 56 & 0xff00000000000000L;
	}
	
	// 4byte
	public static float getFloat(byte[] buf) {
		return Float.intBitsToFloat(getInt(buf));
	}
	
	// 8byte
	public static double getDouble(byte[] buf) {
		long s=getLong(buf);
		System.out.println(s);
		return Double.longBitsToDouble(s);
	}
	
	// bytes automatically convert String
	public static String getString(byte[] bytes, String charsetName) {
		return new String(bytes, Charset.forName(charsetName));
	}
	
	// bytes automatically convert String
	public static String getString(byte[] bytes) {
		return getString(bytes, "UTF-8");
	}
}
