/*
 * A RelativeLayout joystick that inflates a wheel image and a knob image, moves the knob with the
 * finger, and reports its position to a RudderListener. Values go out as a Point with each axis
 * clamped to 0..255, where 128 is the centre. The knob radius, centre, wheel radius and offsets
 * are computed from the laid-out image sizes in onWindowFocusChanged and onVisibilityChanged, and
 * the 185 and 200 defaults apply until then. During a drag only the knob's x follows the finger; y
 * stays at the control point. setCtrlPoint lets code place the knob from 0..255 values, and
 * setHold parks it at the bottom of the wheel.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.MathUtils;
import com.zenrafen.rxdrone.R;

/**
 * 摇杆
 */
public class LeftRockerBgView extends RelativeLayout {

	/**
	 * 手指控制点
	 **/
	private Point mRockerPosition = new Point(185, 185);
	/**
	 * 遥感按钮坐标
	 **/
	private Point mCtrlPoint = new Point(185, 185);// 控制点
	/** 控制按键的起始坐标 **/
	private Point centerPoint = new Point(185, 185);
	/** 摇杆按钮半径 **/
	private int mRudderRadius = 40;
	/** 摇杆方向轮半径 **/
	private int mWheelRadius = 200;
	/**
	 * The diameter scales a knob offset into the 0..256 range sent to the listener, so it must
	 * stay twice mWheelRadius.
	 */
	private float mWheelDiameter = 200 * 2;
	private RudderListener listener = null;
	/** 动作类型 上下左右 **/
	public static final int ACTION_RUDDER = 1;
	/**
	 * In hold mode, releasing the finger recentres only x and keeps the knob's y.
	 */
	private boolean isHold;
	private ImageView rudderBtn, rudderBtnWheel;
	/**
	 * The top-left corner of the square around the wheel; subtracting it maps a knob position to
	 * 0..diameter.
	 */
	private int offsetX, offsetY;

	/**
	 * 队列大小
	 */
	private int queueLen = 9;
	/**
	 * Holds the 9 most recent x and y inputs, shifted on each new value.
	 */
	private float[] xQueue = new float[queueLen];
	private float[] yQueue = new float[queueLen];

	/**
	 * Refreshes the radius from the knob image width, which is 0 before layout.
	 */
	public int getmRudderRadius() {
		if (rudderBtn != null)
			mRudderRadius = rudderBtn.getWidth() / 2;
		return mRudderRadius;
	}

	public int getmWheelRadius() {
		if (rudderBtnWheel != null) {
			mWheelRadius = rudderBtnWheel.getWidth() / 2;
			mWheelDiameter = rudderBtnWheel.getWidth();
		}
		return mWheelRadius;
	}
	
	public int getWheelRadius(){
		return mWheelRadius;
	}
	
	/**
	 * The diameter is updated too, so touch scaling stays consistent.
	 */
	public void setWheelRadius(int radius){
		mWheelRadius = radius;
		mWheelDiameter = radius * 2;
	}
	
	public Point getCtrlPoint(){
		return mCtrlPoint;
	}
	
	/**
	 * The 0..255 inputs are scaled so 128 is the centre; with mWheelRadius 100 and offsetX 50,
	 * x=128 gives 128*100/128+50 = 150, the centre, and x=256 gives 250, the right edge.
	 */
	public void setCtrlPoint(Point point){
		/**
		 * 获取手指坐标数值，LayoutParams设置坐标值
		 **/
		//在滑动中更新控制器和方向盘的坐标
		int x = (int) (xAVGf(point.x) * mWheelRadius / 128f) + offsetX;
		int y = (int) (yAVGf(point.y) * mWheelRadius / 128f) + offsetY;

		mCtrlPoint = new Point(x, y);
		mRockerPosition = new Point(mCtrlPoint);
		this.setRockerPosition(mRockerPosition);
		postInvalidate();
	}
	

	public LeftRockerBgView(Context context) {
		super(context);
		this.mContext = context;
		initView();
		initQueue();
	}

