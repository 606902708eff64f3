/*
 * Shows a numeric entry dialog. Its texts, range and listener are set through the setters and read
 * once in onCreate, which runs on the first show, so they must be set before show. The yes button
 * trims the entry, clamps any number into the range, closes the dialog and passes on the result as
 * a string. The no button closes the dialog and calls onNoClick.
 */
package com.zenrafen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrafen.rxdrone.R;

/**
 * Asks for a number (the panorama speed). The entry is kept inside setRange's limits before it
 * goes to onYesClick; an empty entry is passed on as "".
 */
public class EditDialog extends Dialog {

    private String title, message, defaultNum;
    private String noText, yesText;
    /**
     * Without setRange, the entry is clamped to 0..Integer.MAX_VALUE.
     */
    private int min = 0, max = Integer.MAX_VALUE;
    private OnclickListener listener;

    public EditDialog(Activity context) {
        super(context, R.style.Dialog);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.dialog_edit, null, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText numberET = (EditText) findViewById(R.id.numberET);
        // Limits the keyboard to plain digits, which is what lets the parse below treat any
        // failure as overflow.
        numberET.setInputType(InputType.TYPE_CLASS_NUMBER);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.message)).setText(message);
        numberET.setText(defaultNum);
        Button no = (Button) findViewById(R.id.no);
        Button yes = (Button) findViewById(R.id.yes);
        if (noText != null) no.setText(noText);
        if (yesText != null) yes.setText(yesText);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) listener.onNoClick();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = numberET.getText().toString().trim();
                if (!s.isEmpty()) {
                    long n;
                    try {
                        n = Long.parseLong(s);
                    } catch (NumberFormatException e) {
                        n = Long.MAX_VALUE; // digits only, so too large for a long
                    }
                    // Math.min of an int and a long runs in long, and the clamp keeps the result
                    // inside int limits. With setRange(1, 100), "250" gives "100", "0" gives "1",
                    // "007" gives "7", and a 25-digit entry parses to Long.MAX_VALUE and gives
                    // "100".
                    s = String.valueOf(Math.max(min, Math.min(max, n)));
                }
                dismiss();
                if (listener != null) listener.onYesClick(s);
            }
        });
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDefaultNum(String defaultNum) {
        this.defaultNum = defaultNum;
    }

    public void setRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * A null button text leaves the layout's own label in place.
     */
    public void setOnclickListener(String noText, String yesText, OnclickListener listener) {
        this.noText = noText;
        this.yesText = yesText;
        this.listener = listener;
    }

    public interface OnclickListener {
        void onNoClick();

        void onYesClick(String s);
    }
}
