/*
 * Displays a help layout in a dialog that closes when its ok button is pressed.
 */
package com.zenrafen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenrafen.rxdrone.R;

public class RxHelpDialog extends Dialog {

    private Context m_context;

    private LayoutInflater inflater;

    public RxHelpDialog(Context context) {
        super(context, R.style.Dialog);
        this.m_context = context;
        inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is set in the constructor, so the ok button already exists by the time
        // onCreate looks it up.
        setContentView(inflater.inflate(R.layout.dialog_help, null, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Button ok = (Button) findViewById(R.id.ok);
        // The click only dismisses; nothing is reported back to the caller.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
