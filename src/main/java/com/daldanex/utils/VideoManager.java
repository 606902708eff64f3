/*
 * Adds background music to videos, transcodes AVI files to MP4 and re-encodes or saves clips, all
 * through the rxffmpeg EpEditor singleton. A single shared VideoManager is used. The editor's
 * asynchronous listeners report back by queuing PLAY_PROGRESS, PLAY_SUCCESS or PLAY_ERR messages
 * on mHandler. handleMessage turns these into toasts and Callback calls, and removes temporary
 * files. The paths and flags live in instance fields that the listeners read later, so a second
 * operation started before the first finishes overwrites the first one's state.
 */
package com.daldanex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.Util.FileUtil;
import com.fh.hdutil.PathUtil;
import com.daldanex.bean.Song;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import io.microshow.rxffmpeg.EpEditor;
import io.microshow.rxffmpeg.EpVideo;
import io.microshow.rxffmpeg.OnEditorListener;
import io.microshow.rxffmpeg.VideoUitls;

import java.io.File;
import java.util.ArrayList;

public class VideoManager implements Handler.Callback {

    /**
     * Folder for transcoded REC_ MP4 files. It is set once by initFile.
     */
    private String recordDir;
    Context activity;
    Callback callback;
    String composeVideoUrl;
    /**
     * The shared instance. It keeps the Context from the first getInstance call for its whole
     * life.
     */
    static VideoManager mInstance;

    private VideoManager(Context activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
        initFile();
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }


    /**
     * Points recordDir at PathUtil.DCIM_PATH and creates the folder chain if it is missing, so
     * later transcodes have a place to write.
     */
    private void initFile() {
        File storageDir = Environment.getExternalStorageDirectory();
        recordDir = PathUtil.DCIM_PATH;
        File recordFile = new File(recordDir);
        if (!recordFile.exists()) {
            recordFile.mkdirs();
        }
    }

    /**
     * Builds the instance only on the first call. Later calls ignore the Context and only swap in
     * the new callback, so results go to whoever called last.
     */
    public static synchronized VideoManager getInstance(Context activity, Callback callback) {
        if (mInstance == null) {
            mInstance = new VideoManager(activity, callback);
        } else {
            mInstance.setCallback(callback);
        }
        return mInstance;
    }

