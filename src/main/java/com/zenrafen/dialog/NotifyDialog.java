/*
 * A fragment-hosted message dialog with two modes, chosen by the newInstance used. A non-zero
 * confirmId gives a single confirm button; otherwise the positive and negative buttons are shown.
 * Title, content and the three string ids survive recreation through the saved bundle under
 * matching keys. The listeners are not saved, so after the system recreates the fragment the
 * buttons only close it. onCreateView reads the fields once to fill the layout and wire the
 * buttons.
 */
package com.zenrafen.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrafen.rxdrone.R;

/**
 * Message dialog with either one confirm button or a negative and a positive button. Each button
 * calls its listener, then closes the dialog.
 */
public class NotifyDialog extends DialogFragment {

    private String title;
    private String content;
    private int confirmId, negativeId, positiveId;
    private OnConfirmClickListener onConfirmClickListener;
    private OnNegativeClickListener onNegativeClickListener;
    private OnPositiveClickListener onPositiveClickListener;

    /**
     * confirmId must be a non-zero string resource id, because 0 would select the two-button mode
     * instead.
     */
    public static NotifyDialog newInstance(String title, String content, int confirmId,
                                           OnConfirmClickListener listener) {
        NotifyDialog dialog = new NotifyDialog();
        dialog.title = title;
        dialog.content = content;
        dialog.confirmId = confirmId;
        dialog.onConfirmClickListener = listener;
        return dialog;
    }

    /**
     * Leaves confirmId at 0, which selects the two-button mode in onCreateView.
     */
    public static NotifyDialog newInstance(String title, String content, int positiveId, int negativeId,
                                           OnNegativeClickListener negativeListener,
                                           OnPositiveClickListener positiveListener) {
        NotifyDialog dialog = new NotifyDialog();
        dialog.title = title;
        dialog.content = content;
        dialog.positiveId = positiveId;
        dialog.negativeId = negativeId;
        dialog.onNegativeClickListener = negativeListener;
        dialog.onPositiveClickListener = positiveListener;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it is called in onCreate
        // and not in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.Dialog);
        // A restored fragment is a new instance with empty fields, so the saved values are copied
        // back here; the listeners stay null.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            content = savedInstanceState.getString("content");
            confirmId = savedInstanceState.getInt("confirmId");
            negativeId = savedInstanceState.getInt("negativeId");
            positiveId = savedInstanceState.getInt("positiveId");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title", title);
        outState.putString("content", content);
        outState.putInt("confirmId", confirmId);
        outState.putInt("negativeId", negativeId);
        outState.putInt("positiveId", positiveId);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_notify, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_content)).setText(content);
        TextView sure = (TextView) view.findViewById(R.id.sure);
        TextView cancel = (TextView) view.findViewById(R.id.cancel);
        // This is the mode test; the cancel view is hidden so only the confirm button remains.
        if (confirmId != 0) {
            cancel.setVisibility(View.GONE);
            sure.setText(confirmId);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called first and the dialog then closes either way; a null
                    // listener, as after recreation, just closes it.
                    if (onConfirmClickListener != null) onConfirmClickListener.onClick();
                    dismiss();
                }
            });
        } else {
            sure.setText(positiveId);
            cancel.setText(negativeId);
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPositiveClickListener != null) onPositiveClickListener.onClick();
                    dismiss();
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onNegativeClickListener != null) onNegativeClickListener.onClick();
                    dismiss();
                }
            });
        }
        return view;
    }

    /**
     * getDialog is null before the dialog is created and after it is destroyed, and both cases
     * report false.
     */
    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }

    public interface OnConfirmClickListener {
        void onClick();
    }

    public interface OnNegativeClickListener {
        void onClick();
    }

    public interface OnPositiveClickListener {
        void onClick();
    }
}
