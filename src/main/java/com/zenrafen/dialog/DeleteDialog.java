package com.zenrafen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenrafen.rxdrone.R;

/**
 * Asks before the selected album files are deleted. The answer goes to DeleteDialogListener
 * together with the selection state the dialog was opened with.
 */
public class DeleteDialog extends Dialog {

    private final boolean selectedPicsNull;
    private final boolean selectedVideosNull;
    private final int type;
    private final DeleteDialogListener m_listener;

    /**
     * @param cancelable whether a touch outside or back closes the dialog (reported as no)
     */
    public DeleteDialog(Activity context, boolean selectedPicsNull, boolean selectedVideosNull,
                        DeleteDialogListener listener, int type, boolean cancelable) {
        super(context, R.style.Dialog);
        this.selectedPicsNull = selectedPicsNull;
        this.selectedVideosNull = selectedVideosNull;
        this.type = type;
        m_listener = listener;
        setCancelable(cancelable);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.delete_dialog, null, false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only videos selected: ask about videos; otherwise about photos.
        ((TextView) findViewById(R.id.message)).setText(selectedPicsNull && !selectedVideosNull
                ? R.string.deletevideo : R.string.deletephoto);
        findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                m_listener.on_delete_dialog_listener(selectedPicsNull, selectedVideosNull, true, type);
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                m_listener.on_delete_dialog_listener(selectedPicsNull, selectedVideosNull, false, type);
            }
        });
        // Back or a touch outside, when cancelable, is reported as no.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                m_listener.on_delete_dialog_listener(selectedPicsNull, selectedVideosNull, false, type);
            }
        });
    }

    public interface DeleteDialogListener {
        void on_delete_dialog_listener(boolean selectedPicsNull, boolean selectedVideosNull, boolean isDelete, int type);
    }
}
