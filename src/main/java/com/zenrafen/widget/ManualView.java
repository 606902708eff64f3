/*
 * Builds a two-handed flight-control overlay that turns stick drags, on-screen buttons, path
 * drawing and device tilt into four channel values, each centred at 128 within 0 to 255, and hands
 * them to a MsgCallback. The stick listeners, the shared touch listener and the gravity-sensor
 * listener all write the same channel1 to channel4 fields and then call sendValue, which packs the
 * current four values into a fresh Message. Releasing a control sets its channel back to 128 and
 * calls resetValue, which sends an empty message to onReset. setMode picks one of four layouts
 * (classic buttons, motion, dual stick, hidden) from rockerMode, isRight, isDrawline and
 * rockerBackground, so those flags must be set before it runs or be reapplied through it, as
 * setDrawLineEnable does. Tilt input only flows after initSensor has registered the listener and
 * while motionPress is true; uninitSensor removes the listener.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fh.listener.RudderListener;
import com.fh.util.Dbug;
import com.fh.util.MsgCallback;
import com.zenrafen.rxdrone.R;

public class ManualView extends RelativeLayout {
	private static final String tag = "com.zenrafen.widget.ManualView";

    /**
     * All four channels start at the centre value 128; handlers push them toward 0 or 255, and
     * release paths restore 128.
     */
    private int channel1 = 128; //横滚
    private int channel2 = 128; //俯仰
    private int channel3 = 128; //油门
    private int channel4 = 128; //航向

    private int speed = 2;
    private PathView leftPathView;
    private PathView rightPathView;
    private RockerBgView leftRudder;
    private RockerBgView rightRudder;
    private LeftRockerBgView topRudder;
    private View leftPress;
    private View rightPress;
    private View hide_left;
    private View hide_right;
    /**
     * Layout last chosen by setMode or a mode setter; every disabling branch of the private mode
     * setters falls back to 2, and setDrawLineEnable replays whatever value is stored here.
     */
    private int rockerMode = 2;
    /**
     * Chooses which stick carries which channels: when true the left stick and the left path view
     * write channel1 and channel2 while the right stick writes channel4 and channel3; when false
     * the two sticks swap roles.
     */
    private boolean isRight;
    /**
     * Half of this view's width, refreshed on focus and size changes; setRightWheelPosition adds
     * it to x when it lays out the right wheel.
     */
    private int manualViewWidth;
    /**
     * When true, the layout code swaps the stick, button layout or hidden area on the
     * channel1/channel2 side for its path view, whose listener writes those same two channels.
     */
    private boolean isDrawline;
    private Context mContext;
    /**
     * Value 1 also hides the classic pitch buttons and the top stick in classic mode, and shows
     * both press areas in motion mode.
     */
    private int rockerBackground = 0;//1:单通道背景
