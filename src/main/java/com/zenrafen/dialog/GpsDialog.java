/*
 * Shows a fixed-layout warning whose four texts default to the GPS-warning resources; the setd
 * setters replace them before a show. The buttons only record the choice in state and call
 * dismiss. The overridden dismiss closes the window and reports state, and show resets state so an
 * earlier OK is not reported again.
 */
package com.zenrafen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrafen.rxdrone.R;

/**
 * Warning dialog with a title, a message and OK / cancel. Like MasterHelpDialog it reports the
 * choice on every dismissal: true for OK, false for cancel or back.
 */
public class GpsDialog extends Dialog {

    private int titleId = R.string.dialog_warning;
    private int messageId = R.string.dialog_gpswarning;
    private int positiveId = R.string.dialog_ok;
    private int negativeId = R.string.dialog_cancel;
    /**
     * The choice that dismiss reports: false unless OK was pressed since the last show.
     */
    private boolean state = false;
    private final DialogListener m_listener;

    public GpsDialog(Activity context, DialogListener listener) {
        super(context, R.style.Dialog);
        m_listener = listener;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.gps_dialog, null, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = true;
                dismiss();
            }
        });
        findViewById(R.id.dialog_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = false;
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The texts are applied on every show, so setters called between shows take effect.
        ((TextView) findViewById(R.id.dialog_tips)).setText(titleId);
        ((TextView) findViewById(R.id.warring_text)).setText(messageId);
        ((TextView) findViewById(R.id.dialog_ok)).setText(positiveId);
        ((TextView) findViewById(R.id.dialog_cancle)).setText(negativeId);
        // The reset comes after the texts are set, so back or an outside touch reports false; both
        // cancel the dialog, and cancel ends in dismiss.
        state = false;
    }

    @Override
    public void dismiss() {
        // The listener fires on each dismiss call, including one made from code or on a dialog
        // that is not showing, so callers get one report per call.
        super.dismiss();
        m_listener.on_dialog_listener(state);
    }

    public void setdTitle(int resId) {
        titleId = resId;
    }

    public void setdMessage(int resId) {
        messageId = resId;
    }

    public void setdPositiveButton(int resId) {
        positiveId = resId;
    }

    public void setdNegativeButton(int resId) {
        negativeId = resId;
    }

    public interface DialogListener {
        void on_dialog_listener(boolean isSubmit);
    }
}
