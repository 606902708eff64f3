package com.zenrafen.rxdrone;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.fh.hdutil.IActions;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.PreferencesHelper;
import com.valtetor.view.annotation.ViewInject;
import com.daldanex.utils.DateUtil;
import com.daldanex.utils.VideoManager;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.MyCountTimer;

/**
 * Manual control screen that shows the MJPEG preview, reacts to device state broadcasts and drives
 * photo and video capture.
 */
public class ManualCtrlActivity extends AppCompatActivity implements IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {

    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;
    @ViewInject(R.id.jpegview1)
    private MjpegView mjpegView1;
    @ViewInject(R.id.con_takephoto)
    private ImageView takephoto;
    @ViewInject(R.id.con_video)
    private ImageView takevideo;
    //倒计时
    @ViewInject(R.id.con_time)
    private ImageView tv_time;

    @ViewInject(R.id.total_time)
    TextView total_time;
    @ViewInject(R.id.current_time)
    TextView current_time;


    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;

    private SeekBar musicProgress;//进度条

    public MainApplication mApplication;

    private View view;

    private int mState;
    private AVPlayer mAVPlayer;

    /**
     * Stream size defaults, used until a 0050 reply carries at least six parameters.
     */
    private int dataWidth = 1280;
    private int dataHeight = 720;
    private int videoSaveWidth = 1280;
    private int videoSaveHeight = 720;
    private int photoSaveWidth = 1280;
    private int photoSaveHeight = 720;
    private int light = 0;
    private int frameRate = 15;
    private boolean isVr;

    private boolean noCardRecording = false; // 没有SDK卡录像
    private boolean noCardTaking = false; // 没有SDK卡拍照

    private boolean isOpenFlash = false; // 是否远程开启闪光灯

    private boolean isCmdSend = false; //Rts命令是否已发送
    private boolean isSelectRTSLevel = false; //是否是切换视频时调用的（先关后开）
    private boolean isVideoTask = false; //是否准备录像完成
    private boolean isPhotoTask = false; //是否准备拍照完成
    private boolean is720PFirst = false; //是否已收到过1280*720的流
    private boolean is25RFirst = false; //是否已收到过非66666的帧间隔
    private String deviceRTSize = "0"; //请求流分辨率，默认请求640*480，后面再更具实际的流参数调整
    private String deviceDefinition = "5"; //请求流清晰度
    /**
     * Also sent as the size argument when a stream is reopened after a resolution switch.
     */
    private int currentSizePosition = 1; //选择分辨率的下标

    private Handler mHandler;
    private CommandHub mCommandHub;
    private boolean candete;
    private boolean isNeedZoomImg;

    /**
     * Attached after a successful stream open and detached when a stream closes outside a
     * resolution switch.
     */
    private final OnRTStreamListener onRTStreamListener;
    public int MAX_VID_DURATION;
    private boolean isRotate;

    /**
     * Dispatches device broadcasts by action. Each case reads a serialized StateInfo extra and
     * updates preview, capture or card state.
     */
    private class DeviceBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String cmdNumber;
            switch (intent.getAction()) {
                case "com.jieli.dv.running2_generic_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("generic_state");
                    if (stateInfo == null) {
                        Dbug.e("PreviewActivityTAG", "error:stateInfo is null");
                        return;
                    }

                    String param1 = stateInfo.getParam()[0];
                    cmdNumber = stateInfo.getCmdNumber();

                    // Integer.valueOf throws NumberFormatException when param1 of a 3100 reply is
                    // not numeric.
                    if (cmdNumber.equals("3100")) {
                        mState = Integer.valueOf(param1);
                    }

                    Dbug.i("PreviewActivityTAG", "ACTION_GENERIC_DATA:stateInfo cmdResult=" + stateInfo.getCmdNumber() + ", param1=" + param1);
                    // An empty command number becomes "-403", which matches none of the cases
                    // below.
                    cmdNumber = TextUtils.isEmpty(cmdNumber) ? "-403" : cmdNumber;

                    switch (cmdNumber) {
                        case "1000": {
                            break;
                        }
                        case "1003": {
                            break;
                        }
                        case "1004": {
                            break;
                        }
                        case "1005": {
                            break;
                        }
                        case "2000": {
                            break;
                        }
                    }
                    break;
                }