//  RockerMode 0:经典模式 1:体感模式 2:双摇杆 3:隐藏模式 
    private boolean isMotion = false;//判断体感模式是否开启标志位
    /**
     * Gate for tilt input: onSensorChanged returns early while this is false, and in motion mode
     * the rudder point setters recentre the stick instead of following the given point.
     */
    private boolean motionPress = false;
    /**
     * When false, setMotionPress pins motionPress to true and touches on the press areas no longer
     * change it.
     */
    private boolean enableMotionPress = true;
    /**
     * Offset from the screen point of a hidden-mode touch to the top-left corner of the wheel laid
     * out under it; subtracting it on each move gives coordinates inside the wheel.
     */
    private float xLeftEvent;
    private float yLeftEvent;
    private float xRightEvent;
    private float yRightEvent;
    /**
     * Half a wheel's width; the wheel placement methods recompute it from the stick being placed,
     * so the offsets computed right after them use that stick's size.
     */
    private int mWheelRadius;
    
    /**
     * End values for the classic roll and pitch buttons; the throttle buttons write 255 and 0
     * directly.
     */
    private int channelClassical_max = 255;
    private int channelClassical_min = 0;
    
    RelativeLayout classicLeft;
    RelativeLayout classicRight;
    RelativeLayout rightClassicLeft;
    RelativeLayout rightClassicRight;
    ImageView leftUp;
    ImageView leftDown;
    ImageView leftRLeft;
    ImageView leftRRight;
    ImageView leftRUp;
    ImageView leftRDown;
    
    ImageView rightUp;
    ImageView rightDown;
    ImageView rightLLeft;
    ImageView rightLRight;
    ImageView rightLUp;
    ImageView rightLDown;
    
    private int mClickhide = 0;//隐藏模式点击次数
    /**
     * Counts classic and hidden touches that went down but have not come up yet; when it falls
     * back to 0 on a release, classicalSend is cleared.
     */
    private int classicalClickNum = 0;
    private boolean classicalSend;

	/**
	 * Each constructor runs initView first because its inflate call creates every child that
	 * initClassicalBtn and topRudderInit look up; the order must stay the same in all three.
	 */
	public ManualView(Context context) {
		super(context);
		mContext = context;
		initView(context);
		initClassicalBtn();
		topRudderInit();
	}

	public ManualView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
		initClassicalBtn();
		topRudderInit();
	}

	public ManualView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(context);
		initClassicalBtn();
		topRudderInit();
	}

	/**
	 * Inflates the layout into this view, then wires the two path views, the two sticks and the
	 * four touch areas to their listeners.
	 */
	private void initView(Context context) {
		inflate(context, R.layout.view_rx_manual, this);

		leftPathView = findViewById(R.id.rocker_left_pathview);
		rightPathView = findViewById(R.id.rocker_right_pathview);
        // Both path views share one listener, so either of them feeds channel1 and channel2.
        leftPathView.setRudderListener(rudderListenerPath);
        rightPathView.setRudderListener(rudderListenerPath);
		hide_left = findViewById(R.id.hide_left);
		hide_right = findViewById(R.id.hide_right);
		leftPress = findViewById(R.id.leftmotion_press);
		rightPress = findViewById(R.id.rightmotion_press);
		
		leftRudder = findViewById(R.id.leftRudder);
		rightRudder = findViewById(R.id.rightRudder);
		// The left stick's x and y become roll and pitch when isRight is set, and yaw and throttle
		// otherwise; every change sends all four channels, including the two this stick did not
		// touch.
		leftRudder.setRudderListener(new RudderListener() {

			@Override
	        public void onSteeringWheelChanged(int action, Point currentPoint) {
                if(isRight) {
                    channel1 = currentPoint.x;
                    channel2 = currentPoint.y;
                } else {
                    channel4 = currentPoint.x;
                    channel3 = currentPoint.y;
                }
                sendValue();
	        }
        });
		
		// Mirror of the left stick: yaw and throttle when isRight is set, roll and pitch
		// otherwise.
		rightRudder.setRudderListener(new RudderListener() {

			@Override
	        public void onSteeringWheelChanged(int action, Point currentPoint) {
                if(isRight) {
                    channel4 = currentPoint.x;
                    channel3 = currentPoint.y;
                } else {
                    channel1 = currentPoint.x;
                    channel2 = currentPoint.y;
                } 
                sendValue();
	        }
        });
		
		// All four areas share touchListener, which tells them apart by view id.
		leftPress.setOnTouchListener(touchListener);
		rightPress.setOnTouchListener(touchListener);
        hide_left.setOnTouchListener(touchListener);
        hide_right.setOnTouchListener(touchListener);
	}
	
    /**
     * The top stick writes only its x coordinate to channel4, and only while it is visible, so a
     * top stick that has been hidden cannot change yaw.
     */
    private void topRudderInit() {
        topRudder = findViewById(R.id.topRudder);
        topRudder.setRudderListener(new RudderListener() {

            @Override
            public void onSteeringWheelChanged(int direction, Point currentPoint) {
                if(topRudder.getVisibility() == View.VISIBLE){
                    channel4 = currentPoint.x;
                    sendValue();
                }
            }

        });
    }
	/**
	 * Looks up the left-hand and right-hand classic layouts and their six buttons each; the two
	 * sets map to the same event codes in touchListener, so either layout drives the same
	 * channels.
	 */
	private void initClassicalBtn() {
		classicLeft = findViewById(R.id.classic_left_layout);
		classicRight = findViewById(R.id.classic_right_layout);
		
		rightClassicLeft = findViewById(R.id.righthand_classic_left_layout);
		rightClassicRight = findViewById(R.id.righthand_classic_right_layout);
		
		leftUp = findViewById(R.id.left_up_img);
		leftDown = findViewById(R.id.left_down_img);
		leftRLeft = findViewById(R.id.roll_left_img);
		leftRRight = findViewById(R.id.roll_right_img);
		leftRUp = findViewById(R.id.pitch_up_img);
		leftRDown = findViewById(R.id.pitch_down_img);
		
		rightUp = findViewById(R.id.left_up_imgr);
		rightDown = findViewById(R.id.left_down_imgr);
		rightLLeft = findViewById(R.id.roll_left_imgr);
		rightLRight = findViewById(R.id.roll_right_imgr);
		rightLUp = findViewById(R.id.pitch_up_imgr);
		rightLDown = findViewById(R.id.pitch_down_imgr);
		
		leftUp.setOnTouchListener(touchListener);
		leftDown.setOnTouchListener(touchListener);
		leftRLeft.setOnTouchListener(touchListener);
		leftRRight.setOnTouchListener(touchListener);
		leftRUp.setOnTouchListener(touchListener);
		leftRDown.setOnTouchListener(touchListener);
		
		rightUp.setOnTouchListener(touchListener);
		rightDown.setOnTouchListener(touchListener);
		rightLLeft.setOnTouchListener(touchListener);
		rightLRight.setOnTouchListener(touchListener);
		rightLUp.setOnTouchListener(touchListener);
		rightLDown.setOnTouchListener(touchListener);
		
	}

	/**
	 * Refreshes the half-width used to place the right wheel and forwards the focus change to all
	 * three sticks.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		manualViewWidth = getWidth() / 2;
		leftRudder.onWindowFocusChanged(hasFocus);
		rightRudder.onWindowFocusChanged(hasFocus);
		topRudder.onWindowFocusChanged(hasFocus);
	}
	
    /**
     * Refreshes manualViewWidth and mWheelRadius after a resize; mWheelRadius ends up as the right
     * stick's half width because that assignment runs last.
     */
    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        manualViewWidth = getWidth() / 2;
        mWheelRadius = leftRudder.getWidth() / 2;
        mWheelRadius = rightRudder.getWidth() / 2;
	}

	private MsgCallback msgCallback;


	/**
	 * Until a callback is set, sendValue and resetValue do nothing, so channel changes made
	 * earlier are only kept in the fields.
	 */
	public void setMsgCallback(MsgCallback msgCallback) {
		this.msgCallback = msgCallback;
	}
	
	/**
	 * 判断是否设置过消息回调
	 */
	public boolean getMsgCallbackState() {
    	return msgCallback != null;
    }

	public void setRight(boolean isRight) {
		this.isRight = isRight;
	}

	public boolean isRight() {
		return this.isRight;
	}
	
	/**
	 * Path-view listener: action 0 recentres channel1 and channel2 to 128 and action 1 copies the
	 * point into them, each followed by a send; any other action is ignored and sends nothing.
	 */
	RudderListener rudderListenerPath = new RudderListener() {

		@Override
        public void onSteeringWheelChanged(int action, Point currentPoint) {
			if(action == 0) {
				channel1 = 128;
	            channel2 = 128;
	            sendValue();
			} else if(action == 1) {
				channel1 = currentPoint.x;
	            channel2 = currentPoint.y;
	            sendValue();
			}
        }
    };

    /**
     * Packs the current four channels into a new Bundle under the keys Channel1 to Channel4 and
     * passes the Message to onCallback; it uses the same what code as resetValue.
     */
    private void sendValue() {
        if (msgCallback != null) {
            final Message msg = new Message();
            Bundle msgBn = new Bundle();
            msgBn.putInt("Channel1", channel1);
            msgBn.putInt("Channel2", channel2);
            msgBn.putInt("Channel3", channel3);
            msgBn.putInt("Channel4", channel4);
            msg.what = 131078;
            msg.setData(msgBn);
            msgCallback.onCallback(msg);
        }
    }
	
	/**
	 * Sends a Message with the same what code but an empty bundle to onReset; it carries no
	 * channel values, so any reset of the fields has to happen in the caller.
	 */
	private void resetValue() {
		if (msgCallback != null) {
			final Message msg = new Message();
			Bundle msgBn = new Bundle();
			msg.what = 131078;
			msg.setData(msgBn);
			msgCallback.onReset(msg);
		}
	}

