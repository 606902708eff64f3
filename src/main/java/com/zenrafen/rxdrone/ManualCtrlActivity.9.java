package com.zenrafen.rxdrone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Util.FileUtil;
import com.fh.hdutil.IActions;
import com.fh.listener.RudderListener;
import com.fh.util.FlyCommand;
import com.fh.util.IConstants;
import com.fh.util.TimeFormate;
import com.fh.util.ToastUtils;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.valtetor.view.annotation.ViewInject;
import com.valtetor.view.annotation.event.OnClick;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.bean.Song;
import com.daldanex.utils.VideoManager;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.dialog.RenderDialog;
import com.zenrafen.widget.MjpegView;
import com.zenrafen.widget.TranRockerBgView;

import io.microshow.rxffmpeg.VideoUitls;

import java.io.File;

public class ManualCtrlActivity extends AppCompatActivity implements
        IConstants, IActions, ICommon, FlyCommand, OnRecordListener, VideoManager.Callback {
    public MainApplication mApplication;
    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;
    @ViewInject(R.id.text_mode)
    private TextView modeText;
    @ViewInject(R.id.mode_layout)
    private ImageView mode_layout;
    @ViewInject(R.id.con_back)
    private ImageView con_back;
    @ViewInject(R.id.con_file_ma)
    private ImageView con_file;
    @ViewInject(R.id.con_vga2)
    private ImageView switchCamera2;
    @ViewInject(R.id.con_land)
    private ImageView con_land;
    @ViewInject(R.id.con_music)
    private ImageView con_music;
    @ViewInject(R.id.con_speed)
    private ImageView btn_speed;
    @ViewInject(R.id.con_return_control)
    private ImageView return_control;
    @ViewInject(R.id.con_calibration)
    private ImageView calibration;
    @ViewInject(R.id.con_rockercon)
    private ImageView con_rockercon;
    @ViewInject(R.id.con_music_select)
    private ImageView con_music_select;
    @ViewInject(R.id.con_file1)
    private ImageView con_file1;
    @ViewInject(R.id.con_filter)
    private ImageView con_filter;
    @ViewInject(R.id.con_rotate)
    private ImageView con_rotate;
    @ViewInject(R.id.con_menu)
    private ImageView con_menu;
    @ViewInject(R.id.con_hide)
    private ImageView con_hide;
    @ViewInject(R.id.iv_music_del)
    private ImageView ivMusicDel;
    @ViewInject(R.id.con_takeoff)
    private ImageView con_takeoff;
    @ViewInject(R.id.tv_music_name)
    private TextView tvMusicName;
    @ViewInject(R.id.tranRudder)
    private TranRockerBgView tranRudder;
    @ViewInject(R.id.ptz_picture)
    private ImageView ptz_picture;

    // Tip
    @ViewInject(R.id.con_tips1)
    RelativeLayout con_tips1;
    @ViewInject(R.id.ptz_layout)
    private RelativeLayout ptz_layout;


    /**
     * Frame size used to compute the pan limits in the stick handler.
     */
    private int dataWidth = 1280;
    private int dataHeight = 720;
    private boolean noCardRecording = false;  // 没卡录像


    private Handler mHandler;

    private boolean mDetectionHand; /* 指尖启动 */
    private boolean mDetectionFace; /* 人脸识别 */
    private boolean resetRotaton;

    boolean canLand;


    private boolean flyMode;
    private boolean followPalm;
    private boolean isRoker;
    private boolean isRecording;
    private boolean canRecord;

    public int MAX_VID_DURATION;

    boolean selectedMusic;

    float maxW;
    float maxH;
    float scaleWidth;
    float oldScaleWidth;

    private int filterNumber;
    private int splitNumber;
    private boolean isMVMode;
    private boolean isRotate;
    boolean firstRotate;

    private boolean isFilter;

    private float rudderLessX, rudderLessY;

    private boolean isShowPtz;

    private float pivotX, pivotY, pivotoldX, pivotoldY;

    @ViewInject(R.id.total_time)
    TextView total_time;
    @ViewInject(R.id.current_time)
    TextView current_time;
    private SeekBar musicProgress;

    private Countdown mCountdown;

    private void cancelTimer() {
        // Does nothing without a countdown. Nulling it makes repeated calls no-ops.
        if (mCountdown != null) {
            musicProgress.setVisibility(View.GONE);
            total_time.setVisibility(View.GONE);
            current_time.setVisibility(View.GONE);
            mCountdown.cancel();
            mCountdown = null;
        }
    }

    Song song;

    private PackageInfo info;

    /**
     *
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 返回数据
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // 10086 must match the request code passed to startForResult in selsectMusic.
            if (requestCode == 10086) {
                // A result without a "data" extra leaves the current song and UI unchanged.
                if (data != null && data.getParcelableExtra("data") != null) {
                    song = (Song) data.getParcelableExtra("data");
                    showOrHideSelectedMuisc(true);
                    return;
                }
            }
        }


    }

    private boolean isVr;
    private boolean drawline;

    String oldVideoUrl;

    @Override
    public void onStart(String path) {

    }

    @Override
    public void onSuccess(String path, String oldVideoUrl) {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        if (path != null) {
            Dbug.i("rxffmpeg", "视频删除");
            // The processed file is listed only if it exists as a regular file.
            if (new File(path).isFile()){
                FileUtil.deleteFileWithPath(this.oldVideoUrl);
                Dbug.i("rxffmpeg", "视频删除:" + this.oldVideoUrl);
                pushData(true, path);
            }
        }

        pushData(true, oldVideoUrl);
    }

    @Override
    public void onFailure() {
        mHandler.sendEmptyMessage(17);
        canRecord = true;
        pushData(true, oldVideoUrl);
    }

    @Override
    public void onProgress() {
        Dbug.i("rxffmpeg", "onProgress");
    }

    @Override
    public void onCompletion(String path, boolean isVideo, boolean isSuccess) {

    }

    @Override
    public void onError(int errorId, String errMessage) {

    }

    /**
     * Null paths and anything that is not a regular file are ignored. Videos go to record_list and
     * everything else to snapshot_list.
     */
    private void pushData(boolean isVideo, String path) {
        if (path != null) {
            File file = new File(path);
            if (file.isFile()) {
                String time = TimeFormate.formatYMD_HMS(file.lastModified());
                FileInfo fileInfo = new FileInfo(file.getName(), path, isVideo, file.length(), time, 1, false, 1);
                if (isVideo) {
                    // The cast binds before the division: a 12500 ms clip is stored as 12 s.
                    int duration = (int) VideoUitls.getDuration(fileInfo.getPath()) / 1000;
                    fileInfo.setDuration(duration);
                    MainApplication.getApplication().record_list.add(fileInfo);
                } else {
                    MainApplication.getApplication().snapshot_list.add(fileInfo);
                }
                FileUtil.notifyUpdate(ManualCtrlActivity.this, new File(path), "video/*");
            }
        }
    }

    /**
     * Switches between the music video controls and the flight controls.
     * @param musicNewUI true to show the music video controls
     */
    private void visibleMusic(boolean musicNewUI) {
        // Music video mode hides both takeoff and land. Returning shows only one of them, chosen
        // by canLand.
        if (musicNewUI) {
            hideMenu();
            con_menu.setVisibility(View.INVISIBLE);
            calibration.setVisibility(View.GONE);
            con_hide.setVisibility(View.VISIBLE);
            con_file.setVisibility(View.GONE);
            switchCamera2.setVisibility(View.GONE);
            con_takeoff.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            mode_layout.setVisibility(View.GONE);
            modeText.setVisibility(View.GONE);
            con_rockercon.setVisibility(View.GONE);
            con_land.setVisibility(View.GONE);
            con_music.setVisibility(View.INVISIBLE);
            con_back.setVisibility(View.INVISIBLE);
            btn_speed.setVisibility(View.INVISIBLE);
            return_control.setVisibility(View.VISIBLE);
            con_filter.setVisibility(View.VISIBLE);
            con_file1.setVisibility(View.VISIBLE);
            con_music_select.setVisibility(View.VISIBLE);
            tvMusicName.setVisibility(View.VISIBLE);
            con_rotate.setVisibility(View.VISIBLE);
            ptz_layout.setVisibility(View.INVISIBLE);


            // showPtz() toggles, so entering music video mode with the pan view open closes it.
            if (isShowPtz) {
                showPtz();
            }

        } else {
            con_menu.setVisibility(View.VISIBLE);
            calibration.setVisibility(View.VISIBLE);
            con_hide.setVisibility(View.GONE);
            con_file.setVisibility(View.VISIBLE);
            if (canLand) {
                con_land.setVisibility(View.VISIBLE);
            } else {
                con_takeoff.setVisibility(View.VISIBLE);
            }
            con_rockercon.setVisibility(View.VISIBLE);
            con_music.setVisibility(View.VISIBLE);
            con_back.setVisibility(View.VISIBLE);
            btn_speed.setVisibility(View.VISIBLE);
            return_control.setVisibility(View.GONE);
            con_filter.setVisibility(View.GONE);
            con_file1.setVisibility(View.GONE);
            con_music_select.setVisibility(View.GONE);
            tvMusicName.setVisibility(View.GONE);
            con_rotate.setVisibility(View.GONE);
            ptz_layout.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(2131296436)
    private void selectMusic(final View view) {
        if (isRecording) return;
        selsectMusic(null);
    }

    private void selsectMusic(View view) {
        MusicLibraryActivity.startForResult(ManualCtrlActivity.this, 10086);
    }

    private void showOrHideSelectedMuisc(boolean showOrHide) {
        // While recording without a card the music selection cannot be changed either way.
        if (noCardRecording) return;
        if (!showOrHide) {
            selectedMusic = false;
            tvMusicName.setText(R.string.select_music);
            // A limit of 0 marks that no song is selected. With a song, the limit is the song's
            // duration.
            MAX_VID_DURATION = 0;
            con_music_select.setVisibility(View.VISIBLE);
            ivMusicDel.setVisibility(View.GONE);
        } else {
            // Showing with no song set does nothing, so a stale name is never shown.
            if (song != null) {
                selectedMusic = true;
                MAX_VID_DURATION = song.duration;
                tvMusicName.setText(TextUtils.isEmpty(song.songName) ? "" : song.songName);
                tvMusicName.setSelected(true);
                con_music_select.setVisibility(View.GONE);
                ivMusicDel.setVisibility(View.VISIBLE);
            }
        }
    }

    @OnClick(2131296644)
    private void deleteMusic(View view) {
        // Blocked while recording or while a recording is still being processed (canRecord false).
        if (isRecording || !canRecord) return;
        showOrHideSelectedMuisc(false);
    }

    @OnClick(2131297216)
    private void toMusicAc(View view) {
        if (isRecording)
            return;
        selsectMusic(null);
    }

    @OnClick(2131296430)
    private void conHide(View view) {

        rockercon(null);

        // The background is chosen after rockercon(null) runs, so it reflects the isRoker value
        // that call leaves.
        if (isRoker) {
            con_hide.setBackgroundResource(R.mipmap.mv_game_pre);
        } else {
            con_hide.setBackgroundResource(R.mipmap.mv_game);
        }
    }


    @OnClick(2131296420)
    private void conbody(View view) {
        setMode(null);
    }

    @OnClick(2131296426)
    private void openFile(View view) {
        if (!canRecord) {
            ToastUtils.show(R.string.wait);
            return;
        }
        openAlbum(view);
    }

    @OnClick(2131296435)
    private void toMVmode(View view) {
        // Music video mode cannot start while recording or processing, in a detection mode, in
        // line mode or in VR. The first blocking state found decides the message.
        if (isRecording || !canRecord) {
            ToastUtils.show(mApplication.getString(R.string.wait_process));
            return;
        }

        if (followPalm || mDetectionHand || mDetectionFace) {
            ToastUtils.show(R.string.dete_mode);
            return;
        }
        if (drawline) {
            ToastUtils.show(R.string.lineMode);
            return;
        }
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }

        isMVMode = true;

        ToastUtils.show("Mobile phone performance affects video fluency and video recording");
        visibleMusic(true);
    }


    @OnClick(2131296444)
    private void returnControl(View view) {
        // Leaving music video mode also stops a running local recording and undoes rotation,
        // filter and split, so flight mode starts from a plain 1x view.
        if (!flyMode)
            setMode(null);

        if (isRecording)
            /* 停止本地录像 */
            takeVideo(null);

        if (isRotate) {
            isRotate = false;
            // The rotation runnable is removed before the size and angle are reset, so a pending
            // step cannot rotate the view again.
            mHandler.removeCallbacks(xuanRunnable);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
            resetRotaton = true;
            mjpegView.setSize(1.0f, 1.0f);
            mjpegView.setRotation(0.0f);
            mHandler.removeCallbacks(xuanRunnable);
        }

        mjpegView.setRotateMode(false);
        mjpegView.setFilterMode(false);

        isMVMode = false;
        showOrHideSelectedMuisc(false);
        visibleMusic(false);
        filterNumber = 0;
        splitNumber = 0;
        // filterNumber and splitNumber are set to 0 so the next RenderDialog opens with nothing
        // selected.
        con_filter.setBackgroundResource(R.mipmap.bg_filter_select);
    }

    @OnClick(2131296450)
    private void selectRotate(View view) {
        isRotate = !isRotate;
        if (isRotate) {
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate_press);
            mjpegView.setRotateMode(true);

            // The rotation tip is shown only on the first activation. Message 29 is sent after
            // 3000 ms.
            if (firstRotate) {
                firstRotate = false;
                con_tips1.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(29, 3000);
            }

        } else {
            // Turning rotation off restores 1x scale and angle 0 before leaving rotate mode.
            mjpegView.setSize(1.0f, 1.0f);
            scaleWidth = 1;
            mHandler.removeCallbacks(xuanRunnable);
            mjpegView.setRotation(0.0f);
            mjpegView.setRotateMode(false);
            con_rotate.setBackgroundResource(R.mipmap.btn_rotate);
        }
    }

    @OnClick(2131296428)
    private void selectFilter(View view) {
        // isFilter flips on every tap, whatever the dialog returns.
        isFilter = !isFilter;
        new RenderDialog(this, filterNumber, splitNumber, new RenderDialog.FilterCallback() {
            @Override
            public void onFilteSuccess(int filterNumber) {
                ManualCtrlActivity.this.filterNumber = filterNumber;
                // Filter 0 means no filter, so filter mode is switched off for it.
                if (ManualCtrlActivity.this.filterNumber != 0) {
                    con_filter.setBackgroundResource(R.mipmap.bg_filter_select_press);

                    mjpegView.setFilterMode(true);
                } else {
                    con_filter.setBackgroundResource(R.mipmap.bg_filter_select);

                    mjpegView.setFilterMode(false);
                }

                Dbug.i("RenderGL", "onFilteSuccess: " + ManualCtrlActivity.this.filterNumber);

                mjpegView.setFilter(filterNumber);
            }

            @Override
            public void onSplitSuccess(int splitNumber) {
                ManualCtrlActivity.this.splitNumber = splitNumber;
            }
        }).show();
    }

    @OnClick(2131296901)
    private void showPtz(View view) {
        // The pan view is refused in VR and in any detection mode. Music video mode reaches
        // showPtz() directly, past these checks.
        if (isVr) {
            ToastUtils.show(R.string.VRMode);
            return;
        }
        if (followPalm || mDetectionHand || mDetectionFace) {
            ToastUtils.show(R.string.dete_mode);
            return;
        }

        showPtz();
    }

    /**
     * Toggles the zoomed pan view. On show, the pan offset is reset so panning starts centred at
     * 2x zoom. On hide, zoom returns to 1x and the translation goes back to the pivot alone.
     */
    private void showPtz() {
        isShowPtz = !isShowPtz;

        if (isShowPtz) {
            rudderLessX = 0;
            rudderLessY = 0;
            setScaleOfIjk(2.0f);

            ptz_picture.setVisibility(View.VISIBLE);
            tranRudder.setVisibility(View.VISIBLE);
        } else {
            setScaleOfIjk(1.0f);
            setSelfPivot(0.0f, 0.0f);
            ptz_picture.setVisibility(View.INVISIBLE);
            tranRudder.setVisibility(View.INVISIBLE);
        }
    }

    private void tranRudderInit() {
        tranRudder.setRudderListener(new RudderListener() {
            @Override
            public void onSteeringWheelChanged(int action, Point stickPoint) {
                if (tranRudder.getVisibility() == View.VISIBLE) {
                    com.fh.util.Dbug.i("ttta", "onSteeringWheelChanged:x-" + " " + stickPoint.x
                            + "-y-" + stickPoint.y);

                    // integer division of the stick offset, as in the original
                    float lessX = rudderLessX
                            - (stickPoint.x - 128)
                            / 4;
                    float lessY = rudderLessY
                            + (stickPoint.y - 128)
                            / 4;

                    com.fh.util.Dbug.i("lawwingLog", "viewTouch-lessX: " + lessX + " y:"
                            + lessY);

                    // Pan limit is half the overflow of the scaled frame: at scale 2.0, maxW =
                    // (2560 - 1280) / 2 = 640 and maxH = (1440 - 720) / 2 = 360. At scale 1.0 both
                    // are 0 and panning is pinned to the centre.
                    maxW = (oldScaleWidth * dataWidth - dataWidth) / 2;
                    maxH = (oldScaleWidth * dataHeight - dataHeight) / 2;

                    // rudderLessX/Y accumulate across stick events, so they are clamped here to
                    // keep them within ±maxW/±maxH.
                    if (lessX > maxW) {
                        rudderLessX = maxW;
                    } else if (lessX < -maxW) {
                        rudderLessX = -maxW;
                    } else {
                        rudderLessX = lessX;
                    }

                    if (lessY > maxH) {
                        rudderLessY = maxH;
                    } else if (lessY < -maxH) {
                        rudderLessY = -maxH;
                    } else {
                        rudderLessY = lessY;
                    }

                    setSelfPivot(rudderLessX, rudderLessY);

                }

            }
        });
    }

    /**
     * The locals shadow the pivotoldX/Y fields; the clamped result is stored in the fields and
     * sent to the view. The limits are the maxW/maxH left by the last stick event.
     */
    private void setSelfPivot(float offsetX, float offsetY) {
        float pivotoldX = pivotX + offsetX;
        float pivotoldY = pivotY + offsetY;

        if (pivotoldX <= -maxW) {
            this.pivotoldX = -maxW;
        } else if (pivotoldX > maxW) {
            this.pivotoldX = maxW;
        } else {
            this.pivotoldX = pivotoldX;
        }

        if (pivotoldY <= -maxH) {
            this.pivotoldY = -maxH;
        } else if (pivotoldY > maxH) {
            this.pivotoldY = maxH;
        } else {
            this.pivotoldY = pivotoldY;
        }

        Dbug.i("lawwingLog", "setSelfPivot00: " + this.pivotoldX + "++"
                + this.pivotoldY);

        mjpegView.setTranslate(this.pivotoldX, this.pivotoldY);

    }

}
