/*
 * Wraps a SeekBar with minus and plus buttons and a title that shows the current value, and
 * reports changes through an ICallBack. Range and start value come from the RxCustomBar attributes
 * in initValue, which must run before initView applies them to the SeekBar. Each button steps pos
 * and calls setProgress. SeekBar notifies onProgressChanged for both user and programmatic
 * changes, and that listener keeps pos, the title and the callback in step.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrafen.rxdrone.R;

public class RxSeekBar extends RelativeLayout
{
    private Context mContext;

    private int pos = 127;//当前值
    private int maxPos = 255;//最大值
    private String title = "";

    private TextView titleTx;
    private SeekBar seekBar;
    private Button subBtn, addBtn;

    private ICallBack iCallBack = null;

    public RxSeekBar(Context context) {
        super(context);
        this.mContext = context;
        initView(context);
    }

    public RxSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initValue(attrs);
        initView(context);

    }

    public RxSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        // Attribute indices follow the RxCustomBar styleable: 0 maximum, 1 start position, 2
        // title.
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxCustomBar);
        maxPos = typedArray.getInteger(0, 255);
        pos = typedArray.getInteger(1, 127);
        title = typedArray.getString(2);
        typedArray.recycle();
    }

    private void initView(Context context) {

        View.inflate(context, R.layout.widget_rx_seekbar, this);

        titleTx = (TextView)findViewById(R.id.title);
        subBtn = (Button)findViewById(R.id.sub_btn);
        addBtn = (Button)findViewById(R.id.add_btn);
        seekBar = (SeekBar)findViewById(R.id.seekBar);
        seekBar.setMax(maxPos);
        // Called before the change listener is attached, so the initial value produces no
        // callback.
        seekBar.setProgress(pos);
        titleTx.setText(title + "(" + pos + ")");


        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 1, so the minus button never reaches 0, although dragging the bar can.
                if(pos > 1) {
                    pos--;
                    // If the progress changes, setProgress calls onProgressChanged, which also
                    // updates the title and notifies the callback before this handler does both
                    // again.
                    seekBar.setProgress(pos);

                    titleTx.setText(title+"("+pos+")");
                    if(iCallBack!=null) {
                        iCallBack.onClickButton(pos);
                    }
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at maxPos-1 (254 by default); only dragging or setPosition reaches maxPos.
                if(pos < maxPos-1) {
                    pos++;
                    seekBar.setProgress(pos);

                    titleTx.setText(title+"("+pos+")");
                    if(iCallBack!=null) {
                        iCallBack.onClickButton(pos);
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and programmatic setProgress alike, so every path that
                // changes the bar ends up notifying the callback.
                pos = progress;
                titleTx.setText(title + "(" + pos + ")");
                if(iCallBack!=null) {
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
    }

    /**
     * Reads the SeekBar rather than pos; the two match because onProgressChanged copies every
     * change into pos.
     */
    public int getPosition() {
        return seekBar.getProgress();
    }
    public void setPosition(int pos) {
        // Clamps to 0..maxPos before applying. Example with maxPos 255: 300 becomes 255 and -5
        // becomes 0.
        if(pos < 0) {
            pos = 0;
        }
        if(pos > maxPos) {
            pos = maxPos;
        }
        seekBar.setProgress(pos);
        titleTx.setText(title + "(" + pos + ")");
    }

    public void onClickEvent(ICallBack value) {
        iCallBack = value;
    }

    public  interface ICallBack {
        void onClickButton(int pos);
    }
}
