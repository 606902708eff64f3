/*
 * Shows a waiting text in a fragment dialog. Text set before the view exists is applied in
 * onCreateView; later changes go straight to the TextView kept from there. Cancelling by back or
 * an outside touch calls the listener, while a dismiss from code does not.
 */
package com.zenrafen.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

/**
 * Progress dialog with a text line. It holds no activity, so showToastShort shows its text as a
 * short toast through the application.
 */
public class WaitingDialog extends DialogFragment {

    private String notifyContent;
    /**
     * Null until onCreateView, which is why updateNotifyContent checks it.
     */
    private TextView tvContent;
    private OnWaitingDialog onWaitingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_waiting, container, false);
        tvContent = (TextView) view.findViewById(R.id.dialog_waiting_tv);
        tvContent.setText(notifyContent);
        return view;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onWaitingDialog != null) onWaitingDialog.onCancelDialog();
    }

    public void setNotifyContent(String content) {
        notifyContent = content;
    }

    /**
     * Also stores the text, so a view created later shows the latest content.
     */
    public void updateNotifyContent(String content) {
        notifyContent = content;
        if (tvContent != null) tvContent.setText(content);
    }

    public void setOnWaitingDialog(OnWaitingDialog listener) {
        onWaitingDialog = listener;
    }

    /**
     * False before the dialog is created and after it is gone.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    /**
     * Uses the application context, so it needs no attached activity.
     */
    public void showToastShort(String msg) {
        Toast.makeText(MainApplication.getApplication(), msg, Toast.LENGTH_SHORT).show();
    }

    public interface OnWaitingDialog {
        void onCancelDialog();
    }
}
