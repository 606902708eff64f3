/*
 * A trim control: a seek bar flanked by plus and minus controls that step a value one unit at a
 * time between 0 and the bar's maximum. Orientation, maximum and starting progress come from the
 * RxMicroTrim attributes. The bar ignores touches, so only the step controls and setPosition move
 * it. The shared field pos mirrors the bar's progress, and each progress change writes it and
 * forwards it to the registered ICallBack.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.zenrafen.rxdrone.R;

public class MicroTrimView extends LinearLayout {

    private static final String TAG = MicroTrimView.class.getSimpleName() + "_TAG";

    private Context mContext;
    private ImageButton addBtn;
    private ImageButton subBtn;
    private SeekBar seekBar;
    private ImageView bg;

    /**
     * Starting progress. When attributes are given it is replaced by the attribute at index 2,
     * whose default is 128 rather than this 127.
     */
    private int position = 127;
    private int ctrlY = 127;
    /**
     * Current value used by the step controls and getPosition. It stays 0 until a progress change
     * or window focus copies the bar's progress into it.
     */
    private int pos;
    private int minRange = 0;   // 拖动条范围
    private int maxRange = 255;
    private String title = "";
    private View vadd, vsub;
    /**
     * Only set from attributes, so the single-argument constructor leaves it false and inflates
     * the vertical layout.
     */
    private boolean isHorizontal;
    private int mPos;
    private ICallBack iCallBack = null;

    public MicroTrimView(Context context) {
        super(context);
        mContext = context;
        initView(context);
    }

    public MicroTrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initValue(attrs);
        initView(context);
    }

    public MicroTrimView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        initValue(attrs);
        initView(mContext);

    }

    /**
     * Reads the styled attributes by index: 0 picks the orientation (default horizontal), 1 the
     * bar maximum (default 255) and 2 the start progress (default 128). It must run before
     * initView, which uses all three.
     */
    private void initValue(AttributeSet attrs) {
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.RxMicroTrim);
        this.maxRange = ta.getInteger(1, 255);//拖动条默认最大值255
        this.position = ta.getInteger(2, 128);
        this.isHorizontal = ta.getBoolean(0, true);
        ta.recycle();
    }


    private static void startAlarm(Context context) {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alert == null) {
            return;
        }
        Ringtone r = RingtoneManager.getRingtone(context, alert);
        r.play();
    }

    private static void startAlarm1(Context context) {
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (alert == null) {
            return;
        }
        Ringtone r = RingtoneManager.getRingtone(context, alert);
        r.play();
    }

    /**
     * The progress is set before the change listener is attached, so the initial setProgress
     * neither updates pos nor notifies the callback.
     */
    private void initView(Context mContext) {
        if (isHorizontal) {
            inflate(mContext, R.layout.widget_rx_microtrim_h, this);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
        } else {
            inflate(mContext, R.layout.widget_rx_microtrim, this);
            seekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
        }
        // The maximum is set before the progress so that a start value such as 128 is not clamped
        // to the SeekBar's default maximum of 100.
        seekBar.setMax(maxRange);
        seekBar.setProgress(position);
        subBtn = (ImageButton) findViewById(R.id.subBtn);
        addBtn = (ImageButton) findViewById(R.id.addBtn);

        vsub = findViewById(R.id.trim_vsub);
        vadd = findViewById(R.id.trim_vadd);
        // Both vsub and subBtn decrement the value, and at 0 a click does nothing.
        vsub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos > 0) {
                    --pos;
                    seekBar.setProgress(pos);
                }
            }
        });
        // Both vadd and addBtn increment the value up to the bar maximum. For example, with max
        // 255 and pos 255 a click does nothing.
        vadd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos < seekBar.getMax()) {
                    ++pos;
                    seekBar.setProgress(pos);
                }
            }
        });
        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos > 0) {
                    --pos;
                    seekBar.setProgress(pos);
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos < seekBar.getMax()) {
                    ++pos;
                    seekBar.setProgress(pos);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for button steps and setPosition alike, keeping pos equal to the bar's
                // progress before the callback sees it.
                pos = progress;
                if (iCallBack != null) {
                    iCallBack.onClickButton(pos);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //屏蔽seekbar的触摸事件
        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch event keeps the user from dragging the bar directly.
                return true;
            }
        });
    }

    public int getPosition() {
        return pos;
    }

    /**
     * The SeekBar clamps values outside 0..max. When the clamped progress differs from the old
     * one, the listener overwrites pos and notifies the callback.
     */
    public void setPosition(int pos) {
        this.pos = pos;
        seekBar.setProgress(pos);
    }

    /**
     * Registers the single receiver of progress changes. Passing null stops notifications.
     */
    public void onClickEvent(ICallBack iCallBack) {
        this.iCallBack = iCallBack;
    }

    public interface ICallBack {
        /**
         * implement this method ,to send value of progress to where you want
         *
         * @param pos
         */
        void onClickButton(int pos);
    }


    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Copies the bar's progress into pos once the window gains focus, because the initial
        // progress set in initView bypassed the listener.
        if (hasWindowFocus) {
            pos = seekBar.getProgress();
        }

    }

}
