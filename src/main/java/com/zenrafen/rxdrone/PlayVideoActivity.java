/*
 * Plays one local video full screen in landscape through an IjkVideoView and drives the progress
 * bar, time labels, swipe gestures, share and delete buttons around it. Launch extras give a path,
 * an optional content URI, a display name and a list index, and onCreate picks the URI or the path
 * to start playback. A single Handler carries all timed UI work: progress ticks, pause and resume
 * icon changes and the auto-hide of the bars. For AVI files the progress moves by counting whole
 * seconds, while other files read the player position every 200 ms. The lifecycle pauses in
 * onPause, resumes in onResume and puts back the screen brightness in onStop.
 */
package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.Util.FileUtil;
import com.fh.hdutil.AppUtils;
import com.fh.lib.BrightnessToast;
import com.fh.lib.VideoProgressToast;
import com.fh.lib.VolumeToast;
import com.fh.util.TimeFormater;
import com.fh.util.ToastUtils;
import com.jieli.jl_player.ijkplayer.IjkVideoView;
import com.jieli.lib.stream.util.Dbug;
import com.daldanex.utils.MusicControlUtils;

import java.io.File;
import java.util.ArrayList;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class PlayVideoActivity extends FragmentActivity {

    private final String TAG = PlayVideoActivity.class.getSimpleName();

    /**
     * Starts the player with only a path; no index extra is set, so onCreate reads -1 and a later
     * delete leaves the application's record list untouched.
     */
    public static void goToPlayVideo(Context context, String videoUrl) {
        Intent intent = new Intent(context, PlayVideoActivity.class);
        intent.putExtra("video_url", videoUrl);
        context.startActivity(intent);
    }

    /**
     * Delay in milliseconds between position reads for non-AVI files.
     */
    private static final long TIME_UPDATE = 200;
    private static final int MSG_HIDE_BAR_UI = 0xB1;
    private static final int MSG_UPDATE_PROGRESS = 0xB2;
    private static final int MSG_VIDEO_PAUSE = 0xB3;
    private static final int MSG_VIDEO_RESUME = 0xB4;
    private static final int MSG_ONE_TIME = 0xB5;

    /**
     * Set only once the native player libraries load in initPlayer; every playback method returns
     * early while it is false.
     */
    private boolean playerSupport;
    private boolean isPreparing;    // 是否预备播放
    private boolean isPausing;      // 是否是暂停状态
    private boolean isFastPlay;     // 是否是快进、快退播放模式

    /**
     * All view fields below are filled by initView, which onCreate calls before initPlayer and
     * before any handler message can use them.
     */
    private IjkVideoView videoView;
    private RelativeLayout topBar;   // 顶部
    private RelativeLayout bottomBar; // 底部
    private TextView tvTitle;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar sbProgress;
    private ImageView ivPlayOrPause;
    private ImageView back;
    private ImageView share;
    private ImageView delet;
    private BrightnessToast brightnessToast;
    private VolumeToast volumeToast;
    private VideoProgressToast videoProgressToast;  // 滑动快进、快退提示

    private int screenWidth;
    private int screenHeight;
    private int saveBrightness; // 进入播放界面之前的亮度值，退出时需要还原
    private int startX;         // 记录刚触碰到屏幕时的X坐标
    private int startY;         // 记录刚触碰到屏幕时的Y坐标
    private int pauseTime;      // 记录暂停时的时间

    private float mLastMotionX;         // 上次触碰屏幕（Move）时的X坐标
    private float mLastMotionY;         // 上次触碰屏幕（Move）时的Y坐标
    private int threshold;              // 触发触碰事件的阈值
    private boolean isClick = true;     // 是否是单击事件，如果true则单击有效（控制面板显示或隐藏），否则单击无效

    /**
     * Direction codes passed as the state argument of the brightness and volume toast helpers.
     */
    public static final int OP_UP = 0xEDF1;
    public static final int OP_DOWN = 0xEDF2;

    private String videoPath;
    private Uri videoUri;

    /**
     * File name used for the AVI check; set from the launch extra for URI playback, or from the
     * last path segment for path playback.
     */
    private String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initPlayer, because initPlayer attaches listeners to videoView.
        setContentView(R.layout.activity_play_video);
        initView();
        screenWidth = AppUtils.getScreenWidth(this);
        screenHeight = AppUtils.getScreenHeight(this);
        saveBrightness = AppUtils.getScreenBrightness(this);
        // Minimum finger travel, in pixels, before a move counts as a swipe; 20 dp becomes 40 px
        // on a density of 2.0.
        threshold = AppUtils.dp2px(this, 20);

        Dbug.i(TAG, "oncreate");
        initPlayer();
        // If the libraries failed to load, initPlayer has already called finish and nothing is
        // played.
        if (playerSupport) {
            Intent intent = getIntent();
            if (intent != null) {
                videoPath = intent.getStringExtra("video_url");
                index = intent.getIntExtra("video_index", -1);
                // A non-empty video_url is required even when a content URI is given; with no
                // path, neither branch runs and the screen stays idle.
                if (!TextUtils.isEmpty(videoPath)) {
                    videoUri = intent.getData();
                    if (videoUri != null) {
                        name = intent.getStringExtra("video_name");
                        playVideo(videoUri,name);
                    } else {
                        playVideo(videoPath);
                    }
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause pauses the video and sets the flag, so coming back to the foreground resumes
        // play from the stored position.
        if (isPausing()) {
            onResumeVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseVideo();
    }

    @Override
    protected void onStop() {
        // Puts back the brightness read in onCreate, undoing any change made by the left-side
        // swipe.
        AppUtils.setBrightness(this, saveBrightness);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Drops every pending tick and auto-hide message so none runs after the activity is
            // gone.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread; it returns false in every case, so the message is not marked as
     * consumed.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) return false;
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    // For this message arg1 is a position in milliseconds, as posted by playback
                    // start, completion and seeks.
                    int currentTime = msg.arg1;
                    // A position at or past the duration means playback has ended, so the button
                    // shows the play icon again.
                    if(currentTime >= videoView.getDuration()){
                        ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                    }
                    // Turns milliseconds into whole seconds, the unit used for the seek bar
                    // maximum set in updatePlayingUI.
                    currentTime = Math.round(currentTime / 1000);
                    sbProgress.setProgress(currentTime);
                    tvCurrentTime.setText(TimeFormater.getTimeFormatValue(currentTime));
                    // The loop keeps itself going only while the player is playing, so a pause or
                    // the end of the video stops it.
                    if (isPlaying() && mHandler != null) {
                        // For AVI files the loop hands over to the one-second counter, seeded with
                        // the next second, instead of reading the position again.
                        if(AppUtils.getFileType(name).equals("video/x-msvideo")){
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,currentTime + 1,1),1000);
                        }else{
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                                    videoView.getCurrentPosition() ,0),TIME_UPDATE);
                        }
                    }
                    break;
                case MSG_VIDEO_PAUSE:
                    ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                    videoView.requestFocus();
                    break;
                case MSG_VIDEO_RESUME:
                    ivPlayOrPause.setImageResource(R.mipmap.ic_pause);
                    videoView.requestFocus();
                    tvCurrentTime.setText(getString(R.string.default_time_format));
                    break;
                case MSG_HIDE_BAR_UI:
                    showOrHideBar();
                    break;
                case MSG_ONE_TIME:
                    // Here arg1 is a count of seconds that grows by one on each tick; for example
                    // a seed of 13 shows 0:13 and posts 14 one second later.
                    currentTime = msg.arg1;
                    // Once the count reaches the duration in seconds, the bar and label are pinned
                    // to the full length and no further tick is posted.
                    if(currentTime >= videoView.getDuration() / 1000){
                        ivPlayOrPause.setImageResource(R.mipmap.ic_play);
                        sbProgress.setProgress(videoView.getDuration() / 1000);
                        tvCurrentTime.setText(TimeFormater.getTimeFormatValue(videoView.getDuration() / 1000));
                    }else{
                        sbProgress.setProgress(currentTime);
                        tvCurrentTime.setText(TimeFormater.getTimeFormatValue(currentTime));
                        if (isPlaying() && mHandler != null) {
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,currentTime + 1,1),1000);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private void initView() {
        // Looks up the widgets and routes the four buttons through one shared click listener, then
        // locks the screen to landscape that follows the sensor.
        videoView = (IjkVideoView) findViewById(R.id.video_view);
        topBar = (RelativeLayout) findViewById(R.id.video_player_top_layout);
        bottomBar = (RelativeLayout) findViewById(R.id.video_player_bottom_bar);
        tvTitle = (TextView) findViewById(R.id.video_player_top_tv);
        tvCurrentTime = (TextView) findViewById(R.id.video_player_current_time);
        tvTotalTime = (TextView) findViewById(R.id.video_player_total_time);
        sbProgress = (SeekBar) findViewById(R.id.video_player_progress);
        ivPlayOrPause = (ImageView) findViewById(R.id.video_player_play_btn);
        back = (ImageView) findViewById(R.id.video_player_back);
        share =  findViewById(R.id.video_player_share);
        delet = (ImageView) findViewById(R.id.video_player_del);
        ivPlayOrPause.setOnClickListener(mOnClickListener);
        back.setOnClickListener(mOnClickListener);
        share.setOnClickListener(mOnClickListener);
        delet.setOnClickListener(mOnClickListener);
        sbProgress.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        videoView.changeAspecRatio(3);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    private void initPlayer() {
        /* Init MediaPlayer */
        try {
            // Any Throwable, including a missing native library, is caught here and leaves
            // playerSupport false.
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
            IjkMediaPlayer.native_setLogLevel(2);
            playerSupport = true;
        } catch (Throwable e) {
            Dbug.e(TAG, "loadLibraries error : " + e.getMessage());
        }
        // Without the player the activity closes at once; the touch, completion and error
        // listeners are attached only when it loaded.
        if (!playerSupport) {
            Dbug.i(TAG, "finish");
            finish();
        } else {
            videoView.setOnTouchListener(mOnTouchListener);
            videoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(IMediaPlayer iMediaPlayer) {
                    // Posts the full duration as the position, so the progress case moves the bar
                    // to the end and shows the play icon.
                    if (mHandler != null) {
                        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                                videoView.getDuration() ,0),TIME_UPDATE);
                    }
                    // Marks the finished video as paused so the next play tap takes the resume
                    // path in playOrPause and not a fresh load.
                    isPausing = true;
                }
            });
            videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(IMediaPlayer iMediaPlayer, int i, int i1) {
                    // Only an error whose extra code equals -10000 keeps the screen open; every
                    // other error closes it, and returning true marks the error as handled.
                    boolean canNotTouch = i1 != -10000;
                    if (canNotTouch) {
                        finish();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 视频是否正在播放
     */
    private boolean isPlaying() {
        // Asks the player directly, unlike the two helpers below, which read flags kept by this
        // class.
        return videoView != null && videoView.isPlaying();
    }

    /**
     * 视频是否是暂停状态
     */
    private boolean isPausing() {
        return videoView != null && isPausing;
    }

    /**
     * 视频是否预备播放状态
     */
    private boolean isPreparing() {
        return videoView != null && isPreparing;
    }

    /**
     * 播放视频
     */
    private void playVideo(final String videoPath) {
        if (!playerSupport) return;
        if (!TextUtils.isEmpty(videoPath)) {
            // The last path segment becomes the name used by the AVI checks.
            name = new File(videoPath).getName();
            videoView.setVideoPath(videoPath);
            // Blocks playOrPause until the prepared callback clears the flag, so a tap during
            // loading cannot start a second load.
            isPreparing = true;
            // Each call installs a new prepared listener; it starts play, fills the UI from the
            // now known duration and sends the first progress tick.
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Dbug.w(TAG, "onPrepared is ok! start playing.");
                    videoView.start();
                    updatePlayingUI();
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                                videoView.getCurrentPosition() ,0));
                    }
                    isPreparing = false;
                    isPausing = false;
                }
            });
        }
    }

    /**
     * Same flow as the path version, but the name comes from the caller, because a content URI has
     * no file name to take apart.
     */
    private void playVideo(final Uri videoUri,String vname) {
        if (!playerSupport) return;
            name = vname;
            videoView.setVideoURI(videoUri);
            isPreparing = true;
            videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer iMediaPlayer) {
                    Dbug.w(TAG, "onPrepared is ok! start playing.");
                    videoView.start();
                    updatePlayingUI();
                    if (mHandler != null) {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                                videoView.getCurrentPosition() ,0));
                    }
                    isPreparing = false;
                    isPausing = false;
                }
            });
    }

    /**
     * 暂停视频
     */
    private void pauseVideo() {
        // Returns unless the player is really playing and can pause, so calling it from onPause
        // while stopped does nothing.
        if (!playerSupport || !videoView.isPlaying()) return;
        if (videoView.canPause()) {
            videoView.pause();
            isPausing = true;
            // Saved so onResumeVideo and onResume can seek back to this point.
            pauseTime = videoView.getCurrentPosition();
            if (mHandler != null) {
                // Only the position loop is removed here; the AVI counter stops by itself because
                // it reposts only while playing.
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mHandler.sendEmptyMessage(MSG_VIDEO_PAUSE);
            }
        }
    }

    /**
     * 恢复播放状态
     */
    private void onResumeVideo() {
        if (playerSupport && isPausing()) {
            // Seeks before starting so play goes on from the stored spot, which a seek-bar drag or
            // swipe may have moved during the pause.
            videoView.seekTo(pauseTime);
            videoView.start();
            isPausing = false;
            if (mHandler != null) {
                if(AppUtils.getFileType(name).equals("video/x-msvideo")){
                    mHandler.removeMessages(MSG_ONE_TIME);
                    mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                    // Seeds the AVI counter with the second after the pause point; for example a
                    // pause at 12500 ms gives 12 + 1 = 13 after one second.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,pauseTime / 1000 + 1,1),1000);
                }else{
                    mHandler.sendEmptyMessage(MSG_VIDEO_RESUME);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                            videoView.getCurrentPosition() ,0));
                }
            }
        }
    }

    /**
     * 播放或暂停视频
     */
    private void playOrPause() {
        // Ignores taps while a load is still preparing.
        if (!isPreparing()) {
            if (isPlaying()) {
                pauseVideo();
            } else if (isPausing()) {
                onResumeVideo();
            } else {
                // Neither playing nor paused: loads the video again, using the URI if one was
                // given, otherwise the path.
                if (!TextUtils.isEmpty(videoPath)) {
                    if(videoUri == null){
                        playVideo(videoPath);
                    }else{
                        playVideo(videoUri,name);
                    }
                }
            }
        }
    }

    /**
     * 更新播放界面
     */
    private void updatePlayingUI() {
        // Runs from the prepared callback, when getDuration is valid; the seek bar maximum and the
        // total label are in seconds.
        if (!TextUtils.isEmpty(videoPath)) {
            ivPlayOrPause.setImageResource(R.mipmap.ic_pause);
            videoView.requestFocus();
            sbProgress.setMax(videoView.getDuration() / 1000);
            sbProgress.setProgress(0);
            tvTitle.setText(formatTitle(videoPath));
            tvCurrentTime.setText(getString(R.string.default_time_format));
            tvTotalTime.setText(TimeFormater.getTimeFormatValue(videoView.getDuration() / 1000));
        }
    }

    /**
     * Keeps only the text after the last separator, so a path ending in folder/clip.mp4 gives
     * clip.mp4; an empty input returns null.
     */
    private String formatTitle(String url) {
        String title = null;
        if (!TextUtils.isEmpty(url)) {
            title = url;
            // split treats the separator as a regular expression, which works for the usual
            // forward slash.
            if (title.contains(File.separator)) {
                title = title.split(File.separator)[title.split(File.separator).length - 1];
            }
        }
        return title;
    }

    /**
     * 显示音量提示UI
     */
    private void showVolumeToastUI(int state, float extral) {
        // The toast is built once and reused for later swipes.
        if (volumeToast == null) {
            volumeToast = new VolumeToast(getApplicationContext());
        }
        int progress = -1;
        switch (state) {
            case OP_UP:
                // The step grows with the swipe length as a share of screen height, times three;
                // for example 60 px on a 1080 px screen with a maximum of 15 gives (60/1080)*15*3
                // = 2.5, truncated to 2.
                progress = (int) ((extral / screenHeight) * volumeToast.getMaxVol() * 3);
                break;
            case OP_DOWN:
                progress = -(int) ((extral / screenHeight) * volumeToast.getMaxVol() * 3);
                break;
        }
        // An unknown state leaves progress at -1, which is passed on as it is.
        volumeToast.show(progress);
    }

    /**
     * 显示屏幕亮度提示UI
     */
    private void showBrightnessToast(int state, float extral) {
        // Built lazily, like the volume toast, from the activity context.
        if (brightnessToast == null) {
            brightnessToast = new BrightnessToast(this);
        }
        int progress = -1;
        switch (state) {
            case OP_UP:
                // Uses the same scaling as volume, against the brightness maximum from
                // BrightnessToast.
                progress = (int) ((extral / screenHeight) * BrightnessToast.getMaxValue() * 3);
                break;
            case OP_DOWN:
                progress = -(int) ((extral / screenHeight) * BrightnessToast.getMaxValue() * 3);
                break;
        }
        brightnessToast.showBrightnessProgress(progress);
    }

    /**
     * Position of this video in the application's record list; -1 when no index extra was given.
     */
    private int index = -1;

    /**
     * Set on the first delete tap so further taps return before a second delete is tried.
     */
    private boolean isDel  = false;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == null) return;
            if (v == ivPlayOrPause) {
                playOrPause();
            } else if (v == back) {
                finish();
            }else if(v == share) {
                // A content URI is shared as it is; a bare path is turned into a shareable URI by
                // shareFile.
                if (videoUri != null) {
                    shareFile(videoUri,"video/*");
                } else if (!TextUtils.isEmpty(videoPath)) {
                    shareFile(new File(videoPath),"video/*");
                }
            } else if (v == delet) {
                if(isDel) return;
                ToastUtils.show(R.string.deleting_tip);
                isDel = true;
                ArrayList<Uri> uriList = new ArrayList<>();
                int count;
                if (videoUri != null) {
                    uriList.add(videoUri);
                    // For URI playback the delete goes through FileUtil, and its returned count
                    // decides whether the list entry is removed.
                    count = FileUtil.deleteVideoInAlbumUri(PlayVideoActivity.this, uriList, true);
                } else {
                    // For path playback, 1 only when the path is non-empty and File.delete
                    // succeeds.
                    count = (!TextUtils.isEmpty(videoPath) && new File(videoPath).delete()) ? 1 : 0;
                }
                if (count > 0)
                {
                    // Removes the list entry only when the index is in range, so -1 or a stale
                    // index past the end is skipped.
                    if (index != -1 && index < MainApplication.getApplication().record_list.size())
                    {
                        MainApplication.getApplication().record_list.remove(index);
                    }
                    MusicControlUtils.getInstance().sedScanMsg(PlayVideoActivity.this);
                }
                // Closes the player whether or not the delete worked.
                finish();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // When nothing is playing or paused, a drag is undone and the bar goes back to zero.
            if (!isPlaying() && !isPausing()) {
                sbProgress.setProgress(0);
                tvCurrentTime.setText(getString(R.string.default_time_format));
                return;
            }
            int progress = seekBar.getProgress();
            // The bar works in seconds, so for example progress 42 seeks to 42000 ms.
            videoView.seekTo(progress * 1000);
            if (isPausing()) {
                // While paused, only the stored resume point moves; playback starts from it at the
                // next resume.
                pauseTime = progress * 1000;
            }else{
                // While playing, the old tick is dropped and a new one is started from the new
                // spot so the label does not jump back.
                if(AppUtils.getFileType(name).equals("video/x-msvideo")){
                    mHandler.removeMessages(MSG_ONE_TIME);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,progress + 1,1),1000);
                }else{
                    mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                            videoView.getCurrentPosition(),0),TIME_UPDATE);
                }
            }
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(progress));
        }
    };

    /**
     * 快进
     */
    private void showFastForwardToast(float deltaX) {
        // Stops both kinds of tick before seeking so neither shows the old position in the
        // meantime.
        mHandler.removeMessages(MSG_ONE_TIME);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        float delta = videoView.getDuration() - videoView.getCurrentPosition();
        // The jump is the swipe width as a share of half the screen times the remaining time; for
        // example 96 px on a 1920 px screen with 40000 ms left gives 0.1*40000 = 4000 ms.
        int finalStep = (int) ((deltaX / (screenWidth / 2)) * delta);
        int toPosition = videoView.getCurrentPosition() + finalStep;
        // A target at or past the end is pulled back to one second before the end.
        if (toPosition >= videoView.getDuration()) toPosition = videoView.getDuration() - 1000;
        if (videoView.canSeekForward()) {
            videoView.seekTo(toPosition);
            if (isPausing()) {
                pauseTime = toPosition;
            }
            // From here toPosition is in seconds, for the bar, the label and the AVI counter seed.
            toPosition = toPosition / 1000;
            sbProgress.setProgress(toPosition);
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(toPosition));
        } else {
            // When seeking forward is not allowed, the current second is used so the tick and
            // toast still show the real position.
            toPosition = videoView.getCurrentPosition() / 1000;
        }
        if(AppUtils.getFileType(name).equals("video/x-msvideo")){
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,toPosition + 1,1),1000);
        }else{
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                    videoView.getCurrentPosition(),0),TIME_UPDATE);
        }
        // Shows the new time in the progress toast with this state code; the backward case passes
        // 4139 instead.
        showVideoProgressToast(4138,
                TimeFormater.getTimeFormatValue(toPosition));
    }

    /**
     * 快退
     */
    private void showFastBackward(float deltaX) {
        mHandler.removeMessages(MSG_ONE_TIME);
        mHandler.removeMessages(MSG_UPDATE_PROGRESS);
        // The backward jump is scaled by the remaining time too, not by the time already played.
        float delta = videoView.getDuration() - videoView.getCurrentPosition();
        int finalStep = (int) ((deltaX / (screenWidth / 2)) * delta);
        int toPosition = videoView.getCurrentPosition() - finalStep;
        // A target at or below zero becomes 1000 ms; for example 3000 ms minus a 5700 ms step
        // gives 1000.
        if (toPosition <= 0) toPosition = 1000;
        if (videoView.canSeekBackward()) {
            videoView.seekTo(toPosition);
            if (isPausing()) {
                pauseTime = toPosition;
            }
            toPosition = toPosition / 1000;
            sbProgress.setProgress(toPosition);
            tvCurrentTime.setText(TimeFormater.getTimeFormatValue(toPosition));
        } else {
            toPosition = videoView.getCurrentPosition() / 1000;
        }
        if(AppUtils.getFileType(name).equals("video/x-msvideo")){
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_ONE_TIME,toPosition + 1,1),1000);
        }else{
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE_PROGRESS,
                    videoView.getCurrentPosition(),0),TIME_UPDATE);
        }
        showVideoProgressToast(4139,
                TimeFormater.getTimeFormatValue(toPosition));
    }

    /**
     * 显示视频进度UI
     */
    private void showVideoProgressToast(int state, String time) {
        // Created once and reused for every seek toast.
        if (videoProgressToast == null) {
            videoProgressToast = new VideoProgressToast(getApplicationContext());
        }
        videoProgressToast.show(state, time);
    }

    private void showOrHideBar() {
        // Each bar is toggled on its own, so they stay in step only as long as they start in the
        // same state.
        if (topBar.getVisibility() == View.VISIBLE) topBar.setVisibility(View.GONE);
        else topBar.setVisibility(View.VISIBLE);
        if (bottomBar.getVisibility() == View.VISIBLE) bottomBar.setVisibility(View.GONE);
        else bottomBar.setVisibility(View.VISIBLE);
        if (topBar.getVisibility() == View.VISIBLE && bottomBar.getVisibility() == View.VISIBLE) {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_HIDE_BAR_UI);
                // When both bars are shown, a new 5 s timer replaces any older one, and it calls
                // this method again to hide them.
                mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR_UI, 5000);
            }
        } else {
            // Once hidden, any pending auto-hide is cancelled so it cannot show the bars again.
            mHandler.removeMessages(MSG_HIDE_BAR_UI);
        }
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // The start point is kept apart from the last point so ACTION_UP can measure
                    // the whole gesture.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    startX = (int) x;
                    startY = (int) y;
                    // Each new touch allows one more seek.
                    isFastPlay = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = x - mLastMotionX;
                    float deltaY = y - mLastMotionY;
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    /*左右则判断是要快进和快退*/
                    /*否则判断是调节亮度还是音量*/
                    boolean LRGesture = (absDeltaX > threshold && absDeltaY > threshold && absDeltaX < absDeltaY)
                            || (absDeltaX < threshold && absDeltaY > threshold);
                    // Mostly horizontal movement past the threshold: seek forward or back.
                    boolean vhHAdjust = (absDeltaX > threshold && absDeltaY > threshold && absDeltaX >= absDeltaY)
                            || (absDeltaX > threshold && absDeltaY < threshold);
                    // For example, with a 40 px threshold, a move of 10 px across and 50 px down
                    // counts as vertical.
                    if (LRGesture) {
                        //上下滑动
                        if (x < (screenWidth / 2)) {
                            //左边滑动判断亮度
                            if (deltaY > 0) {
                                //滑动方向是向下减少亮度
                                showBrightnessToast(OP_DOWN,absDeltaY);
                            } else if (deltaY < 0) {
                                //滑动方向是向上增加亮度
                                showBrightnessToast(OP_UP,absDeltaY);
                            }
                        } else {
                            //右边滑动判断声音
                            if (deltaY > 0) {
                                //滑动方向是向下减少音量
                                showVolumeToastUI(OP_DOWN,absDeltaY);
                            } else if (deltaY < 0) {
                                //滑动方向是向上增加音量
                                showVolumeToastUI(OP_UP,absDeltaY);
                            }
                        }
                    } else if (vhHAdjust) {
                        //滑动方向是向右则快进
                        if (deltaX > 0  && x > (screenWidth / 2)) {
                            // Only the first qualifying move of a touch seeks, and it must be
                            // rightward on the right half; later moves are ignored until the
                            // finger lifts.
                            if (!isFastPlay) {
                                showFastForwardToast(absDeltaX);
                                isFastPlay = true;
                            }
                        } else if ((deltaX < 0) && (x < (screenWidth / 2))) {
                            //滑动方向是向左则快退
                            if (!isFastPlay) {
                                showFastBackward(absDeltaX);
                                isFastPlay = true;
                            }
                        }
                    } else {
                        // 未超过阈值时不更新上次坐标
                        return true;
                    }
                    // Moves only update the reference point once a gesture fired, so small moves
                    // add up until one crosses the threshold.
                    mLastMotionX = x;
                    mLastMotionY = y;
                    break;
                case MotionEvent.ACTION_UP:
                    //计算偏移量如果超过一定数值，则表示是滑动事件，就不单击为隐藏面板了
                    if (Math.abs(x - startX) > threshold || Math.abs(y - startY) > threshold) {
                        isClick = false;
                    }
                    mLastMotionX = 0;
                    mLastMotionY = 0;
                    startX = 0;
                    if (isClick) {
                        showOrHideBar();
                    }
                    // Reset for the next touch; the listener returns true, so the view takes every
                    // touch event.
                    isClick = true;
                    isFastPlay = false;
                    break;
            }
            return true;
        }
    };


    public static void start (Activity activity , String url, int index) {
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        // Adds flags so the player opens as a new task and stays out of the recent apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("video_url", url);
        intent.putExtra("video_index" , index);
        activity.startActivity(intent);
    }

    /**
     * Used for content URI playback; the path is still needed, because onCreate starts nothing
     * when video_url is empty.
     */
    public static void start (Activity activity ,Uri videoUri, int index, String url, String name) {
        Intent intent = new Intent(activity, PlayVideoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("video_url", url);
        intent.putExtra("video_index" , index);
        intent.putExtra("video_name",name);
        intent.setData(videoUri);
        activity.startActivity(intent);
    }

    private void shareFile(File file, String type)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Uri photoUri;
        // From API 24 a FileProvider URI with authority package name plus .fileProvider is built
        // first, then FileUtil maps it to the URI that is shared; older versions share a plain
        // file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri temp = FileProvider.getUriForFile(this, this.getPackageName() + ".fileProvider", file);
            photoUri = FileUtil.getMediaStoreUri(getApplicationContext(), temp, file);
        } else {
            photoUri = Uri.fromFile(file);
        }
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        // The chooser lets the user pick the app that receives the video.
        startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * Shares the content URI directly with the same flags as the file version, but with an English
     * chooser title.
     */
    private void shareFile(Uri fileUri, String type) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        startActivity(Intent.createChooser(intent, "Share"));
    }
}