    /**
     * 为视频添加背景音乐，音乐比视频短时先循环拼接音乐
     */
    String inputVideoUrl = "";
    /**
     * Shared by mergeLocationVideo and exec. handleMessage hands it to Callback.onSuccess as
     * outFile.
     */
    String outputVideoUrl;
    /**
     * Starts as the song's file. It is replaced by the merged MP3 when the song had to be looped.
     */
    String mp3Path;
    /**
     * checkVideoType runs first and sets no fields. The fields set just before it are what let an
     * AVI transcode re-enter this method with the same output path and dialog flag.
     */
    public void mergeLocationVideo (final Song song, String localVideoUrl, String outputVideoUrl, boolean openDialog) {
        this.outputVideoUrl = outputVideoUrl;
        this.openDialog = openDialog;
        if (!checkVideoType(song, localVideoUrl)) {
            return;
        }
        if (localVideoUrl == null || song.path == null) {
            return;
        }
        this.inputVideoUrl = localVideoUrl;
        sendMessage(PLAY_PROGRESS, null);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mp3Path = song.path;
                // Scaled by 1000 so it can be compared with the value from VideoUitls.getDuration.
                int mp3_duration = song.duration * 1000;
                int video_duration = VideoUitls.getDuration(localVideoUrl);
                /** 如果mp3文件时常大于所录制的视频就直接处理 */
                if (mp3_duration >= video_duration) {
                    addBackgroundMusic(localVideoUrl);
                    return;
                }
                /** 如果mp3文件时常小于所录制的视频就对mp3文件叠加处理 */
                int total_duration = mp3_duration;
                ArrayList<EpVideo> epVideos = new ArrayList<>();
                epVideos.add(new EpVideo(mp3Path));
                // Adds copies until the total passes the video length. A 30 s song and a 70000
                // video give totals of 30000, 60000 and 90000, so three copies. With a 60000 video
                // there are also three, because the test uses >=.
                while (video_duration >= total_duration){
                    total_duration += mp3_duration;
                    epVideos.add(new EpVideo(mp3Path));
                }
                /** 保存mp3文件到SD */
                final String fileName = PathUtil.SD_MUSIC_PATH + File.separator + "MP3_" + System.currentTimeMillis();
                EpEditor.getInstance().mergeByLc(MainApplication.getApplication().getApplicationContext(), epVideos, new EpEditor.OutputOption(fileName+".mp3"), new OnEditorListener() {
                    @Override
                    public void onSuccess() {
                        mp3Path = fileName+".mp3";
                        addBackgroundMusic(localVideoUrl);
                    }

                    @Override
                    public void onFailure(String msg) {
                        sendMessage(PLAY_ERR, msg);
                    }

                    @Override
                    public void onProgress(final float progress) {

                    }
                });

            }
        },5000);
    }




    /**
     * Records the video as composeVideoUrl so the success message can report it as srcFile. It
     * then mixes mp3Path into outputVideoUrl with the two fixed levels given.
     */
    private void addBackgroundMusic(String composeVideoUrl) {
        this.composeVideoUrl = composeVideoUrl;
        EpEditor.getInstance().addBackgroundMusic(composeVideoUrl, mp3Path, outputVideoUrl, 0.01f, 2.0f, new OnEditorListener() {
            @Override
            public void onSuccess() {
                sendMessage(PLAY_SUCCESS, null);
                Log.i("rxffmpeg", "addBackgroundMusic PLAY_SUCCESS");
            }

            @Override
            public void onFailure(String msg) {
                sendMessage(PLAY_ERR, msg);
                Log.e("rxffmpeg", "addBackgroundMusic PLAY_ERR");
            }

            @Override
            public void onProgress(final float progress) {
                Log.i("rxffmpeg", "addBackgroundMusic PLAY_PROGRESS");
            }
        });
    }


    /**
     * AVI视频先转码为MP4，转码完成后重新合成；可直接使用时返回true
     */
    public boolean checkVideoType(final Song song, final String localVideo) {
        if (localVideo == null) {
            return false;
        }
        if (localVideo.endsWith(".avi") || localVideo.endsWith(".AVI")) {
            sendMessage(PLAY_PROGRESS, null);
            String currentMp4File = recordDir + "/REC_" + System.currentTimeMillis() + ".mp4";
            EpEditor.getInstance().videoTranscod(localVideo, new EpEditor.OutputOption(currentMp4File), new OnEditorListener() {
                @Override
                public void onSuccess() {
                    composeVideoUrl = currentMp4File;
                    // The original AVI is deleted only after a successful transcode. The merge
                    // then restarts on the new MP4 and passes checkVideoType.
                    FileUtil.deleteFileWithPath(localVideo);
                    mergeLocationVideo(song, composeVideoUrl, outputVideoUrl, openDialog);
                }

                @Override
                public void onFailure(String msg) {
                    Log.e("rxffmpeg", "PLAY_ERR 视频转码：" + msg);
                    sendMessage(PLAY_ERR, msg);
                }

                @Override
                public void onProgress(float progress) {
                    Log.e("rxffmpeg", "PLAY_PROGRESS  视频转码：");
                }
            });
            return false;
        }
        return true;
    }


    /**
     * These are final instance constants, which lets them serve as switch case labels in
     * handleMessage.
     */
    public final int PLAY_PROGRESS = 0;
    public final int PLAY_SUCCESS = 1;
    public final int PLAY_ERR = 2;
    private AlertDialog progressDialog;
    private boolean openDialog = false;
    /**
     * Leaves obj unset for a null or empty message, so the error branch shows a plain "Failed".
     */
    private void sendMessage(int what, String msg) {
        Message message = mHandler.obtainMessage();
        message.what = what;
        if (!TextUtils.isEmpty(msg)) {
            message.obj = msg;
        }
        mHandler.sendMessage(message);
    }

    private SafeHandler mHandler = new SafeHandler(this);

    /**
     * Runs each queued message. It returns false in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PLAY_PROGRESS:
                Log.e("rxffmpeg", "handleMessage PLAY_PROGRESS");
                callback.onProgress();
                break;
            case PLAY_SUCCESS:
                Log.i("rxffmpeg", "handleMessage PLAY_SUCCESS");
                Toast.makeText(activity.getApplicationContext(), R.string.savesuccess, Toast.LENGTH_SHORT).show();
                callback.onSuccess(composeVideoUrl, outputVideoUrl);
                // exec sets this flag. The branch clears it and skips the dialog and input cleanup
                // that apply to music merges.
                if (save1080P) {
                    save1080P = false;
                } else {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // The input video is removed only when openDialog was false and the file still
                    // exists.
                    if (!openDialog && inputVideoUrl != null && new File(inputVideoUrl).exists()) {
                        FileUtil.deleteFileWithPath(inputVideoUrl);
                    }
                }
                break;
            case PLAY_ERR:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Produces "Failed" or "Failed:<detail>" depending on whether the sender supplied
                // text.
                String errorMsg = "Failed";
                if (!TextUtils.isEmpty((String) msg.obj)) {
                    errorMsg += ":" + msg.obj;
                }
                Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                callback.onFailure();
                errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                // Cleared here as well, so a failed exec does not make the next merge skip its
                // cleanup.
                save1080P = false;
                break;
        }
        return false;
    }

    /**
     * Builds a cancelable dialog from dialog_loading with MyDialogStyle. It returns the dialog
     * unshown and does not store it in progressDialog.
     */
    public AlertDialog showProgressDialog() {
        View layout = View.inflate(activity, R.layout.dialog_loading, null);
        AlertDialog dialog = new AlertDialog.Builder(activity,R.style.MyDialogStyle).setCancelable(true).setView(layout).create();
        return dialog;
    }


    /**
     * onProgress is sent when work starts. onSuccess receives composeVideoUrl and outputVideoUrl.
     * onFailure is sent after the error toast.
     */
    public interface Callback {
        void onProgress();
        void onSuccess(String srcFile, String outFile);
        void onFailure();
    }


    //实时录像问题转码操作
    private boolean save1080P = false;
    /**
     * A null source returns with no message. Otherwise the flag is raised before PLAY_PROGRESS, so
     * a later success or error message resets it.
     */
    public void exec(String srcVideoUrl, final String outputVideoUrl) {
        if (srcVideoUrl == null) {
            return;
        }
        save1080P = true;
        this.outputVideoUrl = outputVideoUrl;
        sendMessage(PLAY_PROGRESS, null);
        long currentTimeMillis = System.currentTimeMillis();
        EpVideo epVideo = new EpVideo(srcVideoUrl);

        EpEditor.getInstance().exec(epVideo, new EpEditor.OutputOption(outputVideoUrl), new OnEditorListener() {
            @Override
            public void onSuccess() {
                // The source and output are reported as the same path, because composeVideoUrl is
                // set to the output.
                composeVideoUrl = outputVideoUrl;
                sendMessage(PLAY_SUCCESS, null);
            }

            @Override
            public void onFailure(String msg) {
                sendMessage(PLAY_ERR, msg);
            }

            @Override
            public void onProgress(final float progress) {

            }
        });
    }

    //保存文件到相册
    public void saveVideo(Uri uri, String videoPath) {
        if (uri == null) {
            return;
        }
        EpEditor.getInstance().saveVideo(uri, new EpEditor.OutputOption(videoPath), new OnEditorListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }




    /**
     * Runs the input through a "curves=vintage" filter together with the given audio. On success
     * it only updates composeVideoUrl and sends no message.
     */
    public void testCmd(String outputVideoUrl, String outputVideoUrl1, EpVideo mp3Audio) {
        String outputVideoUrl2 = outputVideoUrl1;
        EpVideo epVideo = new EpVideo(outputVideoUrl);
        epVideo.addFilter("curves=vintage ");
        EpEditor.getInstance().execPicture(epVideo, mp3Audio, new EpEditor.OutputOption(outputVideoUrl2), new OnEditorListener() {
            @Override
            public void onSuccess() {
                composeVideoUrl = outputVideoUrl2;
            }

            @Override
            public void onFailure(String msg) {

            }

            @Override
            public void onProgress(float progress) {

            }
        });
    }


    /**
     * Passes the flag straight to the EpEditor singleton.
     */
    public void resetCMDString (boolean screen) {
        EpEditor.getInstance().resetCMDString(screen);
    }

    /**
     * Forwards to EpEditor.stop. None of this class's fields are reset.
     */
    public void stop() {
        EpEditor.getInstance().stop();
    }


}
