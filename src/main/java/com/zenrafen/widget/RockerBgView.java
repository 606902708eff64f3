/*
 * Draws an on-screen joystick from two inflated images, a wheel and a knob, and turns touches into
 * a pair of channel values that go to a RudderListener with ACTION_RUDDER. onWindowFocusChanged or
 * setPosi must run once the images are laid out, because they measure the wheel centre, the travel
 * radius and the offsets that every channel mapping uses. onTouchEvent and onTouchHide move the
 * knob within the travel circle, pin it to one axis in motion or single-channel mode, and scale
 * its position according to speed. setCtrlPoint works the other way, placing the knob from channel
 * values without notifying the listener. The line-drawing, hold, isGun and isSingleChannel flags
 * change both the touch handling and the chosen background images.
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

public class RockerBgView extends RelativeLayout {
    private static final String TAG = "RockerBgView";
    /**
     * Action code passed with every listener callback from this view.
     */
    public static final int ACTION_RUDDER = 1;

    /**
     * Set through setMotionBackground; in onTouchEvent it locks the knob to one axis and sends 128
     * on the other. isSingleVertical starts true and no method here assigns it, so that axis is y.
     */
    private boolean isMotion;//体感模式
    private boolean mReady;
    private Context mContext;

    // 摇杆的坐标
    private Point mRockerPosition = new Point(185, 185);
    // 摇杆背景圆的圆心坐标
    private Point mCtrlPoint = new Point(185, 185);
    /**
     * Centre measured from the laid-out wheel image. mCtrlPoint follows the touch point while line
     * drawing is on and returns to this point when it is switched off.
     */
    private Point cCtrlPoint = new Point(185, 185);

    // 摇杆的半径，摇杆背景圆的半径
    private int mRudderRadius = 69, mWheelRadius = 240;

    /**
     * May stay null; every notification is skipped then.
     */
    private RudderListener listener = null;
    //均值滤波相关
    private int queueLen = 9;
    /**
     * Both arrays must hold at least queueLen entries, since the filter methods index up to
     * queueLen - 1.
     */
    private float[] xQueue = new float[9];
    private float[] yQueue = new float[9];
    /**
     * True from an ACTION_DOWN inside the travel circle until ACTION_UP; read through getState.
     */
    private boolean down = false;

    private ImageView rudderBtnWheel, rudderBtn;

    // 绘制边框所在的XY轴坐标
    private int offsetX, offsetY;
    // 默认移动速率
    private int speed = 2;

    // 是否为单通道油门模式
    private boolean isSingleVertical = true;
    //是否为单通道舵机模式
    private boolean isSingleChannel = false;
    //是否为单枪手
    private boolean isGun = false;

    private boolean isDrawLine;//是否绘制边框

    private boolean isHold;//卡杆功能
    
    /**
     * Shift of the wheel centre away from cCtrlPoint after line drawing moved the wheel to the
     * touch point. Subtracting it in the channel formulas makes the relocated centre still map to
     * mid-scale.
     */
    int offetx = 0;
    int offety = 0;
    /**
     * True only while ACTION_MOVE events stay inside the travel circle; cleared when a move leaves
     * it, on a down outside it and on release.
     */
    private boolean motionReady = false;

    public RockerBgView(Context context) {
        super(context);
        mContext = context;
        isMotion = false;
        mReady = false;
        initQueue();
        this.setKeepScreenOn(true);
        // initView must run before any background or visibility setter, because those setters
        // dereference the two ImageViews it looks up.
        initView();
        setFocusable(true);              //设置可获得焦点
        setFocusableInTouchMode(true);   //设置可触摸获得焦点
    }

    public RockerBgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        isMotion = false;
        mReady = false;
        initView();
        initQueue();
        initValue(attrs);
        this.setKeepScreenOn(true);
        setFocusable(true);              //设置可获得焦点
        setFocusableInTouchMode(true);   //设置可触摸获得焦点
    }

    public RockerBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        isMotion = false;
        mReady = false;
        initView();
        initQueue();
        initValue(attrs);
    }

    private void initValue(AttributeSet attrs) {
    }

    /**
     * Side effect: replaces mRudderRadius with half the knob's current width, which
     * setRockerPosition then uses for layout.
     */
    public int getmRudderRadius() {
        if (null != rudderBtn) {
            mRudderRadius = rudderBtn.getWidth() / 2;
        }
        return mRudderRadius;
    }

    /**
     * Side effect: replaces mWheelRadius, the travel radius used by every touch mapping, with half
     * the wheel image's width. That is larger than the radius onWindowFocusChanged computes.
     */
    public int getmWheelRadius() {
        if (null != rudderBtnWheel) {
            mWheelRadius = rudderBtnWheel.getWidth() / 2;
        }
        return mWheelRadius;
    }

    /**
     * 设置摇杆默认移动速率
     * @param speed
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getWheelRadius() {
        return mWheelRadius;
    }

    /**
     * 设置摇杆活动半径
     * @param mWheelRadius
     */
    public void setWheelRadius(int mWheelRadius) {
        this.mWheelRadius = mWheelRadius;
    }

    public Point getCtrlPoint() {
        return mCtrlPoint;
    }

    /**
     * 单通道摇杆控制
     * @param point
     */
    public void setCtrlPoint(Point point) {
        int x = 0;
        int y = 0;
        // Channel values on a 0..256 scale become pixels. With mWheelRadius 100 and offsetX =
        // centre - 100, x 128 gives offsetX + 100 (the centre) and x 0 gives the left edge of
        // travel. xAVGf stores the value but returns it unchanged, so no smoothing happens.
        x = (int) (xAVGf(point.x) * mWheelRadius / 128) + offsetX;
        y = (int) (yAVGf(point.y) * mWheelRadius / 128) + offsetY;

        mCtrlPoint = new Point(x, y);
        // A copy rather than a shared object: onTouchEvent mutates mRockerPosition with set, which
        // would otherwise drag the centre along with it.
        mRockerPosition = new Point(mCtrlPoint);
        setRockerPosition(mRockerPosition);
        postInvalidate();
    }

    public void resetRocker() {
        if (null != listener) {
            // Sends the mid-scale pair (128, 128) without moving the knob image.
            listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(128, 128));
        }
    }

    private void initView() {
        View.inflate(mContext, R.layout.widget_rx_rudder, this);
        rudderBtnWheel = (ImageView) findViewById(R.id.rudderBtnWheel);
        rudderBtn = (ImageView) findViewById(R.id.rudderBtn);
    }

    public void setMotionBackground(boolean isSwitch){
        mReady = true;
        // Motion mode uses its own wheel image and an oval knob. Leaving it restores the image
        // chosen by isGun and isSingleChannel, the same choice setRightHandBackground makes.
        if(isSwitch){
            isMotion = isSwitch;
            rudderBtnWheel.setBackgroundResource(R.mipmap.bg_body_feeling1);
            rudderBtn.setBackgroundResource(R.drawable.bg_oval);
        }else{
            isMotion = isSwitch;
            if(isGun){
                //右手油门
                if (isSingleChannel) {
                    rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_v_bg);
                }
                else{
                    rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
                }
            }else{
                //右手舵机
                if(isSingleChannel){
                    rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_h_bg);
                }
                else{
                    rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
                }
            }
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }
    }

    /**
     * 设置是否为单通道舵机
     * @param isSingleChannal
     */
    public void setSingleChannalBackgroundState(boolean isSingleChannal){
        // Only stores the flag. Backgrounds change at the next setRightHandBackground or
        // setMotionBackground call, while touch handling uses the flag at once.
        this.isSingleChannel = isSingleChannal;
    }

    public void setRightHandBackground(boolean isGun){
        mReady = true;
        // isGun also picks the locked axis in single-channel touch handling: y when true, x when
        // false.
        this.isGun = isGun;
        if(isGun){
            //右手油门
            if (isSingleChannel) {
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_v_bg);
                rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
            }
            else{
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
                rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
            }
        }else{
            //右手舵机
            if(isSingleChannel){
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_h_bg);
                rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
            }
            else{
                rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
                rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
            }
        }
    }

    /**
     * 背景模式控制
     * @param isShow
     */
    public void setBackgroundRise(boolean isShow){
        // Unlike setRightHandBackground, this ignores isGun and isSingleChannel and records no
        // flag.
        if(isShow){
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel_y);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }else{
            rudderBtnWheel.setBackgroundResource(R.mipmap.rocker_wheel);
            rudderBtn.setBackgroundResource(R.mipmap.rocker_btn);
        }
    }

    /**
     * 摇杆可视度
     * @param bool
     */
    public void setWheelVisib(boolean bool) {
        if (bool) {
            rudderBtnWheel.setVisibility(View.VISIBLE);
            rudderBtn.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the images take no space while hidden.
            rudderBtnWheel.setVisibility(View.GONE);
            rudderBtn.setVisibility(View.GONE);
        }
    }

    public void setRudderListener(RudderListener listener) {
        this.listener = listener;
    }

    /**
     * Centres the knob on newPoint as a square of side 2 * mRudderRadius by calling layout
     * directly, so a later layout pass of this RelativeLayout can move it back.
     */
    private void setRockerPosition(Point newPoint) {
        if (newPoint == null) {
            return;
        }
        int mTop = newPoint.y - mRudderRadius;
        int mLeft = newPoint.x - mRudderRadius;
        int mRight = newPoint.x + mRudderRadius;
        int mBottom = newPoint.y + mRudderRadius;
        rudderBtn.layout(mLeft, mTop, mRight, mBottom);
        rudderBtn.postInvalidate();
        postInvalidate();
    }


    public void setWheelPosition(Point newPoint) {
        // The local half-width of the wheel image shadows the field, so mRudderRadius itself is
        // left untouched.
        int mRudderRadius = rudderBtnWheel.getWidth() / 2;
        int mTop = newPoint.y - mRudderRadius;
        int mLeft = newPoint.x - mRudderRadius;
        int mRight = newPoint.x + mRudderRadius;
        int mBottom = newPoint.y + mRudderRadius;
        rudderBtnWheel.layout(mLeft, mTop, mRight, mBottom);
        rudderBtnWheel.postInvalidate();
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float newX = event.getX();
        float newY = event.getY();
        int channelX = 128;
        int channelY = 128;
        // Measured from mCtrlPoint as it stood when the event arrived, before any recentring
        // below.
        int lenght = (int) MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y,
                newX, newY);
        // These second-pointer events cause no knob move and no callback, but the method still
        // consumes them.
        if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN
                || event.getAction() == MotionEvent.ACTION_POINTER_2_UP) {
            // 第二根手指按下或抬起时不处理
        } else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if(isDrawLine) {
                    // Records how far the touch is from the laid-out centre. The wheel and knob
                    // then jump to the touch point, which becomes the new centre.
                    offetx = (int) newX - cCtrlPoint.x;
                    offety = (int) newY - cCtrlPoint.y;
                    setWheelPosition(new Point((int) newX, (int) newY));
                    setRockerPosition(new Point((int) newX, (int) newY));
                    mCtrlPoint = new Point((int) newX, (int) newY);
                }
                // A down outside the travel circle is consumed without moving the knob, notifying
                // the listener or setting down.
                if (lenght > mWheelRadius) {
                    motionReady = false;
                    return true;
                }
                // The knob starts at the centre and both channels keep their 128 defaults, so the
                // listener receives (128, 128).
                mRockerPosition.set(mCtrlPoint.x, mCtrlPoint.y);

                down = true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Inside the circle the knob follows the finger, except that motion mode and
                // single-channel mode pin one coordinate to the centre.
                if (lenght <= mWheelRadius) {
                    motionReady = true;
                    if (isMotion) {
                        if (isSingleVertical) {
                            mRockerPosition.set(mCtrlPoint.x, (int) newY);
                        } else {
                            mRockerPosition.set((int) newX, mCtrlPoint.y);
                        }
                    } else {
                        if (isSingleChannel) {
                            if (isGun) {
                                mRockerPosition.set(mCtrlPoint.x, (int) newY);
                            } else {
                                mRockerPosition.set((int) newX, mCtrlPoint.y);
                            }

                        } else {
                            mRockerPosition.set((int) newX, (int) newY);
                        }
                    }
                } else {
                    motionReady = false;
                    // Outside the circle the target comes from MathUtils.getBorderPoint for the
                    // centre, the touch and mWheelRadius. The same axis locks then apply.
                    Point point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) newX, (int) newY),
                            mWheelRadius);
                    if (!MathUtils.inCircle(point.x, point.y, mCtrlPoint,
                            mWheelRadius)) {
                        point = MathUtils.getBorderPoint(mCtrlPoint, new Point(
                                (int) newX, (int) newY), mWheelRadius);
                    }
                    if (isMotion) {
                        if (isSingleVertical) {
                            mRockerPosition.set(mCtrlPoint.x, point.y);
                        } else {
                            mRockerPosition.set(point.x, mCtrlPoint.y);
                        }
                    } else {
                        if (isSingleChannel) {
                            if (isGun) {
                                mRockerPosition.set(mCtrlPoint.x, point.y);
                            } else {
                                mRockerPosition.set(point.x, mCtrlPoint.y);
                            }
                        } else {
                            mRockerPosition.set(point.x, point.y);
                        }
                    }
                }
                // With zero offsets, travel spans offsetX to offsetX + 2R. For R = 100, the centre
                // gives channelX 256/200*100 = 128 and channelY 255/200*100 = 127. The top edge
                // gives channelY 255, so screen y is inverted. Any speed other than 0, 1 or 2
                // leaves both channels at 128.
                if (speed == 2) {
                    channelX = (int) (0 + 256 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
                    channelY = (int) (0 + 255 / (2f * mWheelRadius)
                            * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));

                }
                // Narrower output range: the centre gives 50 + 156/2 = 128, and the edges give 50
                // and 206.
                if (speed == 1) {
                    channelX = (int) (50 + 156 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
                    channelY = (int) (50 + 156 / (2f * mWheelRadius)
                            * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));

                }
                // Narrowest output range: the centre gives 90 + 76/2 = 128, and the edges give 90
                // and 166.
                if (speed == 0) {
                    channelX = (int) (90 + 76 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
                    channelY = (int) (90 + 76 / (2f * mWheelRadius)
                            * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                motionReady = false;
                // With hold, the knob springs back on x only and keeps its height on y.
                if (isHold) {
                    mRockerPosition = new Point(mCtrlPoint.x, mRockerPosition.y);
                } else {
                    mRockerPosition = new Point(mCtrlPoint);
                }
                // On release the knob is back at the centre on x, so channelX = 256 * R / (2R) =
                // 128. Without hold, channelY is 128 too. With hold, y keeps the knob's height,
                // inverted as in the move mapping.
                channelX = (int) (256 * (mRockerPosition.x - offetx - offsetX) / (2 * (float) mWheelRadius));
                channelY = (int) (256 * (2 * mWheelRadius - (mRockerPosition.y - offety - offsetY)) / (2 * (float) mWheelRadius));
                down = false;

            }

            if (mRockerPosition != null) {
                setRockerPosition(mRockerPosition);
                if (listener != null) {
                    // Speed 2 reaches 256 at the right edge of travel, one past the 0..255 range,
                    // so all values are clamped before sending.
                    if (channelY > 255) {
                        channelY = 255;
                    }
                    if (channelY < 0) {
                        channelY = 0;
                    }
                    if (channelX > 255) {
                        channelX = 255;
                    }
                    if (channelX < 0) {
                        channelX = 0;
                    }
                    // Motion mode sends 128 on the axis it does not use.
                    if (isMotion) {
                        if (isSingleVertical) {
                            listener.onSteeringWheelChanged(ACTION_RUDDER,
                                    new Point(128, channelY));
                        } else {
                            listener.onSteeringWheelChanged(ACTION_RUDDER,
                                    new Point(channelX, 128));
                        }
                    } else {
                        listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(
                                channelX, channelY));
                    }

                }
            }
            postInvalidate();
        }
        // Every event is consumed, including the ignored ones and downs outside the circle.
        return true;
    }

    //隐藏后划动
    public void onTouchHide(float newX, float newY) {
        // Runs the ACTION_MOVE handling for caller-supplied coordinates, minus motion mode. No
        // DOWN or UP step runs, so the caller must re-centre the knob itself. motionReady can be
        // cleared here but is never set.
        int channelX = 128;
        int channelY = 128;
        int lenght = (int) MathUtils.getLength(mCtrlPoint.x, mCtrlPoint.y,
                newX, newY);
        if (lenght <= mWheelRadius) {
            if (isSingleChannel) {
                if (isGun) {
                    mRockerPosition.set(mCtrlPoint.x, (int) newY);
                } else {
                    mRockerPosition.set((int) newX, mCtrlPoint.y);
                }

            } else {
                mRockerPosition.set((int) newX, (int) newY);
            }
        } else {
            motionReady = false;
            Point point = MathUtils.getBorderPoint(mCtrlPoint, new Point((int) newX, (int) newY),
                    mWheelRadius);
            if (!MathUtils.inCircle(point.x, point.y, mCtrlPoint,
                    mWheelRadius)) {
                point = MathUtils.getBorderPoint(mCtrlPoint, new Point(
                        (int) newX, (int) newY), mWheelRadius);
            }

            if (isSingleChannel) {
                if (isGun) {
                    mRockerPosition.set(mCtrlPoint.x, point.y);
                } else {
                    mRockerPosition.set(point.x, mCtrlPoint.y);
                }
            } else {
                mRockerPosition.set(point.x, point.y);
            }

        }
        // The same speed mappings as onTouchEvent, giving 128 at the centre for each speed.
        if (speed == 2) {
            channelX = (int) (0 + 256 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
            channelY = (int) (0 + 255 / (2f * mWheelRadius)
                    * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));

        }
        if (speed == 1) {
            channelX = (int) (50 + 156 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
            channelY = (int) (50 + 156 / (2f * mWheelRadius)
                    * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));

        }
        if (speed == 0) {
            channelX = (int) (90 + 76 / (2f * mWheelRadius) * (mRockerPosition.x - offetx - offsetX));
            channelY = (int) (90 + 76 / (2f * mWheelRadius)
                    * (2f * mWheelRadius - (mRockerPosition.y - offety - offsetY)));
        }
        if (mRockerPosition != null) {
            setRockerPosition(mRockerPosition);
            if (listener != null) {
                // Clamp to 0..255, as onTouchEvent does.
                channelX = Math.max(0, Math.min(255, channelX));
                channelY = Math.max(0, Math.min(255, channelY));
                listener.onSteeringWheelChanged(ACTION_RUDDER, new Point(
                        channelX, channelY));
            }
        }
        postInvalidate();
    }

    //是否开启画线
    public void setDrawLineEnable(boolean isEnable) {
        isDrawLine = isEnable;
        // Turning line drawing off undoes any recentring: the offsets go to zero and both images
        // return to the laid-out centre.
        if (!isDrawLine) {
            offetx = 0;
            offety = 0;
            // This shares the cCtrlPoint object, which works because mCtrlPoint is only ever
            // replaced in this class, never changed through set.
            mCtrlPoint = cCtrlPoint;
            setWheelPosition(mCtrlPoint);
            setRockerPosition(mCtrlPoint);
        }
    }

    //是否开启卡杆
    public void setHold(boolean isEnable) {
        isHold = isEnable;
        if (isHold) {
            // Android y grows downward, so centre y + radius parks the knob at the bottom of
            // travel. With zero offsets, the speed 2 mapping there gives channelY 255/(2R) * (2R -
            // 2R) = 0. The listener is not called here.
            mRockerPosition = new Point(mCtrlPoint.x, mCtrlPoint.y + getWheelRadius());
        } else {
            mRockerPosition = new Point(mCtrlPoint);
        }
        setRockerPosition(mRockerPosition);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            if (null != rudderBtn) {
                // Width 0 means the images are not laid out yet; returning keeps the current radii
                // and centre instead of zero measurements.
                if (0 == rudderBtn.getWidth())
                    return;
                mRudderRadius = rudderBtn.getWidth() / 2;
                mCtrlPoint = new Point(rudderBtnWheel.getLeft()
                        + rudderBtnWheel.getWidth() / 2,
                        rudderBtnWheel.getTop() + rudderBtnWheel.getHeight()
                                / 2);
                cCtrlPoint = mCtrlPoint;

                // The travel radius is half the wheel width minus 0.8 of the knob width; for
                // example, wheel 300 and knob 100 give 150 - 80 = 70.
                mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - (rudderBtn
                        .getWidth() * 0.8));
                // The top-left corner of the square of side 2R around the centre, which is the
                // origin of every channel mapping.
                offsetX = mCtrlPoint.x - mWheelRadius;
                offsetY = mCtrlPoint.y - mWheelRadius;
                postInvalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    public boolean getState() {
        return down;
    }

    public boolean getMotionReady(){
        return motionReady;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Makes the same measurements as onWindowFocusChanged but without the zero-width check, so it
     * must be called only after layout. Otherwise the travel radius becomes 0 and the channel
     * formulas divide by zero.
     */
    public void setPosi() {
        mRudderRadius = rudderBtn.getWidth() / 2;
        mCtrlPoint = new Point(rudderBtnWheel.getLeft()
                + rudderBtnWheel.getWidth() / 2, rudderBtnWheel.getTop()
                + rudderBtnWheel.getHeight() / 2);
        cCtrlPoint = mCtrlPoint;

        mWheelRadius = (int) (rudderBtnWheel.getWidth() / 2 - (rudderBtn
                .getWidth() * 0.8));
        offsetX = mCtrlPoint.x - mWheelRadius;
        offsetY = mCtrlPoint.y - mWheelRadius;
        postInvalidate();
    }


    private void initQueue() {
        for (int i = 0; i < queueLen; i++) {
            xQueue[i] = 0;
        }
        for (int i = 0; i < queueLen; i++) {
            yQueue[i] = 0;
        }
    }

    /**
     * Moving average over the last queueLen values: it shifts the window left, drops the oldest
     * value, appends newData and divides the window's sum by queueLen. Starting from all zeros, a
     * first value of 9 returns 1.
     */
    private float xAVG(float newData) {
        float sum = 0;
        float ret = 0;
        for (int i = 1; i < queueLen; i++) {
            sum += xQueue[i];
            xQueue[i - 1] = xQueue[i];
        }
        xQueue[queueLen - 1] = newData;
        ret = (float) ((float) (sum + newData) / queueLen);
        return ret;
    }

    /**
     * The same moving-average filter for the y window.
     */
    private float yAVG(float newData) {
        float sum = 0;
        float ret = 0;
        for (int i = 1; i < queueLen; i++) {
            sum += yQueue[i];
            yQueue[i - 1] = yQueue[i];
        }
        yQueue[queueLen - 1] = newData;
        ret = (float) ((float) (sum + newData) / queueLen);
        return ret;
    }

    /**
     * Keeps the x window up to date but returns newData unchanged.
     */
    private float xAVGf(float newData) {
        for (int i = 1; i < queueLen; i++) {
            xQueue[i - 1] = xQueue[i];
        }
        xQueue[queueLen - 1] = newData;
        return newData;
    }

    /**
     * Keeps the y window up to date but returns newData unchanged.
     */
    private float yAVGf(float newData) {
        for (int i = 1; i < queueLen; i++) {
            yQueue[i - 1] = yQueue[i];
        }
        yQueue[queueLen - 1] = newData;
        return newData;
    }
}
