/*
 * Shows an integer in an EditText with minus and plus buttons and a title, and reports each change
 * through an ICallBack. Initial value, maximum and title come from the RxNumber attributes in
 * initValue, which must run before initView because initView writes currValue into the field. The
 * buttons step currValue within bounds and rewrite the text. The TextWatcher parses every text
 * change back into currValue and notifies the callback, so typing, setCurrValue and button clicks
 * all go through the same parse. Typed or programmatic values are not range-checked.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrafen.rxdrone.R;

public class RxNumber extends LinearLayout
{
    private Context mContext;

    private int currValue = 12;//当前值
    private int maxValue = 255;//最大值
    private String title = "";

    private TextView titleTx;
    private EditText numberET;
    private Button subBtn, addBtn;

    private ICallBack iCallBack = null;

    public RxNumber(Context context) {
        super(context);
        this.mContext = context;
        initView(context);
    }

    public RxNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        initValue(attrs);
        initView(context);

    }

    public RxNumber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initValue(attrs);
        initView(mContext);
    }

    private void initValue(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.RxNumber);
        // Attribute indices follow the RxNumber styleable: 0 current value, 1 maximum, 2 title.
        maxValue = typedArray.getInteger(1, 255);
        currValue = typedArray.getInteger(0, 12);
        title = typedArray.getString(2);
        typedArray.recycle();
    }

    private void initView(Context context) {

        View.inflate(context, R.layout.widget_rx_number, this);

        titleTx = (TextView)findViewById(R.id.title);
        subBtn = (Button)findViewById(R.id.subBtn);
        addBtn = (Button)findViewById(R.id.addBtn);
        numberET = (EditText) findViewById(R.id.numberET);
        numberET.setText(String.valueOf(currValue));

        subBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 1, so the minus button never goes to 0 or below.
                if(currValue > 1) {
                    currValue--;
                    // setText fires afterTextChanged, which parses this value and calls the
                    // callback, so with a callback set each click reports the new value twice.
                    numberET.setText(String.valueOf(currValue));

                    titleTx.setText(title+"("+currValue+")");

                    if(iCallBack != null) {
                        iCallBack.onClickButton(currValue);
                    }
                }
            }
        });
        addBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strictly below maxValue-1 before incrementing, so the plus button reaches at
                // most maxValue-1: 254 with the default 255.
                if(currValue < maxValue-1) {
                    currValue++;
                    numberET.setText(String.valueOf(currValue));

                    titleTx.setText(title+"("+currValue+")");

                    if(iCallBack != null) {
                        iCallBack.onClickButton(currValue);
                    }

                }
            }
        });

        numberET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                String valSt = s.toString();
                try {
                    // Accepts any integer the user types, including values outside 1..maxValue-1,
                    // and reports it.
                    currValue = Integer.parseInt(valSt);
                    if(iCallBack != null) {
                        iCallBack.onClickButton(currValue);
                    }
                }
                catch (NumberFormatException e) {
                    // Empty or non-numeric text, such as a cleared field, keeps the previous
                    // currValue and only shows a toast.
                    Toast.makeText(mContext.getApplicationContext(), title + "的值格式不正确！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public int getCurrValue() {
        return currValue;
    }
    public void setCurrValue(int pos) {
        // Goes through the text field, so currValue and the callback are updated by the
        // TextWatcher rather than directly.
        numberET.setText(String.valueOf(pos));
    }

    public void onClickEvent(ICallBack value) {
        iCallBack = value;
    }

    public  interface ICallBack {
        void onClickButton(int number);
    }
}
