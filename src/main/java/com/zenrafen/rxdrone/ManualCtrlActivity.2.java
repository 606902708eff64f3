package com.zenrafen.rxdrone;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.beans.StreamInfo;
import com.fh.hdutil.IActions;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolOfQuanzhi;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.IActionListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.libyuv.util.YuvUtil;
import com.valtetor.util.CommandManager;
import com.valtetor.view.annotation.ViewInject;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.MicroTrimView;
import com.zenrafen.widget.MjpegView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Screen for manual flight. It draws the live stream into two MjpegViews, feeds frames and audio
 * to the recorder, and keeps stick and trim values in protocol1, with some trims mirrored into
 * protocolHuiYuan.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants,
		IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
	public MainApplication mApplication;
	private Protocol1 protocol1 = new Protocol1();
	private ProtocolOfQuanzhi protocolHuiYuan = new ProtocolOfQuanzhi();
	@ViewInject(R.id.con_tips)
	RelativeLayout con_tips;
	@ViewInject(R.id.con_tips1)
	RelativeLayout con_tips1;
	private @ViewInject(R.id.record_flag)
	ImageView record_flag;
	private @ViewInject(R.id.tvRecTime)
	TextView tvRecTime;
	private @ViewInject(R.id.jpegview)
	MjpegView mjpegView;
	private @ViewInject(R.id.jpegview1)
	MjpegView mjpegView1;
	private AVPlayer mAVPlayer;
	private CommandHub mCommandHub;
	private boolean isHold;
	private final int MSG_NET_RECONNECT = 0xf1;
	/**
	 * Messages 1 and 20 to 23 set channels back to 128: message 1 sets all four, and 20 to 23 set
	 * channels 1 to 4 one at a time. Nothing is reset while isHold is set, so a held stick keeps
	 * its value. Returning false leaves the message unconsumed.
	 */
	private Handler.Callback handlerCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
					case 1: /* 取消方向杆 */
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel1(128);
							protocol1.setChannel2(128);
							protocol1.setChannel3(128);
							protocol1.setChannel4(128);
						}
						break;
					case 20:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel1(128);
						}
						break;
					case 21:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel2(128);
						}
						break;
					case 22:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel3(128);
						}
						break;
					case 23:
						if (!isHold) { // 不属于按住不放
							protocol1.setChannel4(128);
						}
						break;

					case 9:
						ClientManager client = ClientManager.getClient();
						client.isConnected();
						break;
					case 11:
						finish();
						break;
					case 2:
						Dbug.i("PreviewActivityTAG", "ConnectionMSG:SERVICE_CMD_DISCONNECT_CTP-HD");
						if (null != mApplication) {
							mApplication.CloseSocket();
						}
						break;
					default:
						break;
				}
			}
			return false;
		}
	};

	private BitmapFactory.Options mOptions;
	private boolean  mDetectionHand, mDetectionFace;
	private Bitmap bmp;
	private Bitmap mBitmap;
	private float mWidthRatio;
	private float mHeightRatio;
	private PackageInfo info;
	private boolean yuvtest;
	private Mat mMat;
	private Mat mMatGray;
	private int dataWidth = 1280;
	private int dataHeight = 720;
	private int light = 0;
	private boolean noCardRecording = false;
	private boolean cameraType = true;
	private boolean isRTSVoiceOpen = false;
    private boolean isPhotoStyle = false;
	private boolean isPanoramaA;

	//player callback
	private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {
		@Override
		public void onVideo(byte[] data, int type, int aviStreamType) {
			// Runs once per stream, on the first frame. mFirst is cleared before decoding, so a
			// first frame that does not decode is not retried. Example: a 1920x1080 screen with a
			// 1280x720 frame gives both ratios 1.5, initHeight 540, cBodyWidth (1920*4)/13 = 590
			// in int arithmetic, cPalmWidth 192 and pScreenWidth 960.
			if (mFirst) {
				mFirst = false;
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						mOptions);
				Display display = getWindowManager().getDefaultDisplay();
				Point outSize = new Point();
				display.getSize(outSize);

				if (mBitmap == null){
				    return;
                }

				int dstW = mBitmap.getWidth();
				int dstH = mBitmap.getHeight();

                mApplication.screenHeight = outSize.y;
				mApplication.screenWidth = outSize.x;
				mWidthRatio = outSize.x / (dstW + 0.0f);
				mHeightRatio = outSize.y / (dstH + 0.0f);
				initHeight = mApplication.screenHeight / 2.0f;
				cBodyWidth = (outSize.x * 4) / 13;
				cPalmWidth = outSize.x / 10;
				pScreenWidth = outSize.x / 2;
				// The Mats take the decoded frame size, not dataWidth/dataHeight.
				mMat = new Mat(dstH, dstW, CvType.CV_8UC4);
                mMatGray = new Mat(dstH, dstW, CvType.CV_8UC1);

                mjpegView.setJpegWidthAndHeightAndLevel(dstW, dstH, light);
            }
				if (yuvtest) {
					yuvtest = false;

					long time = System.currentTimeMillis();
					byte[] outarary = new byte[dataWidth * dataWidth * 3 / 2];
					YuvUtil.ARGBToNV12(data, outarary, dataWidth,
							dataWidth, dataHeight);
					Dbug.i("yuv耗时测试", "onVideo: " + (System.currentTimeMillis() - time));
				}


			//全景
			if (isPanoramaA){
			    mHandler.sendEmptyMessageDelayed(35, 1000);
			    protocol1.setChannel4(panoSpeed);
                int nSize = data.length;
                byte[] in = new byte[nSize];
                // The picture is decoded from a copy of the frame bytes.
                System.arraycopy(data, 0, in, 0, data.length);
                bmp = BitmapFactory.decodeByteArray(in, 0, nSize, mOptions);
                saveMergePicture(bmp);
            }

			if (mDetectionHand || mDetectionFace) {
				mBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
						mOptions);
			}

			// onPhoto sets isPhotoStyle. The next video frame only resizes both views to dataWidth
			// x dataHeight on mHandler's thread, then returns, so that frame is neither recorded
			// nor drawn.
			if (isPhotoStyle){
                isPhotoStyle = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.GONE);
                        mjpegView.setJpegWidthAndHeightAndLevel(dataWidth,dataHeight,light);
                        mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth,dataHeight,light);
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
                return;
            }

			// Recording without a card. Video goes to the streamer as type 2, and audio as type 1
			// in onAudio. With isNeedZoomImg the frame goes through addZoomData instead, tagged
			// with dataWidth x dataHeight.
			if (noCardRecording){
                int nSize = data.length;
                byte[] in = new byte[nSize];
                System.arraycopy(data, 0, in, 0, data.length);
                if (isNeedZoomImg){
                    StreamInfo info = new StreamInfo(2,dataWidth,dataHeight,in);
                    addZoomData(info);
                }else {
                    if (mAVIStreamer != null) {
                        if (data != null) {
                            mAVIStreamer.addData(2, in, nSize);
                        }
                    }
                }

            }

			// Front frames are drawn only while the front stream plays and aviStreamType is 1.
			// Type 4 draws only into mjpegView, while types 2 and 5 draw into both views.
			if (mAVPlayer.isFrontStreamPlaying() && aviStreamType == 1) {
				switch (type) {
					case 2:
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
                            mjpegView1.drawBitmap(data,true);
                        }
						break;
					case 4:
						// Types 4 and 5 set cameraType. Hiding and showing mjpegView happens only
						// when the type changes, not on every frame.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!cameraType){
									cameraType = true;
									mjpegView.setVisibility(View.GONE);
									mjpegView.setVisibility(View.VISIBLE);
								}
							}
						});
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
						}
						break;
					case 5:
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (cameraType){
									cameraType = false;
									mjpegView.setVisibility(View.GONE);
									mjpegView.setVisibility(View.VISIBLE);
								}
							}
						});
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
							mjpegView1.drawBitmap(data,true);
						}
						break;
				}
			} else if (2 == aviStreamType
					&& mAVPlayer.isRearStreamPlaying()) {
				switch (type) {
					case 6:
					case 7:
						if (mjpegView != null) {
							mjpegView.drawBitmap(data,true);
							mjpegView1.drawBitmap(data,true);
                        }
						break;
				}
			}

		}

		@Override
		public void onAudio(byte[] audio) {
            if (noCardRecording) {
                if (mAVIStreamer != null) {
                    mAVIStreamer.addData(1, audio, audio.length);
                }
            }
			// Live audio is played only while isRTSVoiceOpen is set. It can be recorded even when
			// it is not played.
			if (isRTSVoiceOpen) {
				if (mjpegView != null) {
					mjpegView.writeAudioData(audio);
				}
			}

		}

        @Override
        public void onPhoto(byte[] data) {
            if (!isPhotoStyle){
                isPhotoStyle = true;
            }
            if (mjpegView != null) {
                mjpegView.drawThumbnail(data);
            }
        }
    };

	private int secondCount = 0; // 秒数

	private boolean mRefreshData = false;
	private boolean bFirstFrame_video = true;
	private boolean mFirst = true;

	Lock lock_Gesture = new ReentrantLock();
	List<GestureInfo> mGestureInfos = new ArrayList<GestureInfo>();
	List<Rect> mRects = new ArrayList<Rect>();
	Rect mRect = new Rect();
	Rect palmRect = new Rect(0, 0, 0, 0);
	String color = "";
	String colorG = "R";

	private int mCount = 0;
	private boolean candete = true;

	View.OnTouchListener onRectTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rectTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener onRudderLTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rudderLTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener onRudderRTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			rudderRTouch(view, event);
			return true;
		}
	};

	View.OnTouchListener viewTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			viewTouch(view, event);
			return true;
		}
	};

	private int isTracker = 0;
	private int point_num = 0;
	private float downX = 0;
	private float downY = 0;
	private boolean resetRotaton = false;
	private int mWheelRadius = 636;
	boolean shace = true;

	int time;
	private Handler timeHandler = new Handler();
	// 每毫秒累加一次计时
	Runnable timerunnable = new Runnable() {
		@Override
		public void run() {
			time++;
			timeHandler.postDelayed(timerunnable, 1);
		}
	};

	private Handler hRecTime;
	/**
	 * The text is formatted before the increment, so the first tick shows zero seconds. The tick
	 * then repeats every second.
	 */
	Runnable recTimeThread = new Runnable() {
		@Override
		public void run() {
			String s = Common.intToTime(secondCount++);
			tvRecTime.setText(s);
			hRecTime.postDelayed(recTimeThread, 1000);
		}
	};

	private float cBodyWidth; // 确定体感操控的控制区域
	private float pScreenWidth; // 确定体感操控的控制区域
	private float cPalmWidth; // 确定手势操控的控制区域
	private float initHeight;
	private boolean isFlagShow = false;

	private Handler hRecFlag;
	/**
	 * Switches record_flag between no background and time_stamp every 300 ms.
	 */
	Runnable recFlagThread = new Runnable() {

		@Override
		public void run() {
			if (isFlagShow)
				record_flag.setBackgroundResource(0);
			else
				record_flag.setBackgroundResource(R.mipmap.time_stamp);
			isFlagShow = !isFlagShow;
			hRecFlag.postDelayed(recFlagThread, 300);
		}
	};

	boolean canLand = false;
	private final int face_model = 1;
	private final int body_model = 2;
	private final int unknow_model = -1;
	private final int plam_model = 4;
	private final int v_plam_model = 5;
	private boolean flyMode = false;
	private boolean followPalm = false;
	private boolean isRoker = false;
	private int isSpeed = 0;
	boolean isfull = true;
	private boolean palmVideo = false;
	private boolean followFaceMode = false;
	private boolean isRecording = false;
	private boolean canRecord = true;

	private AVIStreamer mAVIStreamer;
	private boolean Recording = false;
	/**
	 * Receives zoomed frames. They are written as video type 2, and frameCount counts only frames
	 * the streamer accepted. Error code 1580 during a recording ends it and reports the save.
	 */
	private IActionListener<StreamInfo> mIActionListener = new IActionListener<StreamInfo>() {
		@Override
		public void onSuccess(StreamInfo info) {
			if (info!=null){
				if (mAVIStreamer != null) {
					if (!mAVIStreamer.addData(2,info.getData(),info.getData().length)) {
						Dbug.i("PreviewActivityTAG", "zoom add data failed : " + frameCount
								+ ", type : " + info.getType() + ", data size : "
								+ info.getData().length);
						return;
					}
					frameCount++;
					ToastUtils.show(R.string.wait);
					zoomRecording = true;
				}
				Dbug.i("PreviewActivityTAG", "zoom image success.seq : " + frameCount
						+ ", type : " + info.getType() + ", data size : "
						+ info.getData().length);
			}else {
				Dbug.i("52gggg", "stopRecording: ");
			}
		}

		@Override
		public void onError(int errorCode, String errorMsg) {
			Dbug.e("PreviewActivityTAG", "zoom image failed. code : " + errorCode + ", message : " + errorMsg);
			if (errorCode == 1580 && mAVIStreamer != null && mAVIStreamer.isRecording()) {
				ToastUtils.show(R.string.savesuccess);
				Dbug.e("PreviewActivityTAG", "停止录像");
				zoomRecording = false;
				mAVIStreamer.stopRecording();
			}
		}
	};

	/**
	 * Bounded at 1000 frames.
	 */
	private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<byte[]>(1000);

	// 将缓存的视频帧写入录像文件
	private Runnable runnable_save_video = new Runnable() {

		@Override
		public void run() {
			Recording = true;
			while (Recording) {
				boolean noCard = noCardRecording;
				int i = 0;
				if (!noCard) {
					while (!mBufList.isEmpty()) {
						if (mAVIStreamer == null) {
							mBufList.clear();
							break;
						}
						Recording = false;
						if (isNeedZoomImg) {
							StreamInfo info = new StreamInfo();
							info.setData(mBufList.poll());
							info.setType(2);
							addZoomData(info);
							continue;
						}
						byte[] frame = mBufList.poll();
						if (!mAVIStreamer.addData(2, frame, frame.length)) {
							com.fh.util.Dbug.e("PreviewActivityTAG", "Write video failed");
						}
					}
					if (mAVIStreamer != null) {
						mAVIStreamer.stopRecording();
					}
				} else if (!mBufList.isEmpty() && mBufList.size() >= 30) {
					for (; i < 30; i++) {
						if (isNeedZoomImg) {
							StreamInfo info = new StreamInfo();
							info.setData(mBufList.poll());
							info.setType(2);
							addZoomData(info);
						} else if (mAVIStreamer != null) {
							byte[] frame = mBufList.poll();
							mAVIStreamer.addData(2, frame, frame.length);
						}
					}
				}
				if (mBufList.size() < 30) {
					try {
						SystemClock.sleep(450);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	private boolean isNeedZoomImg = false;
    private int frameCount = 0;
    private boolean zoomRecording = false;
	private int addFrameCount = 0;

	private int panoSpeed;

	private boolean issave;
	private boolean rightmode;

    /**
     * rightmode swaps the stored key and the protocol channel. Here "trim2" goes with setTrim1 in
     * right mode, and "trim1" goes with setTrim4 otherwise. Values are saved only when issave is
     * set. commit writes synchronously on the calling thread.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				if (rightmode) {
					editor.putInt("trim2", paramInt);
				} else {
					editor.putInt("trim1", paramInt);
				}
				editor.commit();
			}

			if (rightmode)
				protocol1.setTrim1(paramInt);
			else
				protocol1.setTrim4(paramInt);
		}
	};

	/**
	 * This is the mirror of trim1CB: right mode stores "trim1" and sets trim4, otherwise "trim2"
	 * and trim1. Both protocol objects receive the value.
	 */
	private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				if (rightmode) {
					editor.putInt("trim1", paramInt);
				} else {
					editor.putInt("trim2", paramInt);
				}
				editor.commit();
			}

			if (rightmode) {
				protocol1.setTrim4(paramInt);
				protocolHuiYuan.setTrim4(paramInt);
			} else {
				protocol1.setTrim1(paramInt);
				protocolHuiYuan.setTrim1(paramInt);

			}
		}
	};

	/**
	 * trim3CB and trim4CB share the "trim4" key and channel trim2. Only trim4CB also updates
	 * protocolHuiYuan.
	 */
	private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				editor.putInt("trim4", paramInt);
				editor.commit();
			}
			Dbug.i("trimT", "trim3CB == " + issave + ", pos = " + paramInt);
			protocol1.setTrim2(paramInt);
		}
	};

	private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
		@Override
		public void onClickButton(int paramInt) {
			if (issave) {
				editor.putInt("trim4", paramInt);
				editor.commit();
			}
			protocol1.setTrim2(paramInt);
			protocolHuiYuan.setTrim2(paramInt);
		}
	};

	private CommandManager mCommandManager;
	/**
	 * mCommandHub is fetched lazily on the first message. The handler is built with no looper, so
	 * it runs on the thread that creates the activity.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg != null) {
				if (mCommandHub == null) {
					mCommandHub = CommandHub.getInstance();
				}
				switch (msg.what) {
					case 28:
						mergeLocationVideo(song);
						break;
					// The device mode is read from status 0001. In mode "0", status 0027 decides
					// the outcome. "0" sends 0014, any other non-empty value except "-1" sends
					// 0015, and an empty value or "-1" requests 0027 again. In any other mode it
					// asks for mode "0" and marks isVideoTask.
					case 43968: { // 处理录像
						String devMode = mCommandManager
								.getDeviceStatus("0001");
						Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devMode = "
								+ devMode);
						if ("0".equals(devMode)) {
							String devState = mCommandManager
									.getDeviceStatus("0027");
							Dbug.w("PreviewActivityTAG", "TEST : MSG_TAKE_VIDEO >> devState = "
									+ devState);
							if ("0".equals(devState)) {
								mCommandHub.sendCommand("1", "0014", "1");
								break;
							}
							if (!TextUtils.isEmpty(devState) && !"-1".equals(devState)) {
								mCommandHub.sendCommand("1", "0015", "1");
								break;
							}
							mCommandHub.requestStatus("1", "0027");
						} else {
							mCommandHub.sendCommand("1", "0001", "0");
							isVideoTask = true;
						}
						break;
					}
					case 43969: { // 处理拍照
						// 获取当前的工作模式 - 录像 or 相机
						String devMode1 = mCommandManager
								.getDeviceStatus("0001");
						Dbug.w("PreviewActivityTAG", "TEST :MSG_TAKE_PHOTO >> devMode = "
								+ devMode1);
						// In mode "1", status 0009 decides the outcome. "0" sends 0013, "1" does
						// nothing, and anything else requests 0009 again.
						if ("1".equals(devMode1)) {
                            String devState = mCommandManager
                                    .getDeviceStatus("0009");
                            Dbug.w("PreviewActivityTAG",
                                    "TEST :MSG_TAKE_PHOTO >> devState = "
                                            + devState);
                            if ("0".equals(devState)) {
                                mCommandHub.sendCommand("1", "0013", "1");
                                break;
                            }
                            if ("1".equals(devState)) {
                                break;
                            }
                            mCommandHub.requestStatus("1", "0009");
                            break;
                        }

                        // While in mode "0" with 0027 at "1", the mode is not changed and no photo
                        // task is marked.
                        if ("0".equals(devMode1)
                                && "1".equals(mCommandManager.getDeviceStatus("0027"))) {
                            return false;
                        }

						mCommandHub.sendCommand("1", "0001", "1");
						isPhotoTask = true;
						break;
					}
					case 43971:
						int newLight = (int) msg.obj;
						break;
					case 29:
						con_tips.setVisibility(View.GONE);
						con_tips1.setVisibility(View.GONE);
						tip_text3.setVisibility(View.GONE);
						break;
					case 17:
						waitting.setVisibility(View.GONE);
						break;
					// Pending 35 messages are removed first. The 300 ms sleep then blocks this
					// handler's thread before panorama frames resume.
					case 35:
						protocol1.setChannel4(128);
						mHandler.removeMessages(35);
						SystemClock.sleep(300);
						isPanoramaA = true;
						break;
					default:
						break;
				}
			}
			return false;
		}
	});

	private boolean isVideoTask = false;
	private boolean isPhotoTask = false;
    private SharedPreferences.Editor editor;

    private boolean booleanConnect = false;
    private boolean longPress = false;
    private boolean motionPress = false;
    private int channel1 = 165;
    private int channel2 = 85;
    private boolean classicalSend = true;

    public int MAX_VID_DURATION = 0;

    boolean selectedMusic = false;

    float scaleWidth = 1.0f;
    float oldScaleWidth = 1;
    float oldAngleWidth = 0;

    private int filterNumber = 0;
	private int splitNumber = 0;

	private boolean isMVMode = false;
	private boolean isRotate = false;
    boolean firstRotate = true;
	private boolean isFilter = false;
	@ViewInject(R.id.tip_text3)
	TextView tip_text3;
	@ViewInject(R.id.waitting)
	TextView waitting;

	private float rudderLessX = 0;
	private float rudderLessY = 0;
	private boolean isShowPtz = false;

	private float pivotX = 0;
	private float pivotY = 0;
	private float pivotoldX = 0;
	private float pivotoldY = 0;

	private View view;

	Song song;

}
