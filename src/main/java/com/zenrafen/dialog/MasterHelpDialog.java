/*
 * Shows a two-button confirmation dialog that reports a boolean to a DeleteDialogListener whenever
 * it closes. The sure and cancel labels set the flag to true or false and dismiss. The overridden
 * dismiss closes the window first and then hands the flag to the listener.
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

public class MasterHelpDialog extends Dialog {

    private LayoutInflater inflater;
    private Activity m_context;
    /**
     * Keeps its last value across shows. A dismissal not caused by a button, such as a back press
     * routed through dismiss, reports whatever the last button set, or false before any button was
     * pressed.
     */
    private boolean state = false;
    private DeleteDialogListener m_listener;

    public MasterHelpDialog(Activity context,
                            DeleteDialogListener listener) {
        super(context, R.style.Dialog);
        setTitle("");
        m_listener = listener;
        m_context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.dialog_master, null, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.text_sure))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        state = true;
                        dismiss();
                    }
                });
        ((TextView) findViewById(R.id.text_cancel))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        state = false;
                        dismiss();
                    }
                });
    }


    @Override
    public void dismiss() {
        super.dismiss();
        m_listener.on_delete_dialog_listener(state);
    }

    /**
     * Callback that receives true after the sure label and false after cancel.
     */
    public interface DeleteDialogListener {
        public void on_delete_dialog_listener(boolean state);
    }
}