                case "com.jieli.dv.running2_flying_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String params[] = stateInfo.getParam();
                    if (params != null && params.length > 0) {
                        Dbug.i("PreviewActivityTAG", "收到航拍命令数据：\n" + stateInfo.toString());
                    }
                    break;
                }

                case "com.jieli.dv.running2_special_data": {
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String params[] = stateInfo.getParam();
                    if (params != null && params.length > 0) {
                        String param1 = stateInfo.getParam()[0];
                        cmdNumber = stateInfo.getCmdNumber();
                        Dbug.i("52123", "ACTION_GENERIC_DATA11:stateInfo cmdResult=" + stateInfo.getCmdNumber() + ",stateInfo: " + stateInfo.toString() + ",cmdResult: " + cmdNumber);
                        // The same "-403" value marks an empty command number and is only logged.
                        String cmdResult = TextUtils.isEmpty(cmdNumber) ? "-403" : cmdNumber;
                        switch (cmdResult) {
                            case "-403": {
                                Dbug.e("PreviewActivityTAG", "error:cmdResult= " + cmdNumber);
                                break;
                            }
                            case "0001": {
                                // A param1 of "-1" skips the whole block, including clearing the
                                // no-card flags below.
                                if (!"-1".equals(param1)) {
                                    switch (param1) {
                                        case "0": {
                                            //录像准备完成
                                            if (isVideoTask) {
                                                isVideoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(43968);
                                                }
                                            }
                                            break;
                                        }
                                        case "1": {
                                            //拍照准备完成
                                            if (isPhotoTask) {
                                                isPhotoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(43969);
                                                }
                                            }
                                            break;
                                        }
                                        case "2":
                                        case "10":
                                            break;
                                    }
                                    // Any readiness reply other than "-1" clears both no-card
                                    // flags, whichever task it reports.
                                    if (noCardRecording) {
                                        noCardRecording = false;
                                    }
                                    if (noCardTaking) {
                                        noCardTaking = false;
                                    }
                                }
                                break;
                            }
                            case "0012": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                    case "3":
                                    case "4":
                                        break;
                                }
                                break;
                            }
                            case "0013": {
                                // "0" 代表远程拍照成功
                                if ("0".equals(param1)) {
                                    if (stateInfo.getParam().length > 1) {
                                        String message = stateInfo.getParam()[1];
                                        if (!TextUtils.isEmpty(message)) {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    break;
                                }
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_photo_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0014": {
                                // For 0014 the success value is "1", unlike 0013 and 0015, which
                                // use "0".
                                if ("1".equals(param1)) {
                                    if (stateInfo.getParam().length > 1) {
                                        String message = stateInfo.getParam()[1];
                                        if (!TextUtils.isEmpty(message)) {
                                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    break;
                                }
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_video_open_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0015": {
                                // A successful 0015 re-requests the status of each stream still
                                // playing, 0050 for the front and 0061 for the rear, both when
                                // both play.
                                if ("0".equals(param1)) {
                                    if (mAVPlayer.isFrontStreamPlaying()) {
                                        Dbug.i("52123", "CMD_RT_STREAM_OPEN: ");
                                        mCommandHub.requestStatus("1", "0050");
                                    }
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        Dbug.i("52123", "CMD_REAR_RTS_OPEN: ");
                                        mCommandHub.requestStatus("1", "0061");
                                    }
                                    break;
                                }
                                String error = "";
                                if (stateInfo.getParam().length > 1) {
                                    for (int i = 1; i < stateInfo.getParam().length; i++) {
                                        error += stateInfo.getParam()[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(error)) {
                                        error = String.format(getString(R.string.take_video_close_failed), error);
                                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            }
                            case "0024": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                        break;
                                }
                                break;
                            }
                            case "0027": {
                                switch (param1) {
                                    case "0":
                                    case "1":
                                        break;
                                }
                                break;
                            }
                            case "0050": {
                                Dbug.i("52123", "打开流CMD_RT_STREAM_OPEN: ");
                                // While the rear stream plays, 0050 replies are dropped and
                                // onReceive returns at once, so a front-stream reply cannot change
                                // the rear preview.
                                if (mAVPlayer.isRearStreamPlaying()) {
                                    Dbug.w("PreviewActivityTAG", "Rear view is playing.");
                                    return;
                                }
                                mjpegView.setVisibility(View.VISIBLE);
                                // The second view is only shown in VR mode and hidden otherwise.
                                if (isVr) {
                                    mjpegView1.setVisibility(View.VISIBLE);
                                } else {
                                    mjpegView1.setVisibility(View.GONE);
                                }

                                if ("0".equals(param1)) {
                                    Dbug.i("52123", "打开流ARGS_RT_STREAM_OPEN_SUCCESS: ");
                                    // Missing or empty param2 returns before the cache is cleared
                                    // or the listener attached, leaving the player as it was.
                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }
                                    String param2 = stateInfo.getParam()[1];
                                    Dbug.i("PreviewActivityTAG", "CMD_RT_STREAM_OPEN success...................param2=" + param2);

                                    if (TextUtils.isEmpty(param2)) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }

                                    switch (param2) {
                                        case "CMD_NOT_REALIZE":
                                        case "-1":
                                            break;
                                    }

                                    // The cache is cleared before the listener is attached. An
                                    // AVPlayerException from clearing is ignored so the listener
                                    // is still set.
                                    if (mAVPlayer != null) {
                                        try {
                                            mAVPlayer.clearCache();
                                        } catch (AVPlayerException e) {
                                        }
                                        Dbug.i("52123", "setOnRTStreamListener: ");
                                        mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                    }

                                    if (stateInfo.getParam().length <= 2) {
                                        Dbug.e("PreviewActivityTAG", "param3 not exit");
                                        return;
                                    }
                                    String param3 = stateInfo.getParam()[2];
                                    if (TextUtils.isEmpty(param3)) {
                                        Dbug.e("PreviewActivityTAG", "param3 is empty!");
                                        return;
                                    }
                                    // Any param3 ends the wait for a reply. "1" additionally ends
                                    // a resolution switch and asks for 0054. Other values leave
                                    // isSelectRTSLevel unchanged.
                                    switch (param3) {
                                        case "0":
                                            isCmdSend = false;
                                            break;
                                        case "1":
                                            isCmdSend = false;
                                            isSelectRTSLevel = false;
                                            mCommandHub.requestStatus("1", "0054");
                                            break;
                                    }

                                    // Width, height and light are only taken when at least six
                                    // parameters arrive. Otherwise the previous values stay,
                                    // starting from 1280x720 and light 0.
                                    if (stateInfo.getParam().length >= 6) {
                                        dataWidth = Integer.parseInt(stateInfo.getParam()[3]);
                                        dataHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        light = Integer.parseInt(stateInfo.getParam()[5]);
                                        Dbug.e("PreviewActivityTAG", " isRTSOpening = " + mAVPlayer.isFrontStreamPlaying() + " ,w=" + dataWidth + ", h=" + dataHeight + ", l=" + light);
                                        if (mAVPlayer.isFrontStreamPlaying()) {

                                            // The old compressed size is read before the new size
                                            // is applied, so the comparison below sees the values
                                            // from before this reply.
                                            int w = mjpegView.getContrastCompressWidth();
                                            int h = mjpegView.getContrastCompressHeight();
                                            mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                            mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);

                                            if (mjpegView.getVisibility() == View.GONE) {
                                                Dbug.w("PreviewActivityTAG", " mSurfaceView visible");
                                                mjpegView.setVisibility(View.VISIBLE);
                                            } else if (w != dataWidth || h != dataHeight) {
                                                Dbug.w("PreviewActivityTAG", " ====mSurfaceView==========");
                                                mjpegView.setVisibility(View.GONE);
                                                mjpegView.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                                mjpegView1.setJpegWidthAndHeightAndLevel(dataWidth, dataHeight, light);
                                                mjpegView.setVisibility(View.VISIBLE);

                                            }
                                        }
                                        // The requested stream size follows the reported size.
                                        // 1280x720 gives "1" and any size other than 640x480 also
                                        // gives "1". 640x480 gives "0" only until a 720p stream
                                        // has been seen once, because is720PFirst is never reset
                                        // here.
                                        if (dataWidth == 1280 && dataHeight == 720) {
                                            deviceRTSize = "1";
                                            is720PFirst = true;

                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1920;
                                                videoSaveHeight = 1080;
                                                photoSaveWidth = 1920;
                                                photoSaveHeight = 1080;
                                                isNeedZoomImg = false;
                                            } else {
                                                isNeedZoomImg = false;
                                            }
                                        } else if (dataWidth == 640 && dataHeight == 480) {
                                            if (!is720PFirst) {
                                                deviceRTSize = "0";
                                            }

                                            isNeedZoomImg = false;

                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                            } else {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                            }
                                        } else {
                                            deviceRTSize = "1";
                                            if (currentSizePosition == 1) {
                                                videoSaveWidth = 1920;
                                                videoSaveHeight = 1080;
                                                photoSaveWidth = 1920;
                                                photoSaveHeight = 1080;
                                                isNeedZoomImg = false;
                                            } else {
                                                videoSaveWidth = 1280;
                                                videoSaveHeight = 720;
                                                photoSaveWidth = 1280;
                                                photoSaveHeight = 720;
                                                isNeedZoomImg = false;
                                            }
                                        }

                                        // The photo save size is always replaced by the
                                        // MainApplication constants once the sizes are parsed, so
                                        // the photo sizes set in the branches above do not survive
                                        // this block.
                                        photoSaveWidth = MainApplication.PICTURE_WIDTH;
                                        photoSaveHeight = MainApplication.PICTURE_HEIGHT;
                                        Dbug.i("52gggg", "onReceive:w = " + dataWidth + ",h = " + dataHeight + ",rate:" + Integer.parseInt(stateInfo.getParam()[6]));

                                        // 第7个参数为帧间隔（微秒）
                                        if (stateInfo.getParam().length >= 7) {
                                            int obj = Integer.parseInt(stateInfo.getParam()[6]);
                                            if (obj != 66666) {
                                                is25RFirst = true;
                                                frameRate = 1000000 / obj;
                                            } else if (!is25RFirst) {
                                                frameRate = 1000000 / obj;
                                            }
                                        }
                                    }

                                    // The front stream is opened at most once per pending request.
                                    // isCmdSend stays true until a reply clears it (param3 "0" or
                                    // "1", or a failed 0050), which stops repeated replies from
                                    // resending 0050.
                                    if (!mAVPlayer.isFrontStreamPlaying()) {
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", deviceDefinition, deviceRTSize);
                                            Dbug.i("PreviewActivityTAG", "deviceDefinition: " + deviceDefinition + ",deviceRTSize:" + deviceRTSize);
                                        }
                                    } else {
                                        Dbug.i("PreviewActivityTAG", "deviceDefinition:-- " + deviceDefinition + ",deviceRTSize:" + deviceRTSize);
                                        savePlayState();
                                    }
                                } else {
                                    // A failed open clears isCmdSend so a later successful reply
                                    // may send 0050 again.
                                    isCmdSend = false;
                                }
                                // The backgrounds are cleared on every 0050 reply that passes the
                                // early returns, whether the open succeeded or not.
                                mjpegView.setBackground(null);
                                mjpegView1.setBackground(null);
                                break;
                            }
                            case "0061": {
                                Dbug.i("52123", "打开流CMD_REAR_RTS_OPEN: ");
                                // This is a lexicographic string comparison, not a numeric one.
                                // "-1" fails because '-' sorts before '0', while "0", "1" and "10"
                                // pass.
                                if (!TextUtils.isEmpty(param1) && (param1.compareTo("0") >= 0)) {
                                    mjpegView.setVisibility(View.VISIBLE);
                                    if (isVr) {
                                        mjpegView1.setVisibility(View.VISIBLE);
                                    } else {
                                        mjpegView1.setVisibility(View.GONE);
                                    }
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        Dbug.i("52123", "mAVPlayer.isRearStreamPlaying: ");
                                        if (mAVPlayer != null) {
                                            try {
                                                mAVPlayer.clearCache();
                                            } catch (AVPlayerException e) {
                                            }
                                            mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                            Dbug.i("52123", "setOnRTStreamListener00: ");
                                        }
                                        // Parameters 3, 4 and 5 carry the rear stream's width,
                                        // height and light.
                                        int w = Integer.parseInt(stateInfo.getParam()[3]);
                                        int h = Integer.parseInt(stateInfo.getParam()[4]);
                                        int l = Integer.parseInt(stateInfo.getParam()[5]);

                                        int contrastW = mjpegView.getContrastCompressWidth();
                                        int contrastH = mjpegView.getContrastCompressHeight();
                                        mjpegView.setJpegWidthAndHeightAndLevel(w, h, l);
                                        if (mjpegView.getVisibility() == View.GONE) {
                                            Dbug.w("PreviewActivityTAG", " rear view visible");
                                            mjpegView.setVisibility(View.VISIBLE);
                                        } else if (contrastW != w || contrastH != h) {
                                            Dbug.w("PreviewActivityTAG", " ====update rear view==========");
                                            mjpegView.setVisibility(View.GONE);
                                            mjpegView.setJpegWidthAndHeightAndLevel(w, h, l);
                                            mjpegView.setVisibility(View.VISIBLE);
                                        }
                                        savePlayState();
                                    } else {
                                        Dbug.i("52123", "mAVPlayer.isRearStreamPlaying-not: ");
                                        if (mAVPlayer.isFrontStreamPlaying()) {
                                            Dbug.w("PreviewActivityTAG", "Front view is playing.");
                                            return;
                                        }
                                        // Used when neither stream plays. Param 3 maps 640 or 480
                                        // to "0" and 720 to "1", and any other value keeps "0".
                                        // Param 1 is forwarded unchanged as the first argument of
                                        // 0061.
                                        int value = Integer.parseInt(stateInfo.getParam()[3]);
                                        Dbug.w("PreviewActivityTAG", "resolution = " + value);
                                        String resolution = "0";
                                        switch (value) {
                                            case 640:
                                            case 480:
                                                resolution = "0";
                                                break;
                                            case 720:
                                                resolution = "1";
                                                break;
                                        }
                                        // Only the height is taken from this reply; dataWidth
                                        // keeps its previous value.
                                        dataHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        mCommandHub.sendCommand("1", "0061", stateInfo.getParam()[1], resolution);//后置镜像画面
                                    }

                                    mjpegView.setBackground(null);
                                    mjpegView1.setBackground(null);

                                }
                                break;
                            }
                            case "0054": {
                                if ("0".equals(param1)) {

                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e("PreviewActivityTAG", "param2 not exit");
                                        return;
                                    }

                                    String param2 = stateInfo.getParam()[1];
                                    switch (param2) {
                                        case "0":
                                            break;
                                        case "1":
                                            break;
                                    }
                                } else {
                                    Dbug.e("PreviewActivityTAG", "CMD_CONTROL_RTS_VOICE failed!");
                                }
                                break;
                            }
                            // Both close replies share this path. During a resolution switch a
                            // successful close reopens the front stream with definition "5" and
                            // currentSizePosition as the size. Otherwise the stream listener is
                            // detached.
                            case "0051":
                            case "0062": {
                                Dbug.i("52123", "关闭流CMD_RT_STREAM_OPEN: ");
                                if ("0".equals(param1)) {
                                    // isSelectRTSLevel is only cleared by a 0050 reply whose
                                    // param3 is "1", so every successful close before that reopens
                                    // the stream again.
                                    if (isSelectRTSLevel) {
                                        Dbug.i("52123", "切换:isCmdSend = " + isCmdSend + ",currentSizePosition = " + currentSizePosition);
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", "5", currentSizePosition + "");
                                        }

                                    } else {
                                        if (mAVPlayer != null) {
                                            mAVPlayer.setOnRTStreamListener(null);
                                        }
                                    }
                                } else {
                                    Dbug.w("PreviewActivityTAG", "CMD_RT_STREAM_CLOSE fail");
                                }
                                break;
                            }
                            case "0031": {
                                if (!TextUtils.isEmpty(param1)) {
                                    int errorId;
                                    try {
                                        // A non-numeric value becomes -1, which, like 0, allows
                                        // browse mode. Only a positive number forbids it.
                                        errorId = Integer.parseInt(param1);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        errorId = -1;
                                    }
                                    if (errorId > 0) {
                                        mApplication.setAllowEnterBrowseMode(false);
                                    } else {
                                        mApplication.setAllowEnterBrowseMode(true);
                                    }
                                }
                                break;

                            }

                            case "0032": {
                                Dbug.i("PreviewActivityTAG", "CMD_EXIT_BROWSING_MODE------------------:");
                                // Leaving browse mode resynchronises the device only if browse
                                // mode had been forbidden, so repeated exit messages sync once.
                                if (!mApplication.isAllowEnterBrowseMode()) {
                                    mApplication.setAllowEnterBrowseMode(true);

                                    syncDeviceStatus();
                                }
                                break;
                            }
                            case "0057": {
                                if (stateInfo.getParam().length >= 1) {
                                    int value = Integer.parseInt(stateInfo.getParam()[0]);
                                    // Brightness is only accepted in the range 0 to 16. An
                                    // out-of-range value keeps the previous light, yet the view is
                                    // still updated with it.
                                    if (0 <= value && value <= 16) {
                                        if (light != value) {
                                            light = value;
                                        }
                                    }
                                    mjpegView.updateLightLevel(light);
                                }
                                break;
                            }
                        }

                    }
                    break;
                }

                case "com.jieli.dv.running2_sdcard_state": {

                    String type = "-403";
                    String mount_state = null;
                    StateInfo sdcardState = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    Dbug.i("52123", "ACTION_SDCARD_STATE: " + sdcardState);
                    if (sdcardState != null) {
                        // Param 0 is the card type and param 1 the mount state. Missing values
                        // leave type "-403" and a null mount state, which onMountState still
                        // receives.
                        if (sdcardState.getParam().length >= 2) {
                            type = sdcardState.getParam()[0];
                            mount_state = sdcardState.getParam()[1];
                        } else if (sdcardState.getParam().length == 1) {
                            type = sdcardState.getParam()[0];
                        }
                    }
                    if (mount_state != null) {
                        // A "found_wrong" mount state calls takePhoto or takeVideo again with the
                        // matching button.
                        if (mount_state.equals("PHOTO_SD_found_wrong")) {
                            takePhoto(takephoto);
                        }
                        if (mount_state.equals("VIDEO_SD_found_wrong")) {
                            takeVideo(takevideo);
                        }
                    }

                    onMountState(type, mount_state);
                    break;
                }
                case "com.jieli.dv.running2_sdcard_online": {
                    if (noCardRecording) {
                        noCardRecording = false;
                    }
                    if (noCardTaking) {
                        noCardTaking = false;
                    }
                    break;
                }
                case "com.jieli.dv.running2_init_ctp_socket_success": {

                    Dbug.i("PreviewActivityTAG", "ACTION_INIT_CTP_SOCKET_SUCCESS:");
                    Dbug.i("52123", "ACTION_INIT_CTP_SOCKET_SUCCESS: ");
                    // After the control socket connects, pending task flags are reset so readiness
                    // replies do not trigger a capture that was never requested here. Status is
                    // then requested, including brightness, before the device state is synced.
                    noCardRecording = false;
                    isPhotoTask = false;
                    isVideoTask = false;
                    CommandHub.getInstance().requestStatus("1", "0056");
                    CommandHub.getInstance().requestStatus("1", "0057");//请求画面亮度
                    CommandHub.getInstance().requestStatus("1", "0052");
                    CommandHub.getInstance().requestStatus("1", "0027");
                    CommandHub.getInstance().requestStatus("1", "0009");

                    syncDeviceStatus();
                    break;
                }
                case "com.jieli.dv.running2_device_language_changed": {
                    CommandHub.getInstance().requestStatus("1", "0001");
                    break;
                }
                case "com.jieli.dv.running2_device_connection_error": {
                    intent.getIntExtra("device_connection_error", -1);
                    break;
                }
                case "com.jieli.dv.running2_modify_flash_setting": {
                    SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(mApplication);
                    // The flash flag is reread from shared preferences on every change broadcast
                    // and defaults to off.
                    isOpenFlash = sharedPreferences.getBoolean("take_photo_flash_setting", false);
                    break;
                }
                case "time_finish"://拍照倒计时完成
                {
                    // candete is set before the capture call, and gesture mode is turned off after
                    // it.
                    candete = true;
                    takePhoto(takephoto);
                    mjpegView.setIsGesture(false);
                    break;
                }
                case "time_finish_video"://录像倒计时完成
                {
                    candete = true;
                    takeVideo(takevideo);
                    mjpegView.setIsGesture(false);
                    break;
                }
                case "gesture_take": {
                    // Both gesture cases start the same 3050 ms timer with 1000 ms steps and
                    // differ only in the final argument.
                    new MyCountTimer(ManualCtrlActivity.this, 3050, 1000, tv_time, "", true).start();
                    break;
                }
                case "gesture_takevideo": {
                    new MyCountTimer(ManualCtrlActivity.this, 3050, 1000, tv_time, "", false).start();
                    break;
                }
            }

        }
    }

    /**
     * Recording countdown. Each tick shows the time left and the elapsed seconds, and finishing
     * hides the progress views.
     */
    private class Countdown extends CountDownTimer {
        public Countdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);

        }

        @Override
        public void onTick(long millisUntilFinished) {
            Dbug.i("rxffmpeg", "onTick：" + millisUntilFinished);
            //显示剩余录制时间
            tvRecTime.setText(DateUtil.getTime((int) millisUntilFinished));
            //更新进度条进度
            int time = MAX_VID_DURATION - (int) (millisUntilFinished);
            musicProgress.setProgress(Math.round((float) (time) / 1000));

            String pro_time = Common.intToTime2(Math.round((float) (time) / 1000));

            current_time.setText("" + pro_time);


        }

        @Override
        public void onFinish() {
            Dbug.v("rxffmpeg", "onFinish：");
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            tvRecTime.setText("00:00");
            // When the countdown runs out, control goes back to takeVideo with a null view.
            takeVideo(null);
        }
    }

}
