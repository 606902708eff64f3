package com.daldanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The play button of a song row: it turns while its song plays.
 */
public class MusicButton extends AppCompatImageView {
    private int viewWidth;
    private int viewHeight;

    public MusicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size the turn is centred in, measured from the row's button. */
    public void setViewWidthAndHeight(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void playMusic() {
        RotateAnimation turn = new RotateAnimation(0, 360, viewWidth / 2f, viewHeight / 2f);
        turn.setDuration(3000);
        turn.setRepeatCount(Animation.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        startAnimation(turn);
    }

    public void stopMusic() {
        clearAnimation();
    }
}
