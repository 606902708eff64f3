/*
 * Shows a centered short toast while the player seeks, with a forward or backward mark and the
 * target time. The toast and its inflated view are built on the first show and reused, so later
 * calls only switch the marks, replace the text and show again.
 */
package com.fh.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrafen.rxdrone.R;

public class VideoProgressToast {
    /** States passed by the player's seek gestures. */
    private static final int FAST_FORWARD = 4138;
    /**
     * Any other state hides both marks and shows only the time.
     */
    private static final int FAST_BACKWARD = 4139;

    private Toast toast;
    private Context context;
    private View ivForward;
    private View ivBackward;
    private TextView tvTime;

    public VideoProgressToast(Context context) {
        this.context = context;
    }

    /**
     * Shows the forward or backward mark for state, with the target time.
     */
    public void show(int state, String time) {
        // Built lazily so the layout is inflated and looked up once; the view fields are non-null
        // only after this block has run.
        if (toast == null) {
            toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.view_video_progress, null);
            ivForward = view.findViewById(R.id.view_video_fast_forward);
            ivBackward = view.findViewById(R.id.view_video_fast_backward);
            tvTime = view.findViewById(R.id.view_video_tv);
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        // Exactly one mark is visible for the two seek states, since each uses GONE rather than
        // INVISIBLE for the other.
        ivForward.setVisibility(state == FAST_FORWARD ? View.VISIBLE : View.GONE);
        ivBackward.setVisibility(state == FAST_BACKWARD ? View.VISIBLE : View.GONE);
        tvTime.setText(time);
        toast.show();
    }
}
