/*
 * Shows and stores the app's settings for a connected device, together with a firmware upload and
 * a hidden debug-log share. onCreate reads the "data" preferences file and the capability flags of
 * the application's DeviceDesc, then builds each section in a fixed order. Listeners either write
 * the choice through one shared SharedPreferences.Editor and commit it, or set fields on the
 * application object and MainApplication statics, so choices outlive this screen. The firmware
 * upload runs on a background thread and posts its result to mHandler, which closes the progress
 * dialog after a delay. The broadcast receiver and the FtpHandlerThread are set up in onCreate and
 * released in onDestroy.
 */
package com.zenrafen.rxdrone;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.FileUtil;
import com.Util.TCPClientGPS;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.FTPClientUtil;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.FtpHandlerThread;
import com.fh.util.SettingChange;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.util.PreferencesHelper;
import com.zenrafen.bean.DeviceDesc;
import com.zenrafen.dialog.GpsDialog;
import com.zenrafen.dialog.NotifyDialog;
import com.zenrafen.dialog.PdfDialog;
import com.zenrafen.dialog.PwdDialog;
import com.zenrafen.dialog.UserAgreementDialog;
import com.zenrafen.service.hdservice.HttpDownloadService;
import com.zenrafen.widget.MultiRadioGroup;
import com.zenrafen.widget.SwitchButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * Settings screen. Most state it edits lives outside the activity, either in the "data"
 * preferences file or on the application object, so nothing here needs saving when the activity is
 * recreated.
 */
public class SettingActivity extends BaseActivity implements ICommon, IConstant {
    /**
     * Upload result codes handled by mHandler. The update thread sends them as the raw literals
     * 256 and 257, so these values must stay equal to those numbers.
     */
    private static final int MSG_UPLOAD_FAILED = 257;
    private static final int MSG_UPLOAD_FINISH = 256;
    private Bundle savedInstanceState;
    /**
     * One editor for the "data" file, created in onCreate and shared by every listener. Each
     * listener puts its values and then calls commit, which writes synchronously on the UI thread
     * and also writes anything another listener put but has not yet committed.
     */
    private SharedPreferences.Editor editor;
    private TextView choose_app_name,app_num;
    private TextView update_btn;
    private TextView user_beian,user_beian_x,help_btn,setting;
    /**
     * stopUpgradingDialog and notifyDialog are kept so the confirm dialogs can check whether one
     * is already showing before they create another.
     */
    private NotifyDialog stopUpgradingDialog,notifyDialog;
    private TextView tv_wifiappversion_a,tv_wifiversion_a;

    private RadioGroup operateGroup, pictureGroup, videoGroup,orentationGroup;
    private RadioButton languageZH, languageEN, languageDE, languageFR, languageJA, languageIT, languageRU, languagePL, languageES, languageKO, languagePt;
    private RadioGroup handMode,languageGroup;
    private MultiRadioGroup language_mode;
    private RelativeLayout set_bg, lan_bg, photo_bg, video_bg, operation,orentation_bg;
    private RelativeLayout set_toolbar, setting_bg,help_bg;
    private LinearLayout linearRoll;
    private LinearLayout scroll, linearHold, linearFollow, linearPalm, linear_light,linearPano,linearBz,linearPip;
    private LinearLayout sw_ll,orentation_portrait_l;
    private SwitchButton switchHold, switchFollow, switchPalm, switchLight,switchRoll,switchPano,switchBz,switchPip;
    private SwitchButton switchOrentationPortrait;
    private TextView dev_pwd_set;
    private TextView user_agreement_set, user_policy_set;
    private TextView wifi_name, debug_send, user_debug_send;
    private TextView reset_parm;
    private SwitchButton switch_saveparams;
    /**
     * Background thread handed the application and mHandler in onCreate; it must be quit in
     * onDestroy or it outlives the activity.
     */
    private FtpHandlerThread mWorkHandlerThread;
    private SettingChange setLanguage;
    /**
     * Snapshot values loaded once in onCreate. holdMode and rollMode are updated again by their
     * switch listeners, while the four capability flags are read from DeviceDesc only at creation.
     */
    private boolean issave, rightmode,holdMode,rollMode, bodyFollowMode,palmFollowMode,panoMode,bzMode;
    /**
     * Defaults to 2 when the preferences file has no "operateMode" entry, so a fresh install
     * selects the rocker mode button.
     */
    private int operateMode = 0;
    private int lastLanguage = 0;
    /**
     * clickTime and firstClick drive the hidden tap counter on the title text. clickTime counts
     * taps inside the current 3800 ms window, and firstClick is the time that window started.
     */
    private int clickTime = 0;
    private long firstClick = 0L;
    private UserAgreementDialog userAgreementDialog;
    private PwdDialog pwdDialog;
    private static final String tag = "settingactivity";
    /**
     * Created while the activity is constructed on the main thread, so its callback runs on the UI
     * thread and may touch views. Messages arrive from the upload thread and from code that holds
     * this handler. Returning false lets the Handler's own handleMessage run afterwards, which
     * does nothing here.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // On success the dialog stays open for 5000 ms more before the success toast,
                // which keeps the indeterminate spinner visible while the device handles the file.
                case MSG_UPLOAD_FINISH:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(SettingActivity.this, SettingActivity.this.getString(R.string.update_succ), Toast.LENGTH_SHORT).show();
                        }
                    }, 5000);
                    break;
                // On failure the wait is only 1000 ms before the dialog closes and the failure
                // toast appears.
                case MSG_UPLOAD_FAILED:
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            ToastUtils.show(R.string.update_fail);
                        }
                    }, 1000);
                    break;
                case 260:
                    // upload state text
                    String data=(String)msg.obj;
                    // The text is matched with equals against the current locale's resource
                    // strings, so the sender must use the same resources. Any other text, or a
                    // null obj, is ignored.
                    if(data!=null) {
                            if (data.equals(getString(R.string.upload_file_success))){
                                Dbug.e(tag,"upload_file_success == 2333333");
                                // Sends a command to the device through CommandHub at once, then
                                // waits 10 000 ms before closing the dialog and showing the
                                // success toast.
                                CommandHub.getInstance().sendCommand("1", "0035", "1");
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeProgressDialog();
                                        Toast.makeText(SettingActivity.this, getString(R.string.update_succ), Toast.LENGTH_SHORT).show();
                                    }
                                }, 10000);
                            }else if (data.equals(getString(R.string.upload_file_failed))){
                                Dbug.e(tag,"upload_file_failed == 555555");
                                // Failure closes the dialog immediately, with no delay, unlike the
                                // MSG_UPLOAD_FAILED path.
                                closeProgressDialog();
                                Toast.makeText(SettingActivity.this, getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
                            }
                    }
                break;
            }
            return false;
        }
    });
    private boolean supported2K = false;
    /**
     * Index cycled 0 to 4 by the resolution test label in initTestView.
     */
    private int i = 0;
    /**
     * Read from the launching intent's "video_type" extra with a default of 1. getDeviceVersion
     * treats 0 one way and every other value the other way.
     */
    private int type;
    /**
     * Registered on the application context in registerBroadcast and unregistered in onDestroy. It
     * therefore only receives broadcasts while this activity exists, and it must be unregistered
     * from the same context.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.jieli.dv.running2_dev_access"://请求授权结果
                    // A missing "allow_access" extra counts as a refusal because the default is
                    // false.
                    boolean isAllow = intent.getBooleanExtra("allow_access", false);
                    Dbug.w(tag, "isAllow : " + isAllow);
                    if (!isAllow) {
                        ToastUtils.show(mApplication.getString(R.string.dev_refused_access));

                    } else {
                        // Only a device left in OTA step 1 resumes the upgrade here. Any other
                        // step just leaves the permission result with no further action.
                        if (mApplication.getDeviceDesc().getOtaStep() == 1) {
                            ToastUtils.show(getString(R.string.must_continue_to_be_upgraded));
                            openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));
                            tryToOta();
                        }

                    }
                    break;
                case "device_file_upload":
                    // A device file upload broadcast starts the GPS UDP sender in TCPClientGPS
                    // with the argument 50.
                    TCPClientGPS.getInstance().startGpsUdp(50);
                    break;
            }
        }
    };
    /**
     * Built in onResume as PathUtil.VERSION_PATH plus the separator and "updateb8.ufw".
     */
    String firmwarePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException, so this call must stay ahead of the layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.savedInstanceState = savedInstanceState;
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        // All the saved settings on this screen come from the private "data" file. The same file's
        // editor is created a few lines down and used by every listener.
        SharedPreferences data = getSharedPreferences("data", MODE_PRIVATE);
        issave = data.getBoolean("saveparam", false);
        rightmode = data.getBoolean("right", false);
        operateMode = data.getInt("operateMode", 2);
        holdMode = data.getBoolean("hold_mode",true);
        rollMode = data.getBoolean("roll_mode",false);
        type = getIntent().getIntExtra("video_type", 1);
        // The editor must exist before the init methods run, because setting the initial checked
        // states can fire listeners that call editor.
        editor = data.edit();
        bodyFollowMode = mApplication.getDeviceDesc().isBody_state();
        palmFollowMode = mApplication.getDeviceDesc().isPlam_state();
        panoMode = mApplication.getDeviceDesc().isPano_state();
        bzMode = mApplication.getDeviceDesc().isBizhang_state();
        // The thread is given the application and, after start, mHandler as its UI handler, so its
        // results reach the same handleMessage as the upload results.
        mWorkHandlerThread = new FtpHandlerThread("personal_setting_thread", getApplicationContext(), mApplication);
        mWorkHandlerThread.start();
        mWorkHandlerThread.setUIHandler(mHandler);
        ImageView back = (ImageView) findViewById(R.id.set_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Order matters. initSwitchBtnView assigns the row layouts that showUI later makes
        // visible, and initParmView and initRadioButton read the preference values loaded above.
        // Calling showUI first would dereference null fields.
        initParmView();
        initSwitchBtnView();
        initUdateView();
        initTextView();
        initRadioButton();
        setColor();
        showUI();
        // Registered last, after the views exist, because a received permission result can open a
        // progress dialog at once.
        registerBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An upgrade left at OTA step 1 is resumed each time the screen returns to the foreground.
        // The OTA attempt runs only if the firmware file exists as a regular file under
        // PathUtil.VERSION_PATH.
        if(mApplication.getDeviceDesc().getOtaStep()==1){
            openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));

