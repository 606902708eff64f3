/*
 * A countdown timer that animates an ImageView through images for 3, 2 and 1, one per tick, then
 * announces the end by broadcast. Each tick disables and shows the view and plays a fade combined
 * with a shrink from 3.5x to 0.5x about its centre. On finish it re-enables and hides the view,
 * then sends "time_finish" for photos or "time_finish_video" otherwise.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.fh.util.Dbug;
import com.task.VideoCapture;
import com.zenrafen.rxdrone.R;

public class MyCountTimer extends CountDownTimer {

    private ImageView btn;
    /**
     * Picks the image for the next tick. Once it passes 1, any further tick shows com_time4.
     */
    private int downCount = 3;
    private Context context;
    private String endStrRid;
    private boolean isphoto;
    public static final int TIME_COUNT = 3000;
    private VideoCapture videoCapture;

    public MyCountTimer(Context context, long millisInFuture, long countDownInterval, ImageView btn, String endStrRid, boolean isphoto) {
        super(millisInFuture, countDownInterval);
        this.btn = btn;
        this.endStrRid = endStrRid;
        this.context = context;
        this.isphoto = isphoto;
    }

    /**
     * Three-second timer ticking each second. It leaves isphoto false and context null, so
     * onFinish broadcasts the video action through the view's own context.
     */
    public MyCountTimer(ImageView btn, String endStrRid) {
        super(TIME_COUNT, 1000);
        this.btn = btn;
        this.endStrRid = endStrRid;
    }

    public void setVideoC(VideoCapture videoCapture) {
        this.videoCapture = videoCapture;
    }

    public void onFinish() {
        // Without a view both callbacks return early, so no broadcast is sent either.
        if (btn == null) {
            return;
        }
        btn.setBackgroundResource(R.mipmap.com_time4);
        btn.setEnabled(true);
        btn.setVisibility(View.INVISIBLE);
        Intent intent = new Intent();
        if(isphoto) {
            intent.setAction("time_finish");
        }else{
            intent.setAction("time_finish_video");
            Dbug.d("###gesture_takevideo###", "###gesture_takevideo###time_finish_video");
        }
        (context != null ? context : btn.getContext()).sendBroadcast(intent);
    }

    public void onTick(long millisUntilFinished) {
        if (btn == null) {
            return;
        }
        btn.setEnabled(false);
        btn.setVisibility(View.VISIBLE);
        if (downCount == 3) {
            btn.setBackgroundResource(R.mipmap.com_time3);
        } else if (downCount == 2) {
            btn.setBackgroundResource(R.mipmap.com_time2);
        } else if (downCount == 1) {
            btn.setBackgroundResource(R.mipmap.com_time1);
        } else {
            btn.setBackgroundResource(R.mipmap.com_time4);
        }

        // The 900 ms duration keeps each animation inside the 1000 ms tick interval of the
        // three-second constructor.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(900);

        ScaleAnimation scaleAnimation = new ScaleAnimation(3.5f, 0.5f, 3.5f, 0.5f, btn.getWidth() / 2f, btn.getHeight() / 2f);
        scaleAnimation.setDuration(900);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        btn.startAnimation(animationSet);

        downCount--;
    }
}
