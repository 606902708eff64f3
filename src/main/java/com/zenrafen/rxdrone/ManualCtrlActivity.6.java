package com.zenrafen.rxdrone;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.Util.SoundPoolHelper;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IActions;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.cyvoro.CyvoRo;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.dialog.EditDialog;
import com.zenrafen.service.CommunicationService;
import com.zenrafen.widget.AvcEncoder;
import com.zenrafen.widget.LeftRockerBgView;
import com.zenrafen.widget.ManualView;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.RectView;

import java.io.File;
import org.opencv.core.Mat;

public class ManualCtrlActivity extends AppCompatActivity implements
		IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
    private Protocol1 protocol1= new Protocol1();
	public MainApplication mApplication;
	private CommandHub mCommandHub;
	private boolean isShowPtz;
	@ViewInject(R.id.topRudder_ma)
	private LeftRockerBgView topRudder;
	@ViewInject(R.id.rl_manualview_ma)
	private RelativeLayout rl_manual;
	@ViewInject(R.id.manualView_ma)
	private ManualView manualView;
	@ViewInject(R.id.con_ll_trim)
	private LinearLayout ll_trim;
	@ViewInject(R.id.trim_1)
	private MicroTrimView trim1;
	@ViewInject(R.id.trim_2)
	private MicroTrimView trim2;
	@ViewInject(R.id.trim_3)
	private MicroTrimView trim3;
	@ViewInject(R.id.con_nohead)
	private ImageView onhead;
	@ViewInject(R.id.con_speed)
	private ImageView btn_speed;
	@ViewInject(R.id.con_drawline)
	private ImageView con_drawline;
	@ViewInject(R.id.con_rockercon)
	private ImageView con_rockercon;
	@ViewInject(R.id.con_hide)
	private ImageView con_hide;
	@ViewInject(R.id.con_face)
	private ImageView con_face;
	@ViewInject(R.id.con_palm_follow)
	private ImageView palm_follow;
	@ViewInject(R.id.con_return)
	private ImageView con_return;
	@ViewInject(R.id.con_land)
	private ImageView con_land;
	@ViewInject(R.id.con_takeoff)
	private ImageView con_takeoff;
	@ViewInject(R.id.con_palm)
	private ImageView open_palmVideo;
	@ViewInject(R.id.con_rl_stop)
	private RelativeLayout con_stop;
	@ViewInject(R.id.rocker_hide)
	private RelativeLayout rocker_hide;
	@ViewInject(R.id.text_mode)
	private TextView modeText;
	@ViewInject(R.id.h_ac)
	RelativeLayout h_ac;
	@ViewInject(R.id.jpegview)
	private MjpegView mjpegView;
	@ViewInject(R.id.jpegview1)
	private MjpegView mjpegView1;
	@ViewInject(R.id.con_vr)
	private ImageView vr;
	private boolean nohead;
	private Handler holdHandler;
	private AvcEncoder avcCodec;
	private int currentSizePosition = 1;
	private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
	private int frameRate=15;
	private int operationgMode;
	private AVPlayer mAVPlayer;
	private int speed;
	int downTIme = 0;
	private Handler mHandler;
	private RectView mRectView;
	private boolean mFirst;
	private CyvoRo cyvoRo;
	private int isTracker;
	private boolean followPalm;
	private int isSpeed;
	private boolean palmVideo;
	private boolean followFaceMode;
	private boolean isRecording;
	private boolean canRecord;
	Song song;
	String oldVideoUrl;
	private boolean drawline;
	private boolean isHold;
	private boolean isPanorama;
	private boolean isSelectRTSLevel;
	private boolean isVga;
	private boolean isVr;
	private boolean online;
	private int panoN;
	private int panoSpeed;
	private boolean rightmode;
	private Handler workHandler;
	private boolean mDetectionHand;
	String colorG;
	boolean canLand;
	private boolean flyMode;
	boolean selectedMusic;

	public void rokerOn() {
		con_stop.setVisibility(View.VISIBLE);
		// The trim controls are shown only when WIFI_Name is 3.
		if (MainApplication.WIFI_Name == 3) {
			ll_trim.setVisibility(View.VISIBLE);
			trim1.setVisibility(View.VISIBLE);
			trim2.setVisibility(View.VISIBLE);
			trim3.setVisibility(View.VISIBLE);
		}
		this.showFlyMode();
		con_rockercon.setImageResource(R.mipmap.off);
		con_hide.setBackgroundResource(R.mipmap.mv_game_pre);
		manualView.setHold(isHold);
		// Channel 3 follows the hold flag: 0 when holding, 128 otherwise.
		if (isHold) {
			protocol1.setChannel3(0);
		} else {
			protocol1.setChannel3(128);
		}
	}

	public void rokerOff() {
		con_stop.setVisibility(View.INVISIBLE);
		trim3.setVisibility(View.GONE);
		ll_trim.setVisibility(View.GONE);
		this.hideFlyMode();
		con_rockercon.setImageResource(R.mipmap.on);
		con_hide.setBackgroundResource(R.mipmap.mv_game);
	}

	@OnClick(R.id.con_nohead)
	private void onHead(View v) {
		if (!online) {
			return;
		}
		// Both protocol objects, including the old headless variant, get the same flag, so any of
		// them that is in use stays in step with the button.
		nohead = !nohead;
		if (nohead) {
			onhead.setImageResource(R.mipmap.btn_headless_mode_pre);
			protocol1.noHead(nohead);
			protocol1.noHead_old(nohead);
			protocolHuiYuan.noHead(nohead);
		} else {
			onhead.setImageResource(R.mipmap.btn_headless_mode);
			protocol1.noHead(nohead);
			protocol1.noHead_old(nohead);
			protocolHuiYuan.noHead(nohead);
		}
	}

	@OnClick(R.id.con_return)
	private void retrun(View v) {
		if (!online) {
			return;
		}
		protocol1.rth();
		con_return.setImageResource(R.mipmap.btn_return_home);
		// Pending callbacks are removed first, so repeated taps leave only one holdRunnable, due
		// one second after the last tap.
		holdHandler.removeCallbacks(holdRunnable);
		holdHandler.postDelayed(holdRunnable, 1000);
	}

	@OnClick(R.id.con_drawline)
	private void drawline(View v) {
		drawline = !drawline;
		if (drawline) {
			this.hideFlyMode();
			manualView.setRight(rightmode);
			rocker_hide.setVisibility(View.GONE);
			manualViewInit();
			if (operationgMode == 1) {
				topRudder.setVisibility(View.VISIBLE);
			}
			manualView.setVisibility(View.VISIBLE);
			rl_manual.setVisibility(View.VISIBLE);
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.mipmap.bg_trail_pre);
			manualView.setPosi();
		} else {
			this.showFlyMode();
			manualView.setDrawLineEnable(drawline);
			con_drawline.setImageResource(R.mipmap.bg_trail);
			workHandler.sendEmptyMessage(1);
		}
	}

	@OnClick(R.id.con_speed)
	private void speed(View v) {
		// The level cycles 1, 2, 0, 1, ... because reaching 2 resets the counter to -1. The first
		// tap from the initial 0 therefore selects level 1, not 0.
		speed++;
		if (speed == 0) {
			btn_speed.setImageResource(R.mipmap.btn_speed_30);
			manualView.setSpeed(0);
			protocol1.setLocalSpeed(0);
			protocolHuiYuan.setLocalSpeed(0);
			isSpeed =0;
		} else if (speed == 1) {
			btn_speed.setImageResource(R.mipmap.btn_speed_60);
			manualView.setSpeed(1);
			protocol1.setLocalSpeed(1);
			protocolHuiYuan.setLocalSpeed(1);
			isSpeed =1;
		} else if (speed == 2) {
			btn_speed.setImageResource(R.mipmap.btn_speed_100);
			manualView.setSpeed(2);
			protocol1.setLocalSpeed(2);
			protocolHuiYuan.setLocalSpeed(2);
			isSpeed =2;
			speed=-1;
		}
	}

	@OnClick(R.id.barner_back_layout_selector)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.con_palm)
	private void openPalmVideo(View view) {
		if (online) {
			// Camera type 1 is refused before anything is toggled. Turning palm video on or off
			// always cancels palm following.
			if (mApplication.getDeviceSettingInfo().getCameraType() == 1) {
				ToastUtils.show(R.string.isrear);
				return;
			}
			palmVideo = !palmVideo;
			palm_follow.setImageResource(R.mipmap.bg_palm);
			followPalm = false;
			modeText.setText(R.string.flight_mode);
			if (!palmVideo) {
				mRectView.setVisibility(View.GONE);
				open_palmVideo.setImageResource(R.mipmap.bg_palm1);
				mDetectionHand = false;
			} else {
				mRectView.setLines(true);
				open_palmVideo.setImageResource(R.mipmap.bg_palm1_press);
				mRectView.setVisibility(View.VISIBLE);
				// Detection starts only if it is not already running, so repeated toggles do not
				// start it twice.
				if (!mDetectionHand) {
					startDetection();
				}
			}
		}
	}
	@OnClick(R.id.con_face)
	private void chooseMode(View v) {
		if (!online) {
			return;
		}
		followFaceMode = !followFaceMode;
		mDetectionHand = false;
		if (followFaceMode) {
			con_face.setImageResource(R.mipmap.bg_face);
			isTracker=0;
			initOpencvMode(1);
		} else {
			isTracker=0;
			initOpencvMode(2);
			con_face.setImageResource(R.mipmap.bg_body);
		}
		// colorG is set now and again after 500 ms.
		colorG = "R";
		workHandler.postDelayed(new Runnable() {
			public void run() {
				colorG = "R";
			}
		}, 500);
	}
	@OnClick(R.id.iv_album)
	private void openAlbum(View v) {
		// The album stays closed while canRecord is false, which includes the time after a
		// recording is stopped until the encoder reports back.
		if (canRecord) {
			AlbumListActivity.start(this,true);
		}else {
			ToastUtils.show(R.string.wait);
		}
	}
	@OnClick(R.id.con_galley2)
	private void vga2(View v) {
		vga(v);
	}

	@OnClick(R.id.con_galley)
	private void vga(View v) {
		Dbug.i("PreviewActivityTAG", "isFrontStreamPlaying: "+mAVPlayer.isFrontStreamPlaying()+",isRearStreamPlaying:"+mAVPlayer.isRearStreamPlaying());
		if (!online) {
			return;
		}
		// Switching resolution requires flyMode. currentSizePosition becomes 1 for VGA and 0
		// otherwise, and mFirst marks the next stream start after the switch.
		if (!flyMode) {
			ToastUtils.show(R.string.ismastermode);
			return;
		}
		isSelectRTSLevel = true;
		isVga = !isVga;
		if (!isVga) {
			currentSizePosition = 0;
		} else {
			currentSizePosition = 1;
		}
		mFirst = true;
		CommunicationService.isVga=isVga;
		tryToStop();
		mjpegView.setVisibility(View.GONE);
	}
	/**
	 * For each stream that is playing, a stop command is sent and its status is requested. If
	 * neither stream is playing, nothing is sent.
	 */
	private void tryToStop() {
		if (mAVPlayer.isFrontStreamPlaying()) {
			System.out.println("关闭流");
					mCommandHub.sendCommand("1", "0051", "1");
					mCommandHub.requestStatus("1", "0050");
		}
		if (mAVPlayer.isRearStreamPlaying()) {
			System.out.println("关闭流1");
					mCommandHub.sendCommand("1", "0062", "1");
					mCommandHub.requestStatus("1", "0061");
		}
	}


	@OnClick(R.id.con_vr)
	private void vr(View v) {
		if (!online) {
			return;
		}
		isVr = !isVr;
		// Offsets and sizes are reset on both views so the two halves match. Backgrounds are
		// cleared so only the frames are drawn.
		if (isVr) {
			mjpegView1.setVisibility(View.VISIBLE);
			mjpegView.setTranslate(0,0);
			mjpegView1.setTranslate(0,0);
			mjpegView1.setVr(true);
			mjpegView.setVr(true);
			mjpegView.clearCanvas();
			mjpegView1.clearCanvas();
			mjpegView.setBackground(null);
			mjpegView1.setBackground(null);
			h_ac.setBackground(null);
			if (isShowPtz) {
				showPtz();
			}
			mjpegView.setSize(1f, 1f);
			mjpegView1.setSize(1f, 1f);
		} else {
			mjpegView.setVr(false);
			mjpegView1.setVr(false);
			mjpegView1.setVisibility(View.GONE);
		}

	}
	@OnClick(R.id.con_takeoff)
	private void takeoff(View v) {
		if (!online) {
			return;
		}
		canLand = true;
		protocol1.setOneKeyFly(true);
		protocolHuiYuan.setOneKeyFly(true);
		con_takeoff.setVisibility(View.GONE);
		con_land.setVisibility(View.VISIBLE);
		// Unlike the return button, this posts without removing earlier callbacks.
		holdHandler.postDelayed(holdRunnable,1000);
	}
	/**
	 * Converts each byte to two uppercase hex digits, so the result is twice the input length;
	 * null gives "". For example, {0x1A, (byte) 0xFF} gives "1AFF".
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuffer ret = new StringBuffer(2 * bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(ret, bytes[i]);
		}
		return ret.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {
		// The mask drops the sign bits that the shift carries in, so (byte) 0xFF gives index 15
		// ('F') and never a negative index.
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
		sb.append("0123456789ABCDEF".charAt(b & 0x0f));
	}
	@OnClick(R.id.con_take_video)
	private void takeVideo(View v) {
		if (!online) {
			return;
		}
		if (!canRecord) {
			ToastUtils.show(R.string.wait);
			return;
		}
		// Taps within 1500 ms of the previous one are ignored, so a quick double tap cannot start
		// and stop recording in one go.
		if (AppUtils.isFastDoubleClick(1500)) {
			return;
		}
		// Stopping clears canRecord. It becomes true again only when the encoder reports success
		// without a music track; with a track, it stays false while message 28 is handled.
		if (isRecording) {
			isRecording = false;
			avcCodec.StopThread();
			mjpegView.stopRecord();
			hideVideoUI();
			canRecord =false;
		} else {
			isRecording = true;
			Dbug.i("PreviewActivityTAG", "mjpegView-startRecord frameRate: "+frameRate);
			// Non-VGA recording uses the saved size at 15 fps, and VGA uses a fixed 1280x720 at 25
			// fps. The encoder is built before the frame callback so that frames always go into
			// the new encoder's queue.
			if (!isVga) {
				mjpegView.setRecordSize(mApplication.videoWidthSave, mApplication.videoHeightSave);
				avcCodec = new AvcEncoder(mApplication.videoWidthSave, mApplication.videoHeightSave, 15,9000000);
			}else{
				mjpegView.setRecordSize(1280, 720);
				avcCodec = new AvcEncoder(1280, 720, 25,9000000);
			}
			mjpegView.setVideoCallback(new IActionListener<Mat>() {
				@Override
				public void onSuccess(Mat data) {
					avcCodec.MATQueue.add(data);
				}

				@Override
				public void onError(int errorCode, String msg) {

				}
			});
			avcCodec.setJpeg(true);
			avcCodec.setH264CallBack(new AvcEncoder.H264CallBack() {
				@Override
				public void onSuccess(String path) {
					oldVideoUrl = path;
					Dbug.i("rxffmpeg", "onSuccess: "+path);
					if (!selectedMusic) {
						ToastUtils.show(R.string.savesuccess);
					}
					mHandler.sendEmptyMessage(17);
					if (selectedMusic && song!=null && song.getPath()!=null) {
						canRecord=false;
						mHandler.sendEmptyMessageDelayed(28,100);
					}else {
						pushData(true,path);
						canRecord=true;
					}
				}

				@Override
				public void onFailed() {
					ToastUtils.show("Save failed");
				}

				@Override
				public void onFrame(byte[] bytes) {

				}

				@Override
				public void onRate() {

				}
			});
			// The frame source starts before the encoder thread. Both callbacks are registered
			// before either one starts.
			mjpegView.startRecord();
			avcCodec.StartThread();
			showVideoUI();
		}
		// The sound plays on both start and stop.
		SoundPoolHelper.getInstance().play(2);

	}

	@OnClick(R.id.con_knowit1)
	private void knowIt1(View v) {
		// Any queued message 29 is removed first, so only one is pending.
		mHandler.removeMessages(29);
		mHandler.sendEmptyMessage(29);
	}
	@OnClick(R.id.con_knowit)
	private void knowIt(View v) {
		mHandler.removeMessages(29);
		mHandler.sendEmptyMessage(29);
	}
	@OnClick(R.id.con_pano)
	private void panoImage(View v) {
		if (!online) {
			return;
		}
		if (AppUtils.isFastDoubleClick(1200)) {
			return;
		}
		if (isVr||isVga) {
			return;
		}
		// A nonzero count means a panorama is still collecting frames, so a new one cannot start
		// until the stitch thread resets the count to 0.
		if (panoN>0){
			return;
		}
		final EditDialog dialog = new EditDialog(ManualCtrlActivity.this);
		dialog.setOnclickListener(getString(R.string.cancel), getString(R.string.submit),
				new EditDialog.OnclickListener() {
					@Override
					public void onNoClick() {
						isPanorama = false;
					}
					@Override
					public void onYesClick(String date) {
						isPanorama = true;
						if (isPanorama) {
							if (date.isEmpty()) {
								date="30";
							}
							// The entered value is shifted by 150, so the allowed 0..100 becomes
							// 150..250. An empty entry falls back to 30, which gives 180.
							int i = Integer.parseInt(date);
							panoSpeed = i + 150;
							mHandler.sendEmptyMessage(35);
							ToastUtils.show(R.string.pano_tip);
							showDownload();
						}else {
							CyvoRo.stitchImageRelease();
						}
						com.fh.util.Dbug.i("ggppptime", "onYesClick"+panoSpeed);
					}
				});
		dialog.setTitle("全景拍照");
		dialog.setMessage("选择速度范围 0 - 100");
		dialog.setDefaultNum("30");
		dialog.setRange(0,100);
		dialog.show();
	}

	private void saveMergePicture( Bitmap bitmap) {
		if (cyvoRo == null){
			cyvoRo=new CyvoRo();
		}
		// The count goes up by one for each frame received. Frames 1 to 9 are handed to the
		// stitcher, and the frame that brings the count to 10 starts the merge.
		downTIme=panoN;
		panoN=downTIme + 1;
		com.fh.util.Dbug.i("ggppptime", "全景图片数量"+ panoN);
		mHandler.post(downloadRunnable);
		if (panoN>=10){
			// Message 35 is removed so no more panorama frames are requested while the merge runs.
			mHandler.removeMessages(35);
			mHandler.sendEmptyMessage(17);
			workHandler.sendEmptyMessage(1);
				// Stitching and saving run on a separate thread to keep the UI thread free. Toasts
				// are posted back through mHandler, and the count and isPanorama are reset on both
				// success and failure.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Dbug.i("ggppptime", "线程-MergePicture: "+ Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
						Bitmap bitmap1;
						String QJpictureName = AppUtils.getQJPhotoName();
						String QJpictureFilePath = AppUtils.getCameraPath() + File.separator + QJpictureName;
						Dbug.i("ggppptime", "MergePicture-pro: ");
						bitmap1 =cyvoRo.finishStitcher(mApplication.getApplicationContext(),QJpictureFilePath,QJpictureName,0,1,10);
						if (bitmap1 != null) {
							AppUtils.bitmapToFile(mApplication.getApplicationContext(), bitmap1, QJpictureFilePath, QJpictureName, 100);
							FileUtil.notifyUpdate(mApplication.getApplicationContext(), new File(QJpictureFilePath), "image/jpeg");
							Dbug.i("ggppptime", "MergePicture-拍照保存成功: ");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show("全景拍照保存成功");
								}
							});
                            CyvoRo.stitchImageRelease();
							isPanorama=false;
							panoN=0;
						}else {
							com.fh.util.Dbug.i("ggppptime", "MergePicture-拍照合成失败: ");
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									ToastUtils.show("合成失败");
								}
							});
							CyvoRo.stitchImageRelease();
							isPanorama=false;
							panoN=0;
						}
						mHandler.sendEmptyMessage(17);
					}
				}).start();
		}else {
			cyvoRo.setImage(bitmap,1,true);
		}
	}
}