	public LeftRockerBgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
		initView();
		initQueue();
		initValue(attrs);
	}

	/**
	 * Only this constructor also keeps the screen on and makes the view focusable.
	 */
	public LeftRockerBgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
		initQueue();
		initValue(attrs);
		this.setKeepScreenOn(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	// ===============代码声明==============
	private Context mContext;

	private void initValue(AttributeSet attrs) {

	}

	private void initView() {
		// mContext must already be set, because inflate adds the layout's children to this view.
		View.inflate(mContext, R.layout.widget_top_rudder, this);
		rudderBtnWheel = (ImageView) findViewById(R.id.rudderTBtnWheel);
		rudderBtn = (ImageView) findViewById(R.id.rudderTBtn);
	}

	public void setRudderListener(RudderListener l) {
		listener = l;
	}

	/**
	 * The knob is laid out as a square of side 2*mRudderRadius centred on the point.
	 */
	private void setRockerPosition(Point point) {
		if (point == null) {
			return;
		}
		int l = point.x - mRudderRadius;
		int t = point.y - mRudderRadius;
		int r = point.x + mRudderRadius;
		int b = point.y + mRudderRadius;
		rudderBtn.layout(l, t, r, b);
		rudderBtn.postInvalidate();
		LeftRockerBgView.this.postInvalidate();
	}

	/**
	 * 更新方向轮的位置
	 */
	public void setWheelPosition(Point point) {
		// The wheel's current width is used, so this only places it correctly after layout.
		int r1 = rudderBtnWheel.getWidth() / 2;
		int l1 = point.x - r1;
		int t1 = point.y - r1;
		int r2 = point.x + r1;
		int b2 = point.y + r1;
		rudderBtnWheel.layout(l1, t1, r2, b2);
		rudderBtnWheel.postInvalidate();
		LeftRockerBgView.this.postInvalidate();
	}

	/**
	 * Every event is consumed. A press outside the wheel radius returns at once, without moving
	 * the knob or notifying the listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		/**
		 * 当前的手指坐标数值
		 */
		Point cur = new Point((int) event.getX(), (int) event.getY());
		/**
		 * 摇杆中心点到手指坐标的长度 小于总长度为在圆内
		 */
		double tempLen = MathUtils.getLength(centerPoint.x, centerPoint.y, event.getX(), event.getY());

		//触摸事件 不超出方向轮范围
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (tempLen > mWheelRadius) {
				return true;
			}
			/**如果小球中心点小于摇杆背景的内圆的半径那么小球中心继续设置为摇杆背景的中心点**/
			mRockerPosition.set(mCtrlPoint.x, mCtrlPoint.y);
			// On a press the knob snaps to the control point and the listener gets the default
			// 128,128.
			down = true;
		}

		int xp = 128, yp = 128;// 默认为居中值
		//拖动事件 不超出方向轮范围
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Inside the radius the knob x follows the finger; outside, x comes from the border
			// point on the circle toward the finger, and y stays pinned in both cases.
			if (tempLen <= mWheelRadius) {
				/**如果小球中心点小于摇杆背景的内圆的半径那么小球中心继续设置为摇杆背景的中心点**/
				mRockerPosition.set((int) cur.x, mCtrlPoint.y);
			} else {
				/**当小球中心点大于摇杆背景的内圆的半径时触屏位置为摇杆背景圆周以内的位置**/
				Point b = MathUtils.getBorderPoint(mCtrlPoint, cur, mWheelRadius);
				if (!MathUtils.inCircle(b.x, b.y, mCtrlPoint, mWheelRadius)) {
					b = MathUtils.getBorderPoint(mCtrlPoint, cur, mWheelRadius);
				}
				mRockerPosition.set(b.x, mCtrlPoint.y);
			}

			/**获摇杆实际位置的坐标进行换算**/
			xp = (int) ((mRockerPosition.x - offsetX) * (256f / mWheelDiameter));
			// y is inverted so that higher on screen gives larger values; the pinned centre y
			// gives (200-100)*1.28 = 128.
			yp = (int) ((mWheelDiameter - (mRockerPosition.y - offsetY)) * (256f / mWheelDiameter));
		}

		//触摸抬起事件
		if (event.getAction() == MotionEvent.ACTION_UP) {
			/**当触屏抬起时，摇杆归位**/
			if (isHold) {
				mRockerPosition = new Point(mCtrlPoint.x, mRockerPosition.y);
			} else {
				mRockerPosition = new Point(mCtrlPoint);
			}
			// On release y is not inverted; at the centre both axes give 128, and after setHold y
			// gives (R+R)/(2R)*256 = 256, which is clamped to 255.
			xp = (int) ((mRockerPosition.x - offsetX) / (mWheelRadius * 2f) * 256f);
			yp = (int) ((mRockerPosition.y - offsetY) / (mWheelRadius * 2f) * 256f);
			down = false;
		}

		/**设置小按钮新触屏的位置来更新摇杆按钮的位置**/
		if (mRockerPosition != null) {
			this.setRockerPosition(mRockerPosition);
			if (listener != null) {
				// Both axes are clamped to 0..255 before the listener call, since finger and
				// border positions can map slightly outside the range.
				if (yp > 255)
					yp = 255;
				else if (yp < 0)
					yp = 0;
				if (xp > 255)
					xp = 255;
				else if (xp < 0)
					xp = 0;
				listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(xp, yp));
			}
		}
		this.postInvalidate();
		return true;
	}

	/**
	 * Hold moves the knob one wheel radius below the control point.
	 */
	public void setHold(boolean b) {
		isHold = b;
		if (isHold) {
			mRockerPosition = new Point(mCtrlPoint.x, mCtrlPoint.y + getWheelRadius());
		} else {
			mRockerPosition = new Point(mCtrlPoint);
		}
		this.setRockerPosition(mRockerPosition);
	}

	/**
	 * @param hasWindowFocus
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Geometry is recomputed only once the knob has a nonzero width. With a 400 px wheel and
		// an 80 px knob, the wheel radius becomes 200 - 64 = 136.
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			if (rudderBtn != null && rudderBtn.getWidth() != 0) {
				mRudderRadius = rudderBtn.getWidth() / 2;
				//求圆心点，即小按钮初始的位置
				mCtrlPoint = new Point(rudderBtn.getLeft() + mRudderRadius, rudderBtn.getTop() + mRudderRadius);
				// centerPoint and mCtrlPoint end up as the same Point object.
				centerPoint = mCtrlPoint;
				mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - rudderBtn.getWidth() * 0.8);
				mWheelDiameter = mWheelRadius * 2;
				offsetX = mCtrlPoint.x - mWheelRadius;
				offsetY = mCtrlPoint.y - mWheelRadius;
				LeftRockerBgView.this.postInvalidate();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The same geometry as in onWindowFocusChanged is recomputed here, so the values stay
		// right when the view becomes visible again.
		if (rudderBtn == null || rudderBtn.getWidth() == 0) {
			return;
		}
		mRudderRadius = rudderBtn.getWidth() / 2;
		//求圆心点，即小按钮初始的位置
		mCtrlPoint = new Point(rudderBtn.getLeft() + mRudderRadius, rudderBtn.getTop() + mRudderRadius);
		centerPoint = mCtrlPoint;
		mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - rudderBtn.getWidth() * 0.8);
		mWheelDiameter = mWheelRadius * 2;
		offsetX = mCtrlPoint.x - mWheelRadius;
		offsetY = mCtrlPoint.y - mWheelRadius;
	}

	public void setSpeed(int s) {

	}

	/**
	 * @return 是否处于按下状态
	 */
	public boolean getState() {
		return down;
	}

	private boolean down = false;

	/**
	 * 清空x、y队列
	 */
	private void initQueue() {
		// Both queues start at zero, so early averages are pulled toward 0.
		for (int i = 0; i < queueLen; i++) {
			xQueue[i] = 0;
		}

		for (int i = 0; i < queueLen; i++) {
			yQueue[i] = 0;
		}
	}

	/**
	 * 返回x平均值
	 *
	 * @return 返回x平均值
	 */
	private float xAVG(float x) {
		// The queue shifts left and the new value goes last, and the 9 entries are averaged; from
		// all zeros, adding 90 gives 10.
		float sx = 0;
		for (int i = 1; i < queueLen; i++) {
			sx += (xQueue[i - 1] = xQueue[i]);
		}
		xQueue[queueLen - 1] = x;

		sx += x;

		return sx / queueLen;
	}

	/**
	 * 返回y平均值
	 *
	 * @return 返回y平均值
	 */
	private float yAVG(float y) {
		// This works like xAVG on the y queue.
		float sy = 0;
		for (int i = 1; i < queueLen; i++) {
			sy += (yQueue[i - 1] = yQueue[i]);
		}
		yQueue[queueLen - 1] = y;

		sy += y;

		return sy / queueLen;
	}

	/**
	 * The value is recorded in the queue but returned unchanged, so setCtrlPoint gets no
	 * smoothing.
	 */
	private float xAVGf(float x) {
		for (int i = 1; i < queueLen; i++) {
			xQueue[i - 1] = xQueue[i];
		}
		xQueue[queueLen - 1] = x;
		return x;
	}

	private float yAVGf(float y) {
		for (int i = 1; i < queueLen; i++) {
			yQueue[i - 1] = yQueue[i];
		}
		yQueue[queueLen - 1] = y;
		return y;
	}

}