// RockerMode 0:经典模式 1:体感模式 2:双摇杆 3:隐藏模式
    public void setMode(int mode) {
    	// Both sticks are recentred on every call, even when the same mode is applied again; a
    	// mode outside 0 to 3 only does this and stores the number.
    	leftRudder.setCtrlPoint(new Point(128, 128));
    	rightRudder.setCtrlPoint(new Point(128, 128));
        rockerMode = mode;
        if (rockerMode == 0) {//经典模式
        	isMotion = false;
        	leftRudder.setMotionBackground(false);
        	rightRudder.setMotionBackground(false);
        	rightRudder.setVisibility(View.GONE);
        	leftRudder.setVisibility(View.GONE);
        	hide_left.setVisibility(View.GONE);
        	hide_right.setVisibility(View.GONE);
        	leftPress.setVisibility(View.GONE);
        	rightPress.setVisibility(View.GONE);
            // One classic layout is always shown; the other is replaced by a path view when
            // isDrawline is set. The unused hand's layouts are set to GONE or INVISIBLE.
            if (isRight) {
            	classicLeft.setVisibility(View.INVISIBLE);
            	classicRight.setVisibility(View.GONE);
            	rightClassicLeft.setVisibility(View.VISIBLE);
            	
                if (isDrawline) {
                	rightClassicRight.setVisibility(View.INVISIBLE);
                	leftPathView.setVisibility(View.VISIBLE);
                } else {
                	rightClassicRight.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
            	rightClassicLeft.setVisibility(View.GONE);
            	rightClassicRight.setVisibility(View.GONE);
            	classicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	classicRight.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.VISIBLE);
                } else {
                	classicRight.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                } 
            }
            
            // With the single-channel background, classic mode drops the pitch buttons of both
            // layouts and the top stick; otherwise all of them are shown.
            if(rockerBackground == 1) {
            	leftRUp.setVisibility(View.INVISIBLE);
            	leftRDown.setVisibility(View.INVISIBLE);
            	rightLUp.setVisibility(View.INVISIBLE);
            	rightLDown.setVisibility(View.INVISIBLE);
            	topRudder.setVisibility(View.INVISIBLE);
            } else {
            	leftRUp.setVisibility(View.VISIBLE);
            	leftRDown.setVisibility(View.VISIBLE);
            	rightLUp.setVisibility(View.VISIBLE);
            	rightLDown.setVisibility(View.VISIBLE);
            	topRudder.setVisibility(View.VISIBLE);
            }
        } else if (rockerMode == 1) {// 体感模式
        	isMotion = true;
        	topRudder.setVisibility(View.VISIBLE);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            
            if (isRight) {
            	rightRudder.setMotionBackground(true);
            	leftRudder.setMotionBackground(false);
                // With the single-channel background both press areas are shown; otherwise only
                // one is, and with drawing enabled even that one gives way to a path view.
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	rightPress.setVisibility(View.GONE);
                    if (isDrawline) {
                    	leftPress.setVisibility(View.GONE);
                    	leftPathView.setVisibility(View.VISIBLE);
                    } else {
                    	leftPress.setVisibility(View.VISIBLE);
                    	leftPathView.setVisibility(View.INVISIBLE);
                    	rightPathView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
            	leftRudder.setMotionBackground(true);
            	rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	leftPress.setVisibility(View.GONE);
                    if (isDrawline) {
                    	rightPress.setVisibility(View.GONE);
                    	rightPathView.setVisibility(View.VISIBLE);
                    } else {
                    	rightPress.setVisibility(View.VISIBLE);
                    	leftPathView.setVisibility(View.INVISIBLE);
                    	rightPathView.setVisibility(View.INVISIBLE);
                    } 
                }
            }
            
        } else if (rockerMode == 2) {//双摇杆
        	isMotion = false;
        	leftRudder.setMotionBackground(false);
        	rightRudder.setMotionBackground(false);
            topRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            
            if (isRight) {
            	rightRudder.setRightHandBackground(true);
            	leftRudder.setRightHandBackground(false);
            	rightRudder.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	leftRudder.setVisibility(View.INVISIBLE);
                	leftPathView.setVisibility(View.VISIBLE);
                } else {
                	leftRudder.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
            	rightRudder.setRightHandBackground(false);
            	leftRudder.setRightHandBackground(true);
            	leftRudder.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	rightRudder.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.VISIBLE);
                } else {
                	rightRudder.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                } 
            }
        } else if (rockerMode == 3) {//隐藏模式
        	isMotion = false;
        	leftRudder.setMotionBackground(false);
        	rightRudder.setMotionBackground(false);
        	topRudder.setVisibility(View.INVISIBLE);
        	rightRudder.setVisibility(View.INVISIBLE);
        	leftRudder.setVisibility(View.INVISIBLE);
            leftPress.setVisibility(View.GONE);
            rightPress.setVisibility(View.GONE);
            
            classicLeft.setVisibility(View.GONE);
            classicRight.setVisibility(View.GONE);
            rightClassicLeft.setVisibility(View.GONE);
            rightClassicRight.setVisibility(View.GONE);
            if (isRight) {
            	rightRudder.setRightHandBackground(true);
            	leftRudder.setRightHandBackground(false);
            	hide_right.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	hide_left.setVisibility(View.INVISIBLE);
                	leftPathView.setVisibility(View.VISIBLE);
                } else {
                	hide_left.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                }
            } else {
            	rightRudder.setRightHandBackground(false);
            	leftRudder.setRightHandBackground(true);
            	hide_left.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	hide_right.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.VISIBLE);
                } else {
                	hide_right.setVisibility(View.VISIBLE);
                	leftPathView.setVisibility(View.INVISIBLE);
                	rightPathView.setVisibility(View.INVISIBLE);
                } 
            }
        }

    }

    /**
     * Stores the background choice for later layout calls and switches both sticks' single-channel
     * background; it does not reapply the current layout itself.
     */
    public void setBackground(int background) {
    	rockerBackground = background;
    	if(background == 1) {
    		rightRudder.setSingleChannalBackgroundState(true);
        	leftRudder.setSingleChannalBackgroundState(true);
    	} else {
    		rightRudder.setSingleChannalBackgroundState(false);
        	leftRudder.setSingleChannalBackgroundState(false);
    	}
    }

    /**
     * 开启或关闭双摇杆模式
     */
    private void setRockerMode(boolean rockerMode) {
        // The mode setters call each other only with false, and no false branch calls another
        // setter, so the chain stops after one level. Each false branch writes rockerMode = 2,
        // which is why the other setters' true branches write their own mode number after those
        // calls.
        if (rockerMode) {// 正常双摇杆模式
            this.rockerMode = 2;
            setHiddenMode(false);
            setClassicalMode(false);
            setMotionMode(false);
            setGun(true);
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
            	rightRudder.setRightHandBackground(true);
            	leftRudder.setRightHandBackground(false);
            } else {
            	rightRudder.setRightHandBackground(false);
            	leftRudder.setRightHandBackground(true);
            }
        } else {
            // Disabling hides all three sticks but still assigns the right-hand background from
            // isRight.
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            if (isRight) {
                rightRudder.setRightHandBackground(true);
                leftRudder.setRightHandBackground(false);
            } else {
                rightRudder.setRightHandBackground(false);
                leftRudder.setRightHandBackground(true);
            } 
            this.rockerMode = 2;
        }
    }

    public boolean getMotionMode() {
    	return isMotion;
    }
    
    /**
     * Unlike setMotionModeN, this hides the top stick when the single-channel background is off,
     * and its disabling branch hides the top stick as well.
     */
    private void setMotionMode(boolean rockerMode) {
    	isMotion = rockerMode;
        if (rockerMode) {
            setHiddenMode(false);
            setRockerMode(false);
            setClassicalMode(false);
            this.rockerMode = 1;
            setGun(false);
            // The motion-press areas follow the same rules as in setMode's motion branch, but no
            // path view visibility is changed here.
            if(rockerBackground != 1) {
            	topRudder.setVisibility(View.INVISIBLE);
            }
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
            	rightRudder.setMotionBackground(true);
            	leftRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	rightPress.setVisibility(View.GONE);
	                if (isDrawline) {
	                	leftPress.setVisibility(View.GONE);
	                } else {
	                	leftPress.setVisibility(View.VISIBLE);
	                }
                }
            } else {
            	leftRudder.setMotionBackground(true);
            	rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	leftPress.setVisibility(View.GONE);
	                if (isDrawline) {
	                	rightPress.setVisibility(View.GONE);
	                } else {
	                	rightPress.setVisibility(View.VISIBLE);
	                }
                } 
            }
            
        } else {
        	topRudder.setVisibility(View.INVISIBLE);
        	leftRudder.setMotionBackground(false);
        	rightRudder.setMotionBackground(false);
        	leftPress.setVisibility(View.GONE);
        	rightPress.setVisibility(View.GONE);
            this.rockerMode = 2;
        }
    }
    
    /**
     * Same as setMotionMode, except that neither branch touches the top stick's visibility.
     */
    private void setMotionModeN(boolean rockerMode) {
    	isMotion = rockerMode;
        if (rockerMode) {
            setHiddenMode(false);
            setRockerMode(false);
            setClassicalMode(false);
            this.rockerMode = 1;
            setGun(false);
            rightRudder.setVisibility(View.VISIBLE);
            leftRudder.setVisibility(View.VISIBLE);
            if (isRight) {
            	rightRudder.setMotionBackground(true);
            	leftRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	rightPress.setVisibility(View.GONE);
	                if (isDrawline) {
	                	leftPress.setVisibility(View.GONE);
	                } else {
	                	leftPress.setVisibility(View.VISIBLE);
	                }
                }
            } else {
            	leftRudder.setMotionBackground(true);
            	rightRudder.setMotionBackground(false);
                if (rockerBackground == 1) {
                	leftPress.setVisibility(View.VISIBLE);
                	rightPress.setVisibility(View.VISIBLE);
                } else {
                	leftPress.setVisibility(View.GONE);
	                if (isDrawline) {
	                	rightPress.setVisibility(View.GONE);
	                } else {
	                	rightPress.setVisibility(View.VISIBLE);
	                }
                } 
            }
            
        } else {
        	leftRudder.setMotionBackground(false);
        	rightRudder.setMotionBackground(false);
        	leftPress.setVisibility(View.GONE);
        	rightPress.setVisibility(View.GONE);
            this.rockerMode = 2;
        }
    }
    
    /**
     * Turns on classic buttons after clearing the other modes; with drawing enabled, the classic
     * layout on the channel1/channel2 side is hidden and that side's stick is shown instead.
     */
    private void setClassicalMode(boolean rockerMode) {
        if (rockerMode) {
            setHiddenMode(false);
            setRockerMode(false);
            setMotionMode(false);
            this.rockerMode = 0;
            topRudder.setVisibility(View.VISIBLE);
            if (isRight) {
            	classicLeft.setVisibility(View.INVISIBLE);
            	classicRight.setVisibility(View.GONE);
            	rightClassicLeft.setVisibility(View.VISIBLE);
            	
                if (isDrawline) {
                	rightClassicRight.setVisibility(View.INVISIBLE);
                	leftRudder.setVisibility(View.VISIBLE);
                } else {
                	rightClassicRight.setVisibility(View.VISIBLE);
                }
            } else {
            	rightClassicLeft.setVisibility(View.GONE);
            	rightClassicRight.setVisibility(View.GONE);
            	classicRight.setVisibility(View.VISIBLE);
            	classicLeft.setVisibility(View.VISIBLE);
                if (isDrawline) {
                	classicRight.setVisibility(View.INVISIBLE);
                	rightRudder.setVisibility(View.VISIBLE);
                } else {
                	classicRight.setVisibility(View.VISIBLE);
                } 
            }
            
            // Same single-channel rule as in setMode: the pitch buttons and the top stick are
            // hidden only when rockerBackground is 1.
            if(rockerBackground == 1) {
            	leftRUp.setVisibility(View.INVISIBLE);
            	leftRDown.setVisibility(View.INVISIBLE);
            	rightLUp.setVisibility(View.INVISIBLE);
            	rightLDown.setVisibility(View.INVISIBLE);
            	topRudder.setVisibility(View.INVISIBLE);
            } else {
            	leftRUp.setVisibility(View.VISIBLE);
            	leftRDown.setVisibility(View.VISIBLE);
            	rightLUp.setVisibility(View.VISIBLE);
            	rightLDown.setVisibility(View.VISIBLE);
            }
        } else {
        	topRudder.setVisibility(View.INVISIBLE);
        	classicLeft.setVisibility(View.INVISIBLE);
        	classicRight.setVisibility(View.GONE);
        	rightClassicLeft.setVisibility(View.GONE);
        	rightClassicRight.setVisibility(View.GONE);
            this.rockerMode = 2;
        }
    }

    /**
     * Turns on hidden mode after clearing the others; both touch areas are shown, and with drawing
     * enabled the area on the channel1/channel2 side is hidden and its stick shown instead.
     */
    public void setHiddenMode(boolean rockerMode) {
        if (rockerMode) {
            setRockerMode(false);
            setMotionMode(false);
            setClassicalMode(false);
            this.rockerMode = 3;
            setGun(true);
            topRudder.setVisibility(View.INVISIBLE);
            rightRudder.setVisibility(View.INVISIBLE);
            leftRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.VISIBLE);
            hide_right.setVisibility(View.VISIBLE);
            if (isRight) {
            	rightRudder.setRightHandBackground(true);
            	leftRudder.setRightHandBackground(false);
                if (isDrawline) {
                	hide_left.setVisibility(View.INVISIBLE);
                	leftRudder.setVisibility(View.VISIBLE);
                }
            } else {
            	rightRudder.setRightHandBackground(false);
            	leftRudder.setRightHandBackground(true);
                if (isDrawline) {
                	hide_right.setVisibility(View.INVISIBLE);
                	rightRudder.setVisibility(View.VISIBLE);
                }
            }
        } else {
        	topRudder.setVisibility(View.INVISIBLE);
        	rightRudder.setVisibility(View.INVISIBLE);
        	leftRudder.setVisibility(View.INVISIBLE);
            hide_left.setVisibility(View.GONE);
            hide_right.setVisibility(View.GONE);
            this.rockerMode = 2;
        }
    }

    /**
     * Stores the flag and reapplies the stored mode, which also recentres both sticks; turning
     * drawing off also ends both path animations and hides both path views.
     */
    public void setDrawLineEnable(boolean enable) {
        this.isDrawline = enable;
        setMode(rockerMode);
        if (!enable) {
            leftPathView.finishFlyAnim();
            leftPathView.setVisibility(View.INVISIBLE);
            rightPathView.finishFlyAnim();
            rightPathView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Gives the right-hand background to the right stick when isRight is set and to the left stick
     * otherwise, and clears it on the other stick.
     */
    public void setGun(boolean enable) {
        if (isRight){
        	rightRudder.setRightHandBackground(true);
        	leftRudder.setRightHandBackground(false);
        } else {
        	leftRudder.setRightHandBackground(true);
        	rightRudder.setRightHandBackground(false);
        }
    }

    /**
     * Applies hold to the right stick when isRight is set, otherwise to the left stick.
     */
    public void setHold(boolean enable) {
        if (isRight) {
            rightRudder.setHold(enable);
        } else {
            leftRudder.setHold(enable);
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
        leftRudder.setSpeed(2);
        rightRudder.setSpeed(2);
        topRudder.setSpeed(2);
    }

    /**
     * Shared touch handler. It maps the view id to an event code: 0 to 5 for the classic buttons,
     * which also switch to their pressed image, 7 for either press area, and 8 and 9 for the
     * hidden areas. Code 7 goes to the one-argument LongTouchSendCmd and every other code to the
     * three-argument one. An unknown id keeps -1, which changes no channel there but still counts
     * the click and triggers sends.
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v != null) {
                int event_case = -1;
                switch (v.getId()) {
                    case R.id.hide_left:
                    	event_case = 8;
                        break;

                    case R.id.hide_right:
                    	event_case = 9;
                    	break;

                    case R.id.leftmotion_press:
                    case R.id.rightmotion_press:
                    	event_case = 7;
                        break;
                        
                    case R.id.left_up_img:
                    	leftUp.setBackgroundResource(R.drawable.btn_on1_pre);
                    	event_case = 0;
                        break;
                    case R.id.left_down_img:
                    	leftDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                    	event_case = 1;
                        break;
                    case R.id.roll_left_img:
                    	leftRLeft.setBackgroundResource(R.drawable.btn_left_pre);
                    	event_case = 2;
                        break;
                    case R.id.roll_right_img:
                    	leftRRight.setBackgroundResource(R.drawable.btn_right_pre);
                    	event_case = 3;
                        break;
                    case R.id.pitch_up_img:
                    	leftRUp.setBackgroundResource(R.drawable.btn_on2_pre);
                    	event_case = 4;
                        break;
                    case R.id.pitch_down_img:
                    	leftRDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                    	event_case = 5;
                        break;
                    case R.id.left_up_imgr:
                    	rightUp.setBackgroundResource(R.drawable.btn_on1_pre);
                    	event_case = 0;
                        break;
                    case R.id.left_down_imgr:
                    	rightDown.setBackgroundResource(R.drawable.btn_under_the1_pre);
                    	event_case = 1;
                        break;
                    case R.id.roll_left_imgr:
                    	rightLLeft.setBackgroundResource(R.drawable.btn_left_pre);
                    	event_case = 2;
                        break;
                    case R.id.roll_right_imgr:
                    	rightLRight.setBackgroundResource(R.drawable.btn_right_pre);
                    	event_case = 3;
                        break;
                    case R.id.pitch_up_imgr:
                    	rightLUp.setBackgroundResource(R.drawable.btn_on2_pre);
                    	event_case = 4;
                        break;
                    case R.id.pitch_down_imgr:
                    	rightLDown.setBackgroundResource(R.drawable.btn_under_the_pre);
                    	event_case = 5;
                        break;
                    default:
                        break;
                }
                if (event_case == 7) {// motion press
                	LongTouchSendCmd(event);
                } else {
                	LongTouchSendCmd(event_case, event,v);
                }
            }
            // Returning true consumes the gesture, so the later MOVE and UP events come back to
            // this listener.
            return true;
        }
    };

    /**
     * Outside motion mode, p is applied directly. In motion mode it is applied only while
     * motionPress holds; otherwise the stick is recentred and channel1 to channel3 are set to 128
     * without sending, and channel4 is left as it is.
     */
    public void setRightRudderPoint(Point p){
        if(isMotion){
        	if(motionPress){
        		rightRudder.setCtrlPoint(p);
        	} else {
        		rightRudder.setCtrlPoint(new Point(128, 128));
        		this.channel1 = 128;
        		this.channel2 = 128;
        		this.channel3 = 128;
        	}
        } else {
        	rightRudder.setCtrlPoint(p);
        }
    }

    /**
     * Left-stick counterpart of setRightRudderPoint, with the same motion-mode gating.
     */
    public void setLeftRudderPoint(Point p){
        if(isMotion){
            if(motionPress){
            	leftRudder.setCtrlPoint(p);
            } else {
            	leftRudder.setCtrlPoint(new Point(128, 128));
            	this.channel1 = 128;
                this.channel2 = 128;
                this.channel3 = 128;
            }	
        } else {
        	leftRudder.setCtrlPoint(p);
        }
    }

    public boolean getMotionPress(){
    	return motionPress;
    }
    
    /**
     * Passing false forces motionPress on, so tilt drives a stick without holding a press area.
     * Passing true starts in the released state, recentres both sticks, sets channel1 to channel3
     * back to 128 and sends at once.
     */
    public void setMotionPress(boolean enable){
    	enableMotionPress = enable;
    	if(!enable){
    		motionPress = true;
    	} else {
    		motionPress = false;
    		leftRudder.setCtrlPoint(new Point(128, 128));
	        rightRudder.setCtrlPoint(new Point(128, 128));
	        this.channel1 = 128;
	        this.channel2 = 128;
	        this.channel3 = 128;
	        sendValue();
    	}
    }
    
    public boolean getRockerState(){
    	// True when either stick reports a true state.
    	return leftRudder.getState() || rightRudder.getState();
    }
    
    public boolean getLeftMotionReady(){
    	return leftRudder.getMotionReady();
    }
    
    public boolean getRightMotionReady(){
    	return rightRudder.getMotionReady();
    }

    public void setPosi() {
    	leftRudder.setPosi();
    	rightRudder.setPosi();
    }

    /**
     * Press-area handler. When pressing is enabled, DOWN turns tilt input on, and UP turns it off
     * and recentres both sticks. UP also always sends the empty reset and recentres the stick on
     * the channel1/channel2 side, even when pressing is disabled. Other actions are ignored.
     */
    private void LongTouchSendCmd(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(enableMotionPress) {
                	motionPress = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if(enableMotionPress) {
                	motionPress = false;
                	leftRudder.setCtrlPoint(new Point(128, 128));
                	rightRudder.setCtrlPoint(new Point(128, 128));
                }
                resetValue();
                
                if(isRight) {
                	leftRudder.setCtrlPoint(new Point(128, 128));
                } else {
                	rightRudder.setCtrlPoint(new Point(128, 128));
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * Handles classic buttons and hidden areas by event code. On DOWN the channel field is set
     * first and sendValue follows, so the press sends the new value at once.
     */
    private void LongTouchSendCmd(int action, MotionEvent event, View v) {
		 switch (event.getAction()) {
         case MotionEvent.ACTION_DOWN:
        	 // Incremented on every DOWN, whatever the code, and decremented on every UP.
        	 classicalClickNum++;
					switch (action) {
					// Throttle buttons jump to the extremes: code 0 gives 255 and code 1 gives 0;
					// the release returns 128.
					case 0:
						channel3 = 255;
						break;
					case 1:
						channel3 = 0;
						break;
					case 2:
						channel1 = channelClassical_min;
						break;
					case 3:
						channel1 = channelClassical_max;
						break;
					case 4:
						channel2 = channelClassical_max;
						break;
					case 5:
						channel2 = channelClassical_min;
						break;
					// The wheel is centred on the touch, and the offset is its top-left corner.
					// With a half width of 100 and a touch at (300, 200), the wheel spans 200 to
					// 400 by 100 to 300 and the offset is (200, 100). A later move to (320, 210)
					// passes (120, 110) to onTouchHide, measured from the wheel's corner, where
					// the wheel's centre is (100, 100).
					case 8:
                        mClickhide++;
                        leftRudder.setVisibility(View.VISIBLE);
						setLeftWheelPosition(event.getX(), event.getY());
						xLeftEvent = event.getX() - mWheelRadius;
						yLeftEvent = event.getY() - mWheelRadius;
						break;
					case 9:
                        mClickhide++;
                        rightRudder.setVisibility(View.VISIBLE);
						setRightWheelPosition(event.getX(), event.getY());
						xRightEvent = event.getX() - mWheelRadius;
						yRightEvent = event.getY() - mWheelRadius;
						break;
					}
					// Runs for every DOWN, including hidden-area touches, so the current channels
					// go out before the stick is dragged.
					sendValue();

			 
         	break;
         // For the hidden areas, MOVE turns the finger position into wheel coordinates and sends
         // nothing here; for every other code it resends the values held since DOWN.
         case MotionEvent.ACTION_MOVE:
        	switch (action) {
			case 8:
            	leftRudder.onTouchHide(event.getX() - xLeftEvent, event.getY() - yLeftEvent);
				break;
			case 9:
            	rightRudder.onTouchHide(event.getX() - xRightEvent, event.getY() - yRightEvent);
				break;
			default:
            	sendValue();
				break;
			}
         	break;
         case MotionEvent.ACTION_UP:
        	 // A release runs the matching reset: the channel goes back to 128, then the empty
        	 // reset message follows; no sendValue runs on release.
        	 classicalClickNum --;
			if(classicalClickNum == 0){
				classicalSend = false;
			}
			switch (action) {
			case 0:
			case 1:
				channel3 = 128;
				resetValue();
				break;
			case 2:
			case 3:
				channel1 = 128;
				resetValue();
				break;
			case 4:
			case 5:
				channel2 = 128;
				resetValue();
				break;
			// mClickhide counts the hidden areas currently held; the released area is brought to
			// the front only when none remain held. The stick is then hidden, recentred and reset
			// before the reset message goes out.
			case 8:
				mClickhide --;
				leftRudder.setVisibility(View.INVISIBLE);
                if(mClickhide == 0){
                    v.bringToFront();
                }
				leftRudder.setCtrlPoint(new Point(128, 128));
				leftRudder.resetRocker();
				resetValue();
				break;
			case 9:
				mClickhide --;
				rightRudder.setVisibility(View.INVISIBLE);
                if(mClickhide == 0){
                    v.bringToFront();
                }
				rightRudder.setCtrlPoint(new Point(128, 128));
				rightRudder.resetRocker();
				resetValue();
				break;
			}
        	// Every UP restores the normal images of all twelve classic buttons, not only the one
        	// released.
        	leftUp.setBackgroundResource(R.drawable.btn_on1);
        	leftDown.setBackgroundResource(R.drawable.btn_under_the1);
        	leftRLeft.setBackgroundResource(R.drawable.btn_left);
        	leftRRight.setBackgroundResource(R.drawable.btn_right);
        	leftRUp.setBackgroundResource(R.drawable.btn_on2);
        	leftRDown.setBackgroundResource(R.drawable.btn_under_the);
        	
        	rightUp.setBackgroundResource(R.drawable.btn_on1);
        	rightDown.setBackgroundResource(R.drawable.btn_under_the1);
        	rightLLeft.setBackgroundResource(R.drawable.btn_left);
        	rightLRight.setBackgroundResource(R.drawable.btn_right);
        	rightLUp.setBackgroundResource(R.drawable.btn_on2);
        	rightLDown.setBackgroundResource(R.drawable.btn_under_the);
        	break;
          default:
              break;
      }
    }
    
	/**
	 * Lays the left stick out as a square of side twice its half width centred on (x, y); a width
	 * of 200 at (300, 200) gives left 200, top 100, right 400 and bottom 300. Both the stick and
	 * this view are then redrawn.
	 */
	private void setLeftWheelPosition(float x, float y) {
		mWheelRadius = leftRudder.getWidth() / 2;
		leftRudder.layout((int) x - mWheelRadius, (int) y - mWheelRadius, (int) x + mWheelRadius, (int) y + mWheelRadius);
		leftRudder.postInvalidate(); // 刷新位置
		postInvalidate();
	}

	/**
	 * 移动轮盘的位置
	 * 
	 * @param x
	 * @param y
	 */
	private void setRightWheelPosition(float x, float y) {
		// Same centring as the left wheel, shifted right by manualViewWidth; with a 1000-wide
		// view, a 200-wide stick and a touch at (100, 200), it spans 500 to 700 horizontally and
		// 100 to 300 vertically.
		mWheelRadius = rightRudder.getWidth() / 2;
		rightRudder.layout((int) x - mWheelRadius + manualViewWidth, (int) y - mWheelRadius, (int) x + mWheelRadius + manualViewWidth,
				(int) y + mWheelRadius);
		rightRudder.postInvalidate(); // 刷新位置
		postInvalidate();
	}
	
	/**
	 * Registers the gravity listener at game rate; when the sensor service or the gravity sensor
	 * is not available, nothing is registered and tilt input never arrives.
	 */
	public void initSensor(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        }
        if (gravitySensor != null) {
            mSensorManager.registerListener(mSensorEventListener,
                gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Unregisters the listener from every sensor; it does nothing when initSensor never obtained a
     * SensorManager.
     */
    public void uninitSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorEventListener);
        }
    }

    /**
     * Filtered gravity components, kept across events; they start at 0 and move toward the sensor
     * readings with each processed event.
     */
    private float filteredX = 0;
    private float filteredY = 0;
    private float filteredZ = 0;
    private static final float ALPHA = 0.2f; // 滤波系数
    
    private SensorManager mSensorManager;
    private Sensor gravitySensor;
    
    /**
     * Read on every sensor event, so a change takes effect on the next reading.
     */
    public void setScreenRotation(int screenRotation){
        this.screenRotation = screenRotation;
    }

    /**
     * With the default ROTATION_90, onSensorChanged inverts the roll value.
     */
    private int screenRotation = Surface.ROTATION_90;
    
    private SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            // Events that arrive while tilt input is off or the view is not visible are dropped
            // before filtering, so the filter picks up from its last state on the next press.
            if (!motionPress || getVisibility() != View.VISIBLE) {
                return;
            }

            // 一阶低通滤波
            filteredX = lowPass(event.values[0], filteredX);
            filteredY = lowPass(event.values[1], filteredY);
            filteredZ = lowPass(event.values[2], filteredZ);

            // atan2(Y, Z) converted to degrees, limited to ±45 and scaled to 0 to 255. A flat
            // device gives 0 degrees, which maps to (0 + 45) × 255 / 90 = 127.5, cut to 127; 22.5
            // degrees gives 191; anything past 45 gives 255.
            float pitch = (float)Math.toDegrees((float) Math.atan2(filteredY,filteredZ));
            float clampedPitch = clamp(pitch, -45f, 45f);
            int pitchValue = (int) map(clampedPitch, -45f, 45f, 0f, 255f);

            // Same scaling for the X component against Z; for example, −45 degrees or less gives
            // 0.
            float roll = (float)Math.toDegrees((float) Math.atan2(filteredX,filteredZ));
            float clampedRoll = clamp(roll, -45f, 45f);
            int rollValue = (int) map(clampedRoll, -45f, 45f, 0f, 255f);

            // Mirrors roll for this orientation; for example, 200 becomes 55 and 127 becomes 128.
            if(screenRotation == Surface.ROTATION_90){
                rollValue = 255 - rollValue;
            }
            if(motionPress){

                // Both branches write pitchValue to channel1 and rollValue to channel2; isRight
                // only picks which stick shows the point, with y inverted so a rollValue of 255 is
                // drawn at 0.
                if(isRight) {
                    channel1 = pitchValue;
                    channel2 = rollValue;
                    setLeftRudderPoint(new Point(pitchValue, 255 - rollValue));
                } else {
                    channel1 = pitchValue;
                    channel2 = rollValue;
                    setRightRudderPoint(new Point(pitchValue, 255 - rollValue));
                }
                sendValue();
            }
            // Logs both values for each processed event, whether or not anything was sent.
            Dbug.i(tag, "重力感应-前后倾斜值=" + rollValue + " ,左右倾斜值="+pitchValue);
        }

        // Linear rescale that also limits the input to its range first, so a value beyond −45 or
        // 45 still lands exactly on 0 or 255.
        private float map(float value, float start1, float stop1, float start2, float stop2) {
            return (Math.max(start1, Math.min(value, stop1)) - start1) * (stop2 - start2) / (stop1 - start1) + start2;
        }

        private float clamp(float value, float min, float max) {
            return Math.max(min, Math.min(value, max));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * First-order low-pass that moves prev one fifth of the way toward input; from 0 under a
     * steady 9.8 it gives 1.96, then 3.528, and approaches 9.8 over later events.
     */
    private float lowPass(float input, float prev) {
        return prev + ALPHA * (input - prev);
    }
    
}
