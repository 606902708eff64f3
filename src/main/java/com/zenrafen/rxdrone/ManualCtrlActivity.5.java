package com.zenrafen.rxdrone;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.util.ActivtyUtil;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.MsgCallback;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.daldanex.utils.VideoManager;
import com.zenrafen.dialog.MasterHelpDialog;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MotionView;
import com.zenrafen.widget.RectView;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand

		, OnRecordListener, VideoManager.Callback {
	

	private HandlerThread sendThread;

	@ViewInject(R.id.jpegview)
	private MjpegView mjpegView;



	private DisplayMetrics dm;

	@ViewInject(R.id.mode_layout)
	private ImageView mode_layout;
	@ViewInject(R.id.text_mode)
	private TextView modeText;

	@ViewInject(R.id.con_drawline)
	private ImageView con_drawline;

	@ViewInject(R.id.con_palm)
	private ImageView open_palmVideo;

	@ViewInject(R.id.con_palm_follow)
	private ImageView palm_follow;

	@ViewInject(R.id.con_menu)
	private ImageView con_menu;

	@ViewInject(R.id.con_return_control)
	private ImageView return_control;

	@ViewInject(R.id.con_filter)
	private ImageView con_filter;

	@ViewInject(R.id.con_music)
	private ImageView con_music;

	@ViewInject(R.id.con_land)
	private ImageView con_land;

	@ViewInject(R.id.con_takeoff)
	private ImageView con_takeoff;

	@ViewInject(R.id.con_roll)
	private ImageView rollView;

	@ViewInject(R.id.con_calibration)
	private ImageView calibration;

	@ViewInject(R.id.con_rotate)
	private ImageView con_rotate;

	@ViewInject(R.id.con_speed)
	private ImageView btn_speed;


	private boolean sendData = true;

	private boolean isManual = true;
	@ViewInject(R.id.con_zhongli)
	private ImageView motionBtn;// 摇杆控制与重力感应控制切换按钮


	@ViewInject(R.id.motionView)
	private MotionView motionView; // 体感板


	@ViewInject(R.id.manualView_ma)
	private ManualView manualView; // 摇杆;罗轮

	public MainApplication mApplication;

	private RectView mRectView;

	private CommandHub mCommandHub;

	private Handler sendHandler;

	private boolean rightmode;
	private boolean isVga;
	private boolean isVr;

	private DeviceBroadcastReceiver mReceiver;

	private boolean noCardRecording = false;

	private boolean isRecording;

	private boolean arm;

	private boolean online;

	boolean stop;
	boolean canLand;

	private boolean isRoker;
	private boolean flyMode;
	private boolean menuShow;
	private boolean palmVideo;
	private boolean followPalm;
	private boolean isShowPtz;
	private boolean mDetectionHand;
	private boolean mDetectionFace;
	private boolean followFaceMode;
	private int isSpeed;
	private int filterNumber;
	private int mState;
	int mStep;
	String colorG;
	private Bitmap bmp;
	private Bitmap mBitmap;
	private Handler timeHandler;

	private boolean drawline;  //画线
	private boolean isRotate;  //图传镜像
	private boolean grayFlag; //控制是否绘制体感板曲线
	private boolean motionPress;// 判断体感板是否触摸屏幕
	private boolean sendFlag;
	private Protocol1 protocol1 = new Protocol1();
	private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
	private boolean classicalSend;//经典模式;

	public void motionViewInit() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		motionView.startSensor();
		motionView.setMsgCallback(new MsgCallback() {
			@Override
			public void onCallback(Message msg) {
				// Only this message id is handled; every other message from the motion board is
				// ignored.
				if (msg.what == 131077){
					int vX;
					int vY;
					Bundle data = msg.getData();
					// The 0xff mask keeps both channels in 0..255. Channel2 is inverted, so a raw
					// 200 gives y = 55.
					int x = 0xff & data.getInt("Channel1");
					int y = 0xff & (255 - data.getInt("Channel2"));
					int degreeCurrent = data.getInt("degreeCurrent");
					boolean upWard = data.getBoolean("step");
					protocol1.setData(degreeCurrent);
					protocolHuiYuan.setData(degreeCurrent);
					if (manualView.getMotionPress() && grayFlag) {
						// vX and vY are computed here only while the stick is pressed and the
						// gravity curve is on. Channel1/2 are set from them only when motionPress
						// is also true.
						vX = AppUtils.changeXonSpeed(x, isSpeed);
						vY = AppUtils.changeXonSpeed(y, isSpeed);
						if(rightmode){
							if (motionPress) {
								protocol1.setChannel1(vX);//左横向x
								protocol1.setChannel2(vY);//左纵向y
								// Drawing undoes the inversion, so y = 55 puts the point back at
								// 200. Right-hand mode drives the left stick, the other mode the
								// right stick.
								manualView.setLeftRudderPoint(new Point(x, 255 - y));
							}
						}else{
							if (motionPress) {
								protocol1.setChannel1(vX);//右横向x
								protocol1.setChannel2(vY);//右纵向y
								manualView.setRightRudderPoint(new Point(x, 255 - y));
							}
						}
					}else{
						// These neutral values only feed the log line below. The protocol channels
						// are not reset in this branch.
						vX = 128;
						vY = 128;
					}
					Dbug.i("PreviewActivityTAG", "motionView,x: "+x+",y:" +y+",vx:" +vX +",vy:" +vY);

					// While not stepping upward with the stick pressed, Channel1 is held at 128 on
					// every callback. Channel2 is only returned to 128 on the 70th such callback,
					// and the counter then restarts.
					if(!upWard && manualView.getMotionPress()){
						protocol1.setChannel1(128);
						mStep++;
						if(mStep == 70){
							mStep = 0;
							protocol1.setChannel2(128); //跟随中值;
							System.out.println("跟随中值");
						}
					}
					// An upward step clears the countdown and maps y to bands. 191–255 gives 200,
					// 171–190 gives 170, 0–50 gives 80, and 51–170 stays at 128. The mask above
					// means these bands cover every y.
					if (upWard) {
						mStep = 0;
						System.out.println("\u8ddf\u968f\u7684\u503c==================="+y);
						if(y > 190 && y <= 255 ){
							protocol1.setChannel2(200);
						}else if(y > 170 && y <= 190 ){
							protocol1.setChannel2(170);
						}else if (y>=0 && y <= 50){
							protocol1.setChannel2(80);
						}else{
							protocol1.setChannel2(128);
						}
						// The packet is sent 140 times in a row on the callback's thread. The
						// protocol object is chosen by MainApplication.isQuanzhi on each send.
						for(int i = 0 ;i < 140; i++){
							if(MainApplication.isQuanzhi){
                                mCommandHub.sendCommand("3", "0139", toHex(protocolHuiYuan.packaging()));
                            }else{
                               mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
                            }
						}
					}
				}
			}

			@Override
			public void onReset(Message msg) {

			}
		});
	}

	private boolean isFill = true;


	public void setVideoShowRect(boolean isFill) {
		Rect rect = new Rect();
		rect.left = 0;
		rect.right = getWindowManager().getDefaultDisplay().getWidth();
		rect.top = 0;
		rect.bottom = getWindowManager().getDefaultDisplay().getHeight();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setVideoShowRect(isFill);
	}

	public String getCurSysDate() {
		// Produces a 15-character stamp, digits with one underscore between date and time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// mExitTime starts at 0, so the first back press always shows the toast and consumes
			// the event. Only a second press within 2 s reaches super and leaves.
			if ((currentTime - mExitTime) > 2 * 1000) {
				ActivtyUtil
						.openToast(getApplicationContext(),
								(String) getText(R.string.id_doubleClickToExit));
				mExitTime = currentTime;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	private long mExitTime;


	@Override
	protected void onPause() {
		// Recording is stopped before pausing. takeVideo gets a null view because no button caused
		// the call.
		if (noCardRecording ||isRecording) {
			takeVideo(null);
		}
		con_filter.setBackgroundResource(R.mipmap.bg_filter_select);
		mjpegView.setFilterMode(false);
		mjpegView.setFilter(0);
		filterNumber = 0;
		// Drops a pending xuanRunnable so it cannot run while paused.
		mHandler.removeCallbacks(xuanRunnable);
		mjpegView.setRotation(0);// 设置旋转角度
        mjpegView.setRotateMode(false);
        con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        isRotate = false;
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
		workHandler.sendEmptyMessage(1);
		open_palmVideo.setImageResource(R.mipmap.bg_palm1);
		mDetectionHand = false;  //手势识别
		followPalm = false;
		palmVideo = false;
		palm_follow.setImageResource(R.mipmap.bg_palm);
		modeText.setText(R.string.flight_mode);
		rokerOff();
		isRoker = false;
		drawline = false;
		manualView.setDrawLineEnable(false);
		con_drawline.setImageResource(R.mipmap.bg_trail);
	}

	// 销毁初始化
	@Override
	protected void onDestroy() {
		// finishSensor is only called when gravity control is active (isManual false).
		if(!isManual){
			motionView.finishSensor(); //关闭体感板
		}
		tryToStop();
		Recording = false;
		sendFlag =false;
		sendData = false;
		mDetectionHand = false; //手势识别
		mDetectionFace = false; //人脸识别
		classicalSend =false;   //发送数据包
		// Unregisters through the application context, not the activity.
		getApplication().unregisterReceiver(mReceiver);
		if (sendHandler != null) {
			sendHandler.removeCallbacksAndMessages(null);
		}
		if (holdHandler != null) {
			holdHandler.removeCallbacksAndMessages(null);
		}
		// workHandler and timeHandler are nulled after clearing, so anything using them after this
		// point must null-check.
		if (workHandler != null) {
			workHandler.removeCallbacksAndMessages(null);
			workHandler = null;
		}
		if(timeHandler != null){
			timeHandler.removeCallbacksAndMessages(null);
			timeHandler = null;
		}

		// Bitmaps are recycled and nulled so no later code draws a recycled bitmap.
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		// sendHandler was cleared above before its thread's looper is stopped.
		sendThread.getLooper().quit();
		sendThread.quit();

		super.onDestroy();
	}


	/** 手动模式按钮点击事件 */
	@OnClick(R.id.con_zhongli)
	private void manualBtnClick(View v) {
		setZhongli();
	}

	/** 手动与重力切换控制 */
	private void setZhongli() {
		// setGrayFlagr receives isManual before it is flipped. It gets true when switching to
		// gravity and false when switching back.
		if(isManual){
			motionBtn.setImageResource(R.mipmap.bg_motion_press);
			grayFlag = true;
			motionView.setGrayFlagr(isManual); //绘制体感曲线;
			isManual = false;
		}else{
			grayFlag = false;
			motionView.setGrayFlagr(isManual); //关闭绘制体感曲线;
			isManual = true;
			// Recentres the stick the motion board was driving, so a stale tilt position is not
			// left on screen.
			if (rightmode) { // 右手模式;
				manualView.setLeftRudderPoint(new Point(128, 128));
			} else {
				manualView.setRightRudderPoint(new Point(128, 128));
			}
			motionBtn.setImageResource(R.mipmap.bg_motion_press);
			manualViewInit();
		}
	}

	private Handler holdHandler;
	private Handler workHandler;
	private Handler mHandler;
	private boolean Recording;

	/** 飞机解锁*/
	@OnClick(R.id.con_arm)
	private void setArm(View v) {
		protocol1.setLock(arm);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	/** 飞机紧急停止 */
	@OnClick(R.id.con_stop)
	private void stop(View v) {
		// Stop goes to both protocol objects and restores the take-off button in place of land.
		protocol1.stop();
		protocolHuiYuan.stop();
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 飞机自动翻滚
	@OnClick(R.id.con_roll)
	private void roll(View v) {
		if (!online) { // 没有连接设备
			return;
		}
		protocol1.roll();
		protocolHuiYuan.roll();
		rollView.setImageResource(R.mipmap.bg_roll_press);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 一键降落
	@OnClick(R.id.con_land)
	private void land(View v) {
		if (!online ) { // 没有连接设备
			return;
		}
		canLand = false;
		protocol1.setOneKeyDown(true);
		protocolHuiYuan.setOneKeyDown(true);
		con_takeoff.setVisibility(View.VISIBLE);
		con_land.setVisibility(View.GONE);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 切换飞行模式
	@OnClick(R.id.mode_layout)
	private void setMode(View v) {
		Dbug.i("PreviewActivityTAG", "setLeftWheelPosition: " +mode_layout.isShown());
			// This command is sent before the checks below, so it goes out even when the mode
			// change is refused.
			mCommandHub.sendCommand("3", "0129", "1");
		if (isVga) {
			ToastUtils.show(R.string.isrear);
			return;
		}
		if (isVr) {
			ToastUtils.show(R.string.VRMode);
			return;
		}

		if (drawline) {
			ToastUtils.show(R.string.huaxian);
			return;
		}

		// Ignored when offline or when clicked again within 1 s. rcRunnable is removed before
		// reposting so only one is ever pending.
		if (online && !AppUtils.isFastDoubleClick(1000)) {
			flyMode = !flyMode;
			sendHandler.removeCallbacks(rcRunnable);
			sendHandler.postDelayed(rcRunnable, 1000);
			colorG = "R";
			if (flyMode) {
				mRectView.setVisibility(View.GONE);
				btn_speed.setVisibility(View.VISIBLE);
				con_music.setVisibility(View.VISIBLE);
				initOpencvMode(-1);
				mDetectionFace = false;
				mDetectionHand = false;
				followPalm = false;
				palmVideo = false;
				showFlyMode();
				mRectView.setLines(true);
				mode_layout.setImageResource(R.mipmap.btn_flight_mode);
				modeText.setText(R.string.flight_mode);
				colorG = "R";
				mHandler.removeCallbacks(masterRunnable);
			} else {

				// flyMode is already false here; cancelling the dialog sets it back to true.
				MasterHelpDialog masterHelpDialog = new MasterHelpDialog(ManualCtrlActivity.this,new MasterHelpDialog.DeleteDialogListener() {
					@Override
					public void on_delete_dialog_listener(boolean isOK) {
						if (isOK) {
							if (isShowPtz) { // 隐藏云台
								showPtz();
							}
							btn_speed.setVisibility(View.INVISIBLE);
							initOpencvMode(2);
							mRectView.setLines(false);
							hideFlyMode();
							if (isRoker) { // 摇杆关闭
								rockercon(null);
							}
							if (followPalm) { // 手掌跟随
								setPalmFollow(null);
							}
							if (palmVideo) {  // 手势视屏;
								openPalmVideo(null);
							}
							hideMenu();
							menuShow = false;
							mDetectionHand = false;
							followFaceMode = false;
							palmVideo = false;
							startDetectionFace();
							mode_layout.setImageResource(R.mipmap.btn_master_mode);
							modeText.setText(R.string.master_mode);
							con_menu.setVisibility(View.INVISIBLE);
							return_control.setVisibility(View.VISIBLE);
							con_music.setVisibility(View.GONE);
							initOpencvMode(1);
							// Face overlay and rect view appear 1.5 s later via masterRunnable.
							// Returning to flight mode removes that callback.
							mHandler.postDelayed(masterRunnable, 1500);
						} else {
							flyMode = true; //取消
						}
					}
				});
				masterHelpDialog.show();
			}
		}
	}
	private Runnable masterRunnable = new Runnable() {
		@Override
		public void run() {
			colorG = "R";
			initOpencvMode(2);
			mRectView.setVisibility(View.VISIBLE);
			con_face.setVisibility(View.VISIBLE);

		}
	};

	// 校准
	@OnClick(2131296421)
	private void calibration(View v) {
		if (!online) { // 没有连接设备
			return;
		}
		protocol1.calibration();
		protocolHuiYuan.calibration();
		calibration.setImageResource(R.mipmap.calibra_nomall_pre);
		if(MainApplication.isQuanzhi){
			mCommandHub.sendCommand("3", "0139", toHex(protocolHuiYuan.packaging()));
		}else{
			mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
		}
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	// 菜单显示与隐藏
	@OnClick(2131296434)
	private void mMenu(View v) {
		// The menu only opens in flight mode; otherwise its state is forced closed.
		if (!flyMode) {
			menuShow = false;
			return;
		}
		menuShow = !menuShow;
		if (menuShow) {
			showMenu();
		} else {
			hideMenu();
		}
	}

	// 手掌跟随
	@OnClick(2131296440)
	private void setPalmFollow(View v) {
		if (online) {
			// Palm follow is refused when the camera type is 1, with the same toast as the VGA
			// case.
			if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
				ToastUtils.show(R.string.isrear);
				return;
			}
			open_palmVideo.setImageResource(R.mipmap.bg_palm1);
			palmVideo = false;
			followPalm = !followPalm;
			if (!followPalm) { // 关闭手掌跟随
				mRectView.setLines(true);
				modeText.setText(R.string.flight_mode);
				mRectView.setVisibility(View.GONE);
				palm_follow.setImageResource(R.mipmap.bg_palm);
				mDetectionHand = false;
				return;
			}
			modeText.setText(R.string.hand_mode);
			mRectView.setLines(false);
			palm_follow.setImageResource(R.mipmap.bg_palm_pre);
			mRectView.setVisibility(View.VISIBLE);
			if (!mDetectionHand) {
				startDetection();
			}
			if (isShowPtz) {
				showPtz();
			}
		}
	}

	// 切换摄像头
	@OnClick(2131296445)
	private void rev(View v) {
		if (isVga) {
			Toast.makeText(getApplicationContext(), R.string.rear_cmarea, Toast.LENGTH_SHORT).show();
			return;
		}
		// mState is read right after the status request, so the toggle uses the value held before
		// any reply. 0 sends "1", anything else sends "0".
		mCommandHub.requestStatus("1", "3100");
		if (mState == 0) {
			mCommandHub.sendCommand("1", "3100", "1");
		} else {
			mCommandHub.sendCommand("1", "3100", "0");
		}
	}

	// 摇杆启动
	@OnClick(R.id.con_rocker)
	private void rockercon(View v) {
		// Drawing a line locks the rocker state.
		if(drawline){
			return;
		}
		isRoker = !isRoker;
			if (isRoker) {
				mCommandHub.sendCommand("3", "068", "1");
				mCommandHub.sendCommand("3", "0129", "1");
				sendData = true;
				// Removing first keeps a single pending rcRunnable even on rapid toggles.
				sendHandler.removeCallbacks(rcRunnable);
				sendHandler.postDelayed(rcRunnable, 1000);
				rokerOn();
			} else {
				sendData = false;
				rokerOff();
			}
		// Toggling the rocker while face detection runs also hands control back.
		if(mDetectionFace){
			returnControl(null);
		}
	}

}