            firmwarePath = PathUtil.VERSION_PATH + File.separator + "updateb8.ufw";
            File updateFile = new File(firmwarePath);
            if (!(updateFile.exists() && updateFile.isFile())) return;
            tryToOta();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown mirrors onCreate: the download service is stopped, the worker thread quit and
        // the receiver unregistered before super.onDestroy.
        stopService(new Intent(this, HttpDownloadService.class));
        destroyOta();
        mWorkHandlerThread.quit();
        MainApplication.getApplication().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Asks the platform whether any codec can encode H.264 at 2048×1080 with these settings.
     * findEncoderForFormat returns null when none matches, so the result is true only if a codec
     * name came back.
     */
    private boolean getEncodecSupport() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 2048, 1080);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

        // 13271040 equals 2048 × 1080 × 6.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 13271040);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);

        // 2048 × 1080 is 2211840 bytes, one value per pixel of the target frame.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048 * 1080);
        format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
        format.setInteger(MediaFormat.KEY_WIDTH, 2048);
        // ALL_CODECS includes codecs that REGULAR_CODECS would leave out, so the search covers
        // every encoder the device lists.
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        String enc = codecList.findEncoderForFormat(format);
        boolean isSupport = enc != null;
        Dbug.i("MdeiaCodecTest", "findEncoderForFormat: "+isSupport);

        return isSupport;
    }

    /**
     * Registers the two actions handled by mReceiver on the application context.
     */
    private void registerBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.dv.running2_dev_access");
        filter.addAction("device_file_upload");
        // The overload that takes a flags argument exists from API 26. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps out, and older versions fall back to the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.getApplication().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            MainApplication.getApplication().registerReceiver(mReceiver, filter);
        }
    }

    /**
     * Only the most recent dialog is held. openProgressDialog overwrites the field each time, so
     * an earlier dialog can no longer be closed through closeProgressDialog.
     */
    private ProgressDialog pDialog;

    /**
     * Creates a new indeterminate ProgressDialog and shows it at once. It must run on the UI
     * thread, as it does from onResume, mReceiver and mHandler.
     */
    private void openProgressDialog(String title, String msg) {
        pDialog = new ProgressDialog(SettingActivity.this);
        pDialog.setTitle(title);
        pDialog.setMessage(msg);
        pDialog.setIndeterminate(true);
        pDialog.show();

    }

    /**
     * Safe to call before any dialog was opened or after it was already dismissed, because both
     * the null check and the isShowing check guard the dismiss.
     */
    private void closeProgressDialog() {
        if (pDialog != null) {
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }
    }

    private void goToHelp(View view) {
        Dbug.i("SettingActivity", "goToHelp: help点击操作");
    }

    /**
     * The save switch starts from the stored "saveparam" value. Its listener is attached after
     * setChecked, so the initial state is not written back.
     */
    private void initParmView() {
        reset_parm = (TextView) findViewById(R.id.set_resetparm);
        switch_saveparams = (SwitchButton) findViewById(R.id.switch_save);
        switch_saveparams.setChecked(issave);
        switch_saveparams.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Both branches store isChecked, so every toggle persists the new state
                    // whichever way it goes.
                    editor.putBoolean("saveparam", isChecked);
                } else {
                    editor.putBoolean("saveparam", isChecked);
                }
                editor.commit();
            }
        });
    }

    /**
     * Binds the feature switches. Click listeners gate the switches behind confirmation dialogs
     * and capability checks, checked-change listeners persist or publish the state, and the
     * initial states are applied at the end, after all listeners are attached.
     */
    private void initSwitchBtnView() {

        sw_ll = (LinearLayout) findViewById(R.id.sw_ll);
        linearHold = (LinearLayout) findViewById(R.id.linear_hold);
        linearFollow = (LinearLayout) findViewById(R.id.linear_follow);
        linearPalm = (LinearLayout) findViewById(R.id.linear_palm);
        linearRoll = (LinearLayout) findViewById(R.id.linear_roll);
        linearPano = (LinearLayout) findViewById(R.id.linear_pano);
        linear_light = (LinearLayout) findViewById(R.id.linear_light);
        linearBz = (LinearLayout) findViewById(R.id.linear_bz);
        linearPip= (LinearLayout) findViewById(R.id.linear_pip);
        switchHold = (SwitchButton) findViewById(R.id.switch_hold);
        switchFollow = (SwitchButton) findViewById(R.id.switch_follow);
        switchPalm = (SwitchButton) findViewById(R.id.switch_palm);
        switchRoll = (SwitchButton) findViewById(R.id.switch_roll);
        switchPano = (SwitchButton) findViewById(R.id.switch_pano);
        switchLight = (SwitchButton) findViewById(R.id.switch_light);
        switchBz = (SwitchButton) findViewById(R.id.switch_bz);
        switchPip = (SwitchButton) findViewById(R.id.switch_pip);
        switchOrentationPortrait = (SwitchButton) findViewById(R.id.switch_orentation_portrait);

        switchHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog appears only while holdMode is false. The switch then
                // becomes the opposite of the dialog's result, so a true result leaves it
                // unchecked. Once holdMode is true, a click shows no dialog.
                if(!holdMode) {
                    GpsDialog dialog = new GpsDialog(SettingActivity.this, new GpsDialog.DialogListener() {
                        @Override
                        public void on_dialog_listener(boolean isBodyFollowShow) {
                            switchHold.setChecked(!isBodyFollowShow);
                        }
                    });
                    dialog.setdMessage(R.string.switch_msg);
                    dialog.show();
                }
            }
        });

        switchFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follow, palm, pano and bz share one pattern. A click while the flag is on turns
                // it off at once, with no dialog. A click while it is off needs the DeviceDesc
                // capability and a confirmation dialog, whose result sets both the switch and the
                // application flag. Without the capability a toast is shown and the flag stays
                // off.
                if (mApplication.isBodyFollowShow) {
                    switchFollow.setChecked(false);
                    mApplication.isBodyFollowShow = false;
                    return;
                }
                if(bodyFollowMode) {
                    GpsDialog dialog = new GpsDialog(SettingActivity.this, new GpsDialog.DialogListener() {
                        @Override
                        public void on_dialog_listener(boolean isBodyFollowShow) {
                            switchFollow.setChecked(isBodyFollowShow);
                            mApplication.isBodyFollowShow = isBodyFollowShow;
                        }
                    });
                    dialog.setdMessage(R.string.switch_msg);
                    dialog.show();
                }else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });
        switchPalm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Palm follow uses the same turn-off-first, confirm-to-enable pattern, keyed on
                // palmFollowMode and the application's isPalmFollowShow.
                if (mApplication.isPalmFollowShow) {
                    switchPalm.setChecked(false);
                    mApplication.isPalmFollowShow = false;
                    return;
                }
                if(palmFollowMode) {
                    GpsDialog dialog = new GpsDialog(SettingActivity.this, new GpsDialog.DialogListener() {
                        @Override
                        public void on_dialog_listener(boolean isPalmFollowShow) {
                            switchPalm.setChecked(isPalmFollowShow);
                            mApplication.isPalmFollowShow = isPalmFollowShow;
                        }
                    });
                    dialog.setdMessage(R.string.switch_msg);
                    dialog.show();
                }else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });
        switchPano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pano uses the same pattern, keyed on panoMode and isPanoShow.
                if (mApplication.isPanoShow) {
                    switchPano.setChecked(false);
                    mApplication.isPanoShow = false;
                    return;
                }
                if(panoMode) {
                    GpsDialog dialog = new GpsDialog(SettingActivity.this, new GpsDialog.DialogListener() {
                        @Override
                        public void on_dialog_listener(boolean isPanoShow) {
                            switchPano.setChecked(isPanoShow);
                            mApplication.isPanoShow = isPanoShow;
                        }
                    });
                    dialog.setdMessage(R.string.switch_msg);
                    dialog.show();
                }else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });
        switchLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The light state lives only in the application object; this listener writes
                // nothing to the preferences file.
                mApplication.isLightShow = isChecked;
            }
        });
        switchLight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        switchBz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bz uses the same pattern but shows R.string.bz_msg instead of the shared switch
                // message.
                if (mApplication.isBzShow) {
                    switchBz.setChecked(false);
                    mApplication.isBzShow = false;
                    return;
                }
                if(bzMode) {
                    GpsDialog dialog = new GpsDialog(SettingActivity.this, new GpsDialog.DialogListener() {
                        @Override
                        public void on_dialog_listener(boolean isBzShow) {
                            switchBz.setChecked(isBzShow);
                            mApplication.isBzShow = isBzShow;
                        }
                    });
                    dialog.setdMessage(R.string.bz_msg);
                    dialog.show();
                }else {
                    ToastUtils.show(R.string.nosupport_1080);
                }
            }
        });
        switchPip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Like the light switch, picture-in-picture is kept only in memory on the
                // application object.
                mApplication.isPipShow= isChecked;
            }
        });
        switchHold.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists "hold_mode" and updates holdMode, which the hold click listener reads
                // to decide whether to show its dialog.
                editor.putBoolean("hold_mode",isChecked);
                editor.commit();
                holdMode = isChecked;
            }
        });

        switchRoll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Roll is both persisted as "roll_mode" and mirrored to the application's
                // isRollShow, so other screens see the change without rereading preferences.
                editor.putBoolean("roll_mode",isChecked);
                editor.commit();
                rollMode = isChecked;
                MainApplication.getApplication().isRollShow = isChecked;
            }
        });
        switchOrentationPortrait.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked maps to portraitCodec 0 and unchecked to 2. The same "orentation_mode"
                // key is written by the orientation radio group, which can also store 1.
                if(isChecked){
                    /* 生成竖屏视频 */
                    mApplication.portraitCodec = 0;
                }else{
                    /* 生成横屏视频 */
                    mApplication.portraitCodec = 2;
                }
                editor.putInt("orentation_mode",mApplication.portraitCodec);
                editor.commit();
            }
        });

        // Initial states come from the loaded preferences and the application flags. Because the
        // listeners are already attached, any listener the widget fires on a state change writes
        // the same value back.
        switchHold.setChecked(holdMode);
        switchFollow.setChecked(mApplication.isBodyFollowShow);
        switchPalm.setChecked(mApplication.isPalmFollowShow);
        switchRoll.setChecked(rollMode);
        switchPano.setChecked(mApplication.isPanoShow);
        switchLight.setChecked(mApplication.isLightShow);
        switchBz.setChecked(mApplication.isBzShow);
        switchPip.setChecked(mApplication.isPipShow);
        // Shown checked only when portraitCodec is 0, so a stored 1 or 2 both appear unchecked.
        switchOrentationPortrait.setChecked(mApplication.portraitCodec==0);
    }

    private void initUdateView() {

        help_btn = (TextView) findViewById(R.id.help_btn);
        help_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PdfActivity opens only when AppUtils.isFastDoubleClick(1500) returns false, so a
                // quick repeat tap does not start it again.
                if (!AppUtils.isFastDoubleClick(1500)) {
                    Intent intent = new Intent(SettingActivity.this, com.zenrafen.rxdrone.PdfActivity.class);
                    startActivity(intent);
                }
            }
        });
        update_btn = (TextView) findViewById(R.id.update_btn);
        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upload blocks on the network, so it runs on its own thread; the result comes
                // back through mHandler as MSG_UPLOAD_FINISH (256) or MSG_UPLOAD_FAILED (257).
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Later checks override earlier ones. The JPEG flag picks the first
                        // default, a front format of 0 forces JL_AC5X.bfu, and the product type
                        // checks come last and win. For example, a product type containing "54"
                        // gets JL_AC54.bfu whatever the JPEG and format values are. A type
                        // containing none of the tested substrings keeps the earlier choice.
                        String firmwareType = "JL_AC5X.bfu";
                        if (!MainApplication.getApplication().getJPEG()) {
                            firmwareType = "JL_AC54.bfu";
                        }
                        if (MainApplication.getApplication().getDeviceSettingInfo().getFrontFormat() == 0) {
                            firmwareType = "JL_AC5X.bfu";
                        }
                        // "54" is tested before "52", so a type string containing both selects
                        // JL_AC54.bfu.
                        if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("54")) {
                            firmwareType = "JL_AC54.bfu";
                        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("52")) {
                            firmwareType = "JL_AC5X.bfu";
                        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("79")) {
                            firmwareType = "update-ota.ufw";
                        } else if (MainApplication.getApplication().getDeviceDesc().getProduct_type().contains("AC79X")) {
                            firmwareType = "update-ota.ufw";
                        }
                        // The boolean result alone decides which code is posted. The handler and
                        // activity are also passed to uploadFile, so it can post its own messages
                        // to the same handler.
                        if (FTPClientUtil.getInstance().uploadFile(firmwareType, "", SettingActivity.this.mHandler, SettingActivity.this)) {
                            SettingActivity.this.mHandler.sendEmptyMessage(256);
                        } else {
                            SettingActivity.this.mHandler.sendEmptyMessage(257);
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Each tap advances i through 0, 1, 2, 3, 4 and back to 0. It stores that level through
     * AppUtils.saveStreamResolutionLevel and shows the matching width:height pair, for example
     * "1280:720" if getRtsResolution returns that size. The label starts from the level stored
     * earlier.
     */
    private void initTestView() {
        choose_app_name = (TextView) findViewById(R.id.choose_app_name);
        app_num = (TextView) findViewById(R.id.app_num);
        int levelResult = AppUtils.getStreamResolutionLevel();
        int[] wh = AppUtils.getRtsResolution(levelResult);

        app_num.setText(wh[0] + ":" + wh[1]);
        choose_app_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                i++;
                if (i > 4) {
                    i = 0;
                }
                int[] wh = AppUtils.getRtsResolution(i);
                app_num.setText(wh[0] + ":" + wh[1]);
                AppUtils.saveStreamResolutionLevel(i);
                // Commits the shared editor, which also writes any values other listeners put but
                // have not committed yet.
                editor.commit();


            }
        });
    }

    private void initTextView() {
        tv_wifiappversion_a = (TextView) findViewById(R.id.wifiapp_version_a);
        tv_wifiappversion_a.setVisibility(View.GONE);
        setting = (TextView) findViewById(R.id.setting);
        debug_send = (TextView) findViewById(R.id.debug_send);
        // The feedback entry is forced visible, whatever the layout sets, and opens
        // FeedbackActivity.
        debug_send.setVisibility(View.VISIBLE);
        debug_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //debug send
                Intent intent = new Intent(SettingActivity.this, FeedbackActivity.class);
                SettingActivity.this.startActivity(intent);
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tap one sets firstClick and counts 1. Each later tap within 3800 ms of
                // firstClick adds one. The eighth such tap finds clickTime at 7, which is more
                // than 6, so it reveals the debug share entry, and every further tap in the window
                // repeats the toast. A tap after the window restarts the count at 1 from that tap.
                long current = System.currentTimeMillis();
                if (clickTime == 0) {
                    firstClick = current;
                } else if (clickTime > 6) {
                   // user_debug_send is assigned further down in this method, but a click can only
                   // arrive after onCreate has finished, so the field is set by then.
                   user_debug_send.setVisibility(View.VISIBLE);
                    ToastUtils.show("打开调试模式");
                }
                if (current - firstClick < 3800) {
                    clickTime++;
                } else {
                    clickTime = 1;
                    firstClick = current;
                }
            }
        });

        user_debug_send = (TextView) findViewById(R.id.user_debug_send);
        user_debug_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = PathUtil.CRASH_PATH + File.separator + "Debug.txt";
                File debugFile = new File(path);
                if (debugFile.exists() && debugFile.isFile()) {
                    FileUtil.ShareFile(debugFile, "text/*", SettingActivity.this);
                } else {
                    ToastUtils.show("没有保存调试信息");
                }
            }
        });
        user_beian = (TextView) findViewById(R.id.user_beian);
        user_beian_x = (TextView) findViewById(R.id.user_beian_x);
        String appName = getString(R.string.app_name);
        if (appName.equals("HF UFO")) {
            user_beian.setText("ICP备案号："+getString(R.string.beian_hfufo)+" >");
        }else if(appName.equals("XA UFO")){
            user_beian.setText("ICP备案号："+getString(R.string.beian_xaufo)+" >");
        }else{
            user_beian.setVisibility(View.GONE);
            user_beian_x.setVisibility(View.GONE);
        }
        user_beian_x.setText("Copyright © 2017-2024 Acme " + getString(R.string.app_name) + ". ALL Rights Reserved");
        // Opens the registration site with a generic ACTION_VIEW intent, so the system chooses the
        // browser.
        user_beian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse("https://beian.miit.gov.cn/#/home");
                intent.setData(content_url);
                SettingActivity.this.startActivity(intent);
            }
        });

        //设置设备密码按钮
        dev_pwd_set = (TextView) findViewById(R.id.device_pwd_set);
        dev_pwd_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password dialog is created on the first tap and reused afterwards. The
                // isShowing check stops a second tap from showing it twice.
                if(pwdDialog == null){
                    pwdDialog = new PwdDialog(SettingActivity.this ,true,true );
                }
                if(!pwdDialog.isShowing())
                    pwdDialog.show();
            }
        });
        // Visibility is only raised here. When isShowPwd is false, the row keeps whatever
        // visibility the layout gives it.
        if(mApplication.isShowPwd){
            dev_pwd_set.setVisibility(View.VISIBLE);
        }
        //用户协议
        user_agreement_set = (TextView) findViewById(R.id.user_agreement_set);
        user_agreement_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Locale lc = null;
                // getLocales exists from API 24. Older versions use the deprecated single locale
                // field, and both paths read the system configuration rather than the app's own.
                if(Build.VERSION.SDK_INT>=24){
                    lc = Resources.getSystem().getConfiguration().getLocales().get(0);
                }else {
                    lc = Resources.getSystem().getConfiguration().locale;
                }

                String lg = lc.getLanguage() + "-" + lc.getCountry();
                // The check runs on "language-country", so "zh-TW" and "en-CN" both open the
                // Chinese file, while "en-US" opens the English one.
                if ( lg.contains("zh")|| lg.contains("CN")) {
                    new PdfDialog(SettingActivity.this, "user_agreement.html").show();
                } else {
                    new PdfDialog(SettingActivity.this, "user_agreement_en.html").show();
                }
            }
        });
        //隐私政策
        user_policy_set = (TextView) findViewById(R.id.user_policy_set);
        user_policy_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Locale lc = null;
                if(Build.VERSION.SDK_INT>=24){
                    lc = Resources.getSystem().getConfiguration().getLocales().get(0);
                }else {
                    lc = Resources.getSystem().getConfiguration().locale;
                }

                String lg = lc.getLanguage() + "-" + lc.getCountry();
                // Same locale rule as the agreement row, choosing between the Chinese and English
                // policy pages.
                if (lg.contains("zh")|| lg.contains("CN")) {
                    new PdfDialog(SettingActivity.this, "user_policy_hf.html").show();
                } else {
                    new PdfDialog(SettingActivity.this, "user_policy_en.html").show();
                }
            }
        });

        if (MainApplication.PLANE_TYPE == 1) {
            // The view's current text is used as the format pattern, so the layout string needs a
            // %s placeholder for the version to appear. Without one, the text stays unchanged.
            tv_wifiappversion_a.setText(String.format(tv_wifiappversion_a.getText().toString(), "v_1.0"));
        }else{
            tv_wifiappversion_a.setText(String.format(tv_wifiappversion_a.getText().toString(), "B8.2230.H0T17.02.HFWIFI"));
        }


        reset_parm = (TextView) findViewById(R.id.set_resetparm);
        reset_parm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Writes 128 to the "trim1", "trim2" and "trim4" keys in one commit, then confirms
                // with a toast.
                editor.putInt("trim1", 128);
                editor.putInt("trim2", 128);
                editor.putInt("trim4", 128);
                editor.commit();
                Toast.makeText(SettingActivity.this, R.string.reset_suc, Toast.LENGTH_SHORT).show();
            }
        });
        wifi_name = (TextView) findViewById(R.id.wifi_name);
        wifi_name.setText("wifi");
        wifi_name.setVisibility(View.GONE);

        tv_wifiversion_a = (TextView) findViewById(R.id.wifi_version_a);
        // The version text comes from AppUtils.getDeviceVersion, which is given the same type
        // extra read in onCreate.
        tv_wifiversion_a.setText(" "+AppUtils.getDeviceVersion(type));
    }

    public void initRadioButton() {
        handMode = (RadioGroup) findViewById(R.id.hand_mode);
        operateGroup = (RadioGroup) findViewById(R.id.operation_mode);
        pictureGroup = (RadioGroup) findViewById(R.id.photo_mode);
        videoGroup = (RadioGroup) findViewById(R.id.video_mode);
        orentationGroup = (RadioGroup) findViewById(R.id.orentation_mode);
        language_mode = (MultiRadioGroup) findViewById(R.id.language_mtg);

        RadioButton left_mode = (RadioButton) findViewById(R.id.left_mode);
        RadioButton right_mode = (RadioButton) findViewById(R.id.right_mode);
        // Exactly one hand button starts checked, based on the stored "right" flag. Its listener
        // is attached only afterwards, so setting it does not write anything.
        left_mode.setChecked(!rightmode);
        right_mode.setChecked(rightmode);
        handMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than left_mode stores right as true, including -1 when the
                // group is cleared.
                if (group.getCheckedRadioButtonId() == R.id.left_mode) {
                    //左手模式
                    editor.putBoolean("right", false);
                } else {
                    //右手模式
                    editor.putBoolean("right", true);
                }
                editor.commit();
            }
        });
        RelativeLayout imageLayout1 = (RelativeLayout) findViewById(R.id.imageview1);
        RelativeLayout imageLayout2 = (RelativeLayout) findViewById(R.id.imageview2);
        ImageView imageView3 = (ImageView) findViewById(R.id.imageview3);
        ImageView imageView4 = (ImageView) findViewById(R.id.imageview4);
        RadioButton classical_mode = (RadioButton) findViewById(R.id.classical_mode);
        RadioButton sensor_mode = (RadioButton) findViewById(R.id.sensery_mode);
        RadioButton rocker_mode = (RadioButton) findViewById(R.id.rocker_mode);
        RadioButton hide_mode = (RadioButton) findViewById(R.id.hide_mode);
        classical_mode.setChecked(false);
        sensor_mode.setChecked(false);
        rocker_mode.setChecked(false);
        hide_mode.setChecked(false);

        // The initial checks are cleared first, so exactly one button is checked for stored values
        // 0 to 3. Any other stored value leaves none of them checked.
        if (operateMode == 0) {
            classical_mode.setChecked(true);
        } else if (operateMode == 1) {
            sensor_mode.setChecked(true);
        } else if (operateMode == 2) {
            rocker_mode.setChecked(true);
        } else if (operateMode == 3) {
            hide_mode.setChecked(true);
        }
        operateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Case labels on resource ids compile only when the R fields are constants, as
                // they are in an application module. An id not listed puts nothing, but commit
                // still runs.
                switch (group.getCheckedRadioButtonId()) {
                    case R.id.classical_mode:
                        //经典模式
                        editor.putInt("operateMode", 0);
                        break;
                    case R.id.sensery_mode:
                        ///体感模式
                        editor.putInt("operateMode", 1);
                        break;
                    case R.id.rocker_mode:
                        ///2摇杆模式
                        editor.putInt("operateMode", 2);
                        break;
                    case R.id.hide_mode:
                        ///隐藏模式
                        editor.putInt("operateMode", 3);
                        break;

                }
                editor.commit();

            }
        });
        languageZH = (RadioButton) findViewById(R.id.language_zh);
        languageEN = (RadioButton) findViewById(R.id.language_en);
        languageDE = (RadioButton) findViewById(R.id.language_de);
        languageFR = (RadioButton) findViewById(R.id.language_fr);
        languageJA = (RadioButton) findViewById(R.id.language_ja);
        languageIT = (RadioButton) findViewById(R.id.language_it);
        languageRU = (RadioButton) findViewById(R.id.language_ru);
        languagePL = (RadioButton) findViewById(R.id.language_pl);
        languageES = (RadioButton) findViewById(R.id.language_es);
        languageKO = (RadioButton) findViewById(R.id.language_ko);
        languagePt = (RadioButton) findViewById(R.id.language_pt);

        // Values 0 to 10 select a fixed button. -1 follows the system language: zh, en, fr and de
        // have their own buttons, and anything else falls back to English. Any other stored value
        // leaves no language checked.
        if (mApplication.languageMode == 0) {
            languageZH.setChecked(true);
        } else if (mApplication.languageMode == 1) {
            languageEN.setChecked(true);
        } else if (mApplication.languageMode == 2) {
            languageDE.setChecked(true);
        } else if (mApplication.languageMode == 3) {
            languageFR.setChecked(true);
        } else if (mApplication.languageMode == 4) {
            languageJA.setChecked(true);
        } else if (mApplication.languageMode == 5) {
            languageIT.setChecked(true);
        } else if (mApplication.languageMode == 6) {
            languageRU.setChecked(true);
        } else if (mApplication.languageMode == 7) {
            languagePL.setChecked(true);
        } else if (mApplication.languageMode == 8) {
            languageES.setChecked(true);
        } else if (mApplication.languageMode == 9) {
            languageKO.setChecked(true);
        } else if (mApplication.languageMode == 10) {
            languagePt.setChecked(true);
        } else if (mApplication.languageMode == -1) {
            Locale lc = null;
            if(Build.VERSION.SDK_INT>=24){
                lc = Resources.getSystem().getConfiguration().getLocales().get(0);
            }else {
                lc = Resources.getSystem().getConfiguration().locale;
            }
            if (lc.getLanguage().contains("zh")) {
                languageZH.setChecked(true);
            } else if (lc.getLanguage().contains("en")) {
                languageEN.setChecked(true);
            } else if (lc.getLanguage().contains("fr")) {
                languageFR.setChecked(true);
            } else if (lc.getLanguage().contains("de")) {
                languageDE.setChecked(true);
            } else {
                languageEN.setChecked(true);
            }
        }


        // Attached after the initial check above, so restoring the saved language does not fire
        // this listener, which would otherwise apply the language and finish the activity in
        // onCreate.
        language_mode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Chinese keeps the default id "1", since its branch sets no id. Each other branch
                // sets the id passed to AppUtils.changeAppLanguageOnId together with the matching
                // languageMode. The Locale object is only logged.
                String id = "1";
                Locale locale = Locale.ENGLISH;
                if (checkedId == R.id.language_zh) {
                    locale = Locale.CHINESE;
                    mApplication.languageMode = 0;
                    editor.putInt("languageMode", 0);
                } else if (checkedId == R.id.language_en) {
                    locale = Locale.ENGLISH;
                    id = "5";
                    mApplication.languageMode = 1;
                    editor.putInt("languageMode", 1);
                } else if (checkedId == R.id.language_de) {
                    locale = Locale.GERMAN;
                    id = "7";
                    mApplication.languageMode = 2;
                    editor.putInt("languageMode", 2);
                } else if (checkedId == R.id.language_fr) {
                    locale = Locale.FRENCH;
                    id = "6";
                    mApplication.languageMode = 3;
                    editor.putInt("languageMode", 3);
                } else if (checkedId == R.id.language_ja) {
                    locale = Locale.JAPANESE;
                    id = "3";
                    mApplication.languageMode = 4;
                    editor.putInt("languageMode", 4);
                } else if (checkedId == R.id.language_it) {
                    locale = Locale.ITALIAN;
                    id = "8";
                    mApplication.languageMode = 5;
                    editor.putInt("languageMode", 5);
                } else if (checkedId == R.id.language_ru) {
                    locale = new Locale("ru", "RU");
                    id = "16";
                    mApplication.languageMode = 6;
                    editor.putInt("languageMode", 6);
                } else if (checkedId == R.id.language_pl) {
                    locale = new Locale("pl", "PL");
                    id = "15";
                    mApplication.languageMode = 7;
                    editor.putInt("languageMode", 7);
                } else if (checkedId == R.id.language_es) {
                    locale = new Locale("es", "ES");
                    id = "11";
                    mApplication.languageMode = 8;
                    editor.putInt("languageMode", 8);
                } else if (checkedId == R.id.language_ko) {
                    locale = new Locale("ko", "KR");
                    locale = Locale.KOREAN;
                    id = "4";
                    mApplication.languageMode = 9;
                    editor.putInt("languageMode", 9);
                } else if (checkedId == R.id.language_pt) {
                    locale = new Locale("pt", "PT");
                    id = "10";
                    mApplication.languageMode = 10;
                    editor.putInt("languageMode", 10);
                }
                // The new mode is committed before the language is applied. refresh then finishes
                // this screen, so the change is seen the next time a screen opens.
                editor.commit();
                AppUtils.changeAppLanguageOnId(SettingActivity.this, id);
                Dbug.i("settingactivity", "languageMode set=" + locale);
                refresh();
            }
        });

        RadioButton save_1m = (RadioButton) findViewById(R.id.save_1m);
        RadioButton save_2m = (RadioButton) findViewById(R.id.save_2m);
        RadioButton save_8m = (RadioButton) findViewById(R.id.save_8m);
        RadioButton save_4k = (RadioButton) findViewById(R.id.save_4k);
        RadioButton save_6k = (RadioButton) findViewById(R.id.save_6k);
        RadioButton save_8k = (RadioButton) findViewById(R.id.save_8k);
        RadioButton save_10k = (RadioButton) findViewById(R.id.save_10k);
        RadioButton save_12k = (RadioButton) findViewById(R.id.save_12k);
        save_1m.setChecked(false);
        save_2m.setChecked(false);
        save_8m.setChecked(false);
        save_4k.setChecked(false);
        save_6k.setChecked(false);
        save_8k.setChecked(false);
        save_10k.setChecked(false);
        save_12k.setChecked(false);
        // For photo size "0" to "3" and "-1", options above the supported size are hidden. For
        // example, "2" hides 4k and 6k. Sizes "4" to "7" only make the larger options visible, so
        // what stays shown in those cases also depends on the layout's own visibility.
        if (mApplication.getDeviceDesc().getPhoto_size().equals("0")) {
            save_2m.setVisibility(View.GONE);
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("1")) {
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("2")) {
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("3")) {
            /*支持4k，不支持6k*/
            save_6k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("4")) {
            /*支持6k*/
            save_6k.setVisibility(View.VISIBLE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("5")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("6")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
            save_10k.setVisibility(View.VISIBLE);
        } else if (mApplication.getDeviceDesc().getPhoto_size().equals("7")) {
            save_6k.setVisibility(View.VISIBLE);
            save_8k.setVisibility(View.VISIBLE);
            save_10k.setVisibility(View.VISIBLE);
            save_12k.setVisibility(View.VISIBLE);
        }else if (mApplication.getDeviceDesc().getPhoto_size().equals("-1")) {
            save_8m.setVisibility(View.GONE);
            save_4k.setVisibility(View.GONE);
            save_6k.setVisibility(View.GONE);
        }

        // PICTURE_SIZE 5, 6 and 7 restore the 8k, 10k and 12k options. Any value outside 0..7 restores
        // 1m.
        if (MainApplication.PICTURE_SIZE == 0) {
            save_1m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 1) {
            save_2m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 2) {
            save_8m.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 3) {
            save_4k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 4) {
            save_6k.setChecked(true);
        } else if (MainApplication.PICTURE_SIZE == 5) {
            save_8k.setChecked(true);
        }else if (MainApplication.PICTURE_SIZE == 6) {
            save_10k.setChecked(true);
        }else if (MainApplication.PICTURE_SIZE == 7) {
            save_12k.setChecked(true);
        }
        else {
            save_1m.setChecked(true);
        }

        // Sets only MainApplication statics, not the preferences file. Each button sets a width, a
        // height and the PICTURE_SIZE index used above to restore the check, for example 4k gives
        // 3840×2160 and size 3.
        pictureGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.save_1m) {
                    MainApplication.PICTURE_WIDTH = 1280;
                    MainApplication.PICTURE_HEIGHT = 720;
                    MainApplication.PICTURE_SIZE = 0;
                } else if (checkedButtonId == R.id.save_2m) {
                    MainApplication.PICTURE_WIDTH = 1920;
                    MainApplication.PICTURE_HEIGHT = 1080;
                    MainApplication.PICTURE_SIZE = 1;
                } else if (checkedButtonId == R.id.save_8m) {
                    MainApplication.PICTURE_WIDTH = 2560;
                    MainApplication.PICTURE_HEIGHT = 1440;
                    MainApplication.PICTURE_SIZE = 2;
                } else if (checkedButtonId == R.id.save_4k) {
                    MainApplication.PICTURE_WIDTH = 3840;
                    MainApplication.PICTURE_HEIGHT = 2160;
                    MainApplication.PICTURE_SIZE = 3;

                } else if (checkedButtonId == R.id.save_6k) {
                    MainApplication.PICTURE_WIDTH = 6144;
                    MainApplication.PICTURE_HEIGHT = 3450;
                    MainApplication.PICTURE_SIZE = 4;

                } else if (checkedButtonId == R.id.save_8k) {
                    MainApplication.PICTURE_WIDTH = 7680;
                    MainApplication.PICTURE_HEIGHT = 4320;
                    MainApplication.PICTURE_SIZE = 5;
                } else if (checkedButtonId == R.id.save_10k) {
                    MainApplication.PICTURE_WIDTH = 10240;
                    MainApplication.PICTURE_HEIGHT = 5760;
                    MainApplication.PICTURE_SIZE = 6;
                } else if (checkedButtonId == R.id.save_12k) {
                    MainApplication.PICTURE_WIDTH = 11520;
                    MainApplication.PICTURE_HEIGHT = 6480;
                    MainApplication.PICTURE_SIZE = 7;
                }

            }
        });
        RadioButton save_720p = (RadioButton) findViewById(R.id.save_720P);
        RadioButton save_2k = (RadioButton) findViewById(R.id.save_2k);
        RadioButton save_1080p = (RadioButton) findViewById(R.id.save_1080p);
        save_720p.setChecked(false);
        save_2k.setChecked(false);
        save_1080p.setChecked(false);
        // The check is restored from the saved width. 1280, 2048 and 1920 select their buttons,
        // and any other width, such as the 2560 set by the video 4k option, falls back to 720p.
        if (mApplication.videoWidthSave == 1280) {
            save_720p.setChecked(true);
        } else if (mApplication.videoWidthSave == 2048) {
            save_2k.setChecked(true);
        } else if (mApplication.videoWidthSave == 1920) {
            save_1080p.setChecked(true);
        } else {
            save_720p.setChecked(true);
        }

        videoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedButtonId = group.getCheckedRadioButtonId();
                // The width and height go to the application object. 720p also stores stream level
                // 1, 1080p stores level 2 only when MainApplication.VIDEO1080P_SUPPORT is true and
                // level 1 otherwise, and 2k stores no level.
                if (checkedButtonId == R.id.save_720P) {

                    MainApplication.getApplication().videoWidthSave = 1280;
                    MainApplication.getApplication().videoHeightSave = 720;
                    AppUtils.saveStreamResolutionLevel(1);
                } else if (checkedButtonId == R.id.save_2k) {

                    MainApplication.getApplication().videoWidthSave = 2048;
                    MainApplication.getApplication().videoHeightSave = 1080;
                } else if (checkedButtonId == R.id.save_1080p) {

                    MainApplication.getApplication().videoWidthSave = 1920;
                    MainApplication.getApplication().videoHeightSave = 1080;
                    ToastUtils.show(R.string.choose_1080_tip);
                    if(!MainApplication.VIDEO1080P_SUPPORT)
                        AppUtils.saveStreamResolutionLevel(1);
                    else
                        AppUtils.saveStreamResolutionLevel(2);
                }else if(checkedButtonId==R.id.save_video_4k){
                    ToastUtils.show(R.string.choose_1080_tip);
                    MainApplication.getApplication().videoWidthSave = 2560;
                    MainApplication.getApplication().videoHeightSave = 1440;
                }
            }
        });
        RadioButton save_video_4k = (RadioButton) findViewById(R.id.save_video_4k);
        RadioButton save_video_6k = (RadioButton) findViewById(R.id.save_video_6k);
        RadioButton save_video_8k = (RadioButton) findViewById(R.id.save_video_8k);

        // Videc_save "1" hides both optional sizes, "2" shows only 1080p, "3" shows only 2k, and
        // any other value hides both.
        if (mApplication.getDeviceDesc().getVidec_save().equals("1")) {
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getVidec_save().equals("2")) {
            save_1080p.setVisibility(View.VISIBLE);
            save_2k.setVisibility(View.GONE);
        } else if (mApplication.getDeviceDesc().getVidec_save().equals("3")) {
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.VISIBLE);
        }else  {/*不支持*/
            save_1080p.setVisibility(View.GONE);
            save_2k.setVisibility(View.GONE);
        }

        RadioButton orentation_auto = (RadioButton) findViewById(R.id.orentation_auto);
        RadioButton orentation_portrait = (RadioButton) findViewById(R.id.orentation_portrait);
        RadioButton orentation_landscape = (RadioButton) findViewById(R.id.orentation_landscape);
        orentation_auto.setChecked(false);
        orentation_portrait.setChecked(false);
        orentation_landscape.setChecked(false);

        // portraitCodec values 0, 1 and 2 select auto, portrait and landscape. Any other value
        // leaves none checked.
        if (mApplication.portraitCodec == 0) {
            orentation_auto.setChecked(true);
        } else if (mApplication.portraitCodec == 1) {
            orentation_portrait.setChecked(true);
        } else if (mApplication.portraitCodec == 2) {
            orentation_landscape.setChecked(true);
        }

        // Stores the choice in both the application object and "orentation_mode", then finishes
        // the screen straight away. The listener is attached after the initial check, so opening
        // the screen does not close it.
        orentationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int checkedButtonId = group.getCheckedRadioButtonId();
                if (checkedButtonId == R.id.orentation_auto) {
                    mApplication.portraitCodec = 0;
                    editor.putInt("orentation_mode",0);
                } else if (checkedButtonId == R.id.orentation_portrait) {
                    mApplication.portraitCodec = 1;
                    editor.putInt("orentation_mode",1);
                } else if (checkedButtonId == R.id.orentation_landscape) {
                    mApplication.portraitCodec = 2;
                    editor.putInt("orentation_mode",2);
                }
                editor.commit();
                finish();
            }
        });
    }

    /**
     * Called after a language change. It closes this screen, and the next screen opened picks up
     * the new language.
     */
    public void refresh() {
        Intent intent = getIntent();
        finish();
    }

    private void setColor() {
        setting_bg = (RelativeLayout) findViewById(R.id.setting_bg);
        set_toolbar = (RelativeLayout) findViewById(R.id.set_toolbar);
        scroll = (LinearLayout) findViewById(R.id.scroll);
        operation = (RelativeLayout) findViewById(R.id.operation);
        help_bg = (RelativeLayout) findViewById(R.id.help_bg);
        set_bg = (RelativeLayout) findViewById(R.id.set_bg);
        lan_bg = (RelativeLayout) findViewById(R.id.lan_bg);
        photo_bg = (RelativeLayout) findViewById(R.id.photo_bg);
        video_bg = (RelativeLayout) findViewById(R.id.video_bg);
        orentation_bg = (RelativeLayout) findViewById(R.id.orentation_bg);
        orentation_portrait_l= (LinearLayout) findViewById(R.id.orentation_portrait_l);
        // Photo and video sections are hidden only when ClientManager reports no connection and
        // the app name equals the one tested here. The portrait-orientation row below is always
        // shown.
        if (!ClientManager.getClient().isConnected() &&
                getString(R.string.app_name).equals("KAI FPV")) {
            photo_bg.setVisibility(View.GONE);
            video_bg.setVisibility(View.GONE);
        }
        orentation_portrait_l.setVisibility(View.VISIBLE);
    }

    /**
     * Only raises visibility: roll always, and each other row only when DeviceDesc reports the
     * feature. Rows for missing features keep their layout visibility. It relies on
     * initSwitchBtnView having assigned the row fields.
     */
    private void showUI() {
        linearRoll.setVisibility(View.VISIBLE);
        if (mApplication.getDeviceDesc().isFixedheight_state()) {
            linearHold.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isLight_state()) {
           linear_light.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isBody_state()) {
           linearFollow.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isPlam_state()) {
            linearPalm.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isPano_state()) {
            linearPano.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isBizhang_state()) {
            linearBz.setVisibility(View.VISIBLE);
        }
        if (mApplication.getDeviceDesc().isPip_state()) {
            linearPip.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Type 0 parses the "device_version_msg" preference, and any other type reads the firmware
     * version from DeviceDesc. When neither yields a value, the string "-null" is returned.
     */
    private String getDeviceVersion() {
        String version = "-null";
        if (type == 0) {
            SharedPreferences preferences = PreferencesHelper.getSharedPreferences(getApplicationContext());
            String deviceMsg = preferences.getString("device_version_msg", null);
            // The stored string may be null when no version message was saved. Only a non-null
            // parse result replaces the default.
            DeviceVersionInfo versionInfo = ParseHelper.parseDeviceVersionText(deviceMsg);
            Dbug.i(tag, "ac52");
            if (versionInfo != null)
                version = versionInfo.getFirmwareVersion();
        } else {
            Dbug.i(tag, "ac54");
            DeviceDesc descLocal = MainApplication.getApplication().getDeviceDesc();
            if (descLocal != null) {
                version = descLocal.getFirmware_version();
                Dbug.i(tag, "ac56");

            }
        }
        return version;
    }

    /**
     * Builds a multi-line text of Build fields with Chinese labels, one field per line, the first
     * without a leading newline.
     */
    private String getDeviceInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("主板：" + Build.BOARD);
        sb.append("\n系统启动程序版本号：" + Build.BOOTLOADER);
        sb.append("\n系统定制商：" + Build.BRAND);
        sb.append("\ncpu指令集：" + Build.CPU_ABI);
        sb.append("\ncpu指令集2：" + Build.CPU_ABI2);
        sb.append("\n设置参数：" + Build.DEVICE);
        sb.append("\n显示屏参数：" + Build.DISPLAY);
        sb.append("\n无线电固件版本：" + Build.getRadioVersion());
        sb.append("\n硬件识别码：" + Build.FINGERPRINT);
        sb.append("\n硬件名称：" + Build.HARDWARE);
        sb.append("\nHOST:" + Build.HOST);
        sb.append("\n修订版本列表：" + Build.ID);
        sb.append("\n硬件制造商：" + Build.MANUFACTURER);
        sb.append("\n版本：" + Build.MODEL);
        sb.append("\n硬件序列号：" + Build.SERIAL);
        sb.append("\n手机制造商：" + Build.PRODUCT);
        sb.append("\n描述Build的标签：" + Build.TAGS);
        sb.append("\nTIME:" + Build.TIME);
        sb.append("\nbuilder类型：" + Build.TYPE);
        sb.append("\nUSER:" + Build.USER);

        return sb.toString();
    }

    /**
     * Logs /proc/meminfo line by line. try-with-resources closes both readers, and a read or open
     * failure is swallowed, so nothing is logged and nothing is returned.
     */
    public void getTotalMemory() {
        String path = "/proc/meminfo";//系统内存信息文件
        String lineStr;
        try (FileReader fr = new FileReader(path);
             BufferedReader br = new BufferedReader(fr, 8192)) {
            while ((lineStr = br.readLine()) != null) {
                Dbug.i("deviceInfo", "---" + lineStr);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Same line-by-line logging for /proc/hardware. On a device without that file, the open fails
     * and nothing is logged.
     */
    public void getHardware() {
        String path = "/proc/hardware";
        String lineStr;
        try (FileReader fr = new FileReader(path);
             BufferedReader br = new BufferedReader(fr, 8192)) {
            while ((lineStr = br.readLine()) != null) {
                Dbug.i("deviceInfo", "-hw-" + lineStr);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Same pattern for /proc/fb, tagged "-fb-" in the log.
     */
    public void getfb() {
        String path = "/proc/fb";
        String lineStr;
        try (FileReader fr = new FileReader(path);
             BufferedReader br = new BufferedReader(fr, 8192)) {
            while ((lineStr = br.readLine()) != null) {
                Dbug.i("deviceInfo", "-fb-" + lineStr);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Logs every line of /proc/cpuinfo with the same swallowed-exception handling.
     */
    public void getCpuInfo() {
        String path = "/proc/cpuinfo";
        String lineStr;
        try (FileReader fr = new FileReader(path);
             BufferedReader br = new BufferedReader(fr, 8192)) {
            while ((lineStr = br.readLine()) != null) {
                Dbug.i("deviceInfo", "---" + lineStr);
                if(lineStr.contains("Hardware")){
                    if(lineStr.contains("Qualcomm")){
                        if(lineStr.contains("SDM")){
                        }
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * Under 1024 no unit is added, so 500 returns "500.00". The GB step runs after the MB step, so
     * 3221225472 becomes 3145728 KB, then 3072 MB, then "3.00GB".
     */
    public String formatSize(long size) {
        String unit = null;
        float result = size;
        // size / 1024f is float division, so the fraction is kept. For
        // example, 1536 gives 1.5 and prints "1.50KB". 5242880 gives 5120 KB, then 5.00MB.
        if (size >= 1024) {            // 当大于1024时，进行转换
            //将其转换成千字节
            result = size / 1024f;
            if (result >= 1024) {        //当前文件的大小转化成k后，继续求余是否大于1024，如果大于，则转换成m
                //将文件的大小转换成m
                result /= 1024;
                unit = "MB";        //设置单位
            } else {
                unit = "KB";
            }
            if (result >= 1024) {
                result /= 1024;
                unit = "GB";
            }
        }
        // DecimalFormat uses the default locale's symbols, so some locales print a comma, such as
        // "1,50KB".
        DecimalFormat format = new DecimalFormat("#0.00"); //四舍五入到2位小数
        StringBuilder resultBuffer = new StringBuilder(format.format(result));
        if (unit != null) {
            resultBuffer.append(unit);
        }
        return resultBuffer.toString();
    }

    private void showUserDialog() {
        // The agreement dialog is built once and reused. Refusing stores
        // "has_agreed_with_agreement" as false and accepting stores it as true, through the
        // com.Util PreferencesHelper rather than the "data" editor.
        if (null == userAgreementDialog) {
            userAgreementDialog = new UserAgreementDialog(SettingActivity.this, new UserAgreementDialog.OnUserAgreementListener() {
                @Override
                public void onNegativeClick() {
                    userAgreementDialog.dismiss();
                    com.Util.PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", false);
                }

                @Override
                public void onPositiveClick() {
                    com.Util.PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", true);
                    userAgreementDialog.dismiss();
                }

                @Override
                public void onTextClick(int ind) {
                    Locale lc = null;
                    if(Build.VERSION.SDK_INT>=24){
                        lc = Resources.getSystem().getConfiguration().getLocales().get(0);
                    }else {
                        lc = Resources.getSystem().getConfiguration().locale;
                    }

                    String lg = lc.getLanguage() + "-" + lc.getCountry();
                    boolean isCn = false;
                    if ( lg.contains("zh")|| lg.contains("CN")) {
                        isCn = true;
                    }

                        // Index 1 opens the agreement and 2 opens the policy, each in Chinese or
                        // English by the same locale rule as the settings rows. Any other index
                        // does nothing.
                        if (ind == 1) {
                            String fileName = "";
                            fileName = isCn ? "user_agreement.html" : "user_agreement_en.html";
                            new PdfDialog(SettingActivity.this, fileName).show();
                        } else if (ind == 2) {
                            String fileName = "";
                            fileName = isCn ? "user_policy_hf.html" : "user_policy_en.html";
                            new PdfDialog(SettingActivity.this, fileName).show();
                        }
                }
            });
        }
        userAgreementDialog.show();
    }




    /**
     * Only logs. Both onDestroy and the stop-upgrading dialog's negative button call it.
     */
    private void destroyOta() {
        Dbug.i(tag, "destroy Ota");
    }

    private void showConfirmDialog(String message) {
        showConfirmDialog(0, message);
    }

    /**
     * A showing stop-upgrading dialog is dismissed first. If a notify dialog is already up, the
     * call returns without replacing its message. Otherwise a new cancelable dialog is shown
     * through the support fragment manager, tagged with its class name.
     */
    private void showConfirmDialog(int type, String message) {
        if (null != stopUpgradingDialog && stopUpgradingDialog.isShowing()) {
            Dbug.i(tag, "Dismiss stop-Upgrading-Dialog");
            stopUpgradingDialog.dismiss();
        }
        if (null != notifyDialog && notifyDialog.isShowing()) {
            Dbug.i(tag, "It's show Dialog");
            return;
        }
        notifyDialog = NotifyDialog.newInstance(getString(R.string.upgrade),
                message, R.string.dialog_ok, new NotifyDialog.OnConfirmClickListener() {
                    @Override
                    public void onClick() {
                        notifyDialog.dismiss();
                    }
                });
        notifyDialog.setCancelable(true);
        if (!notifyDialog.isShowing()) {
            notifyDialog.show(getSupportFragmentManager(), notifyDialog.getClass().getSimpleName());
        }
    }

    /**
     * Does nothing while a stop-upgrading dialog is showing. The new dialog cannot be cancelled by
     * back or an outside tap, so the user must press one of its buttons. The negative button calls
     * cancelUpgrade and then destroyOta.
     */
    private void showStopUpgradingDialog(String message) {
        if (null != stopUpgradingDialog && stopUpgradingDialog.isShowing()) {
            Dbug.i(tag, "It's show stopUpgrading Dialog");
            return;
        }
        stopUpgradingDialog = NotifyDialog.newInstance(getString(R.string.upgrade),
                message, R.string.dialog_ok, R.string.dialog_cancel, new NotifyDialog.OnNegativeClickListener() {
                    @Override
                    public void onClick() {
                        cancelUpgrade();
                        destroyOta();
                    }
                }, new NotifyDialog.OnPositiveClickListener() {
                    @Override
                    public void onClick() {
                    }
                });
        stopUpgradingDialog.setCancelable(false);
        if (!stopUpgradingDialog.isShowing()) {
            stopUpgradingDialog.show(getSupportFragmentManager(), stopUpgradingDialog.getClass().getSimpleName());
        }
    }

    /**
     * Only logs the cancel request.
     */
    public void cancelUpgrade() {
        Dbug.i(tag, "Cancel upgrade");
    }



    private void tryToOta() {
    }


}
