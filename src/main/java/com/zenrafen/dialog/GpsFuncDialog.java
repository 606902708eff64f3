/*
 * Presents a four-column grid of function-mode buttons in a dialog and reports the chosen mode to
 * a GpsDialogListener. The caller sets the feature flags and then calls show(int) with the current
 * mode code. The grid is filled once in onCreate from those flags, and setBtnSelected highlights
 * the item whose string ID matches the code. A tap maps the item's string ID back to a code from 0
 * to 14, stores it with the raw ID, and dismisses. The overridden dismiss passes both values to
 * the listener every time, with -1 meaning no item was picked.
 */
package com.zenrafen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.listener.GpsDialogListener;
import com.zenrafen.adapter.GridAdapter;
import com.zenrafen.adapter.OnItemClickListener;
import com.zenrafen.bean.GridItem;
import com.zenrafen.rxdrone.R;

public class GpsFuncDialog extends Dialog {
    private Activity m_context;
    private LayoutInflater inflater;
    /**
     * Mode code reported on dismiss; -1 means nothing was tapped since the last show(int) or
     * resetState(). Codes 0 to 14 follow the same mapping in the click switch and in
     * setBtnSelected, so both switches must change together.
     */
    private int state = -1;
    /**
     * String resource ID of the last tapped item, passed to the listener alongside state. It
     * starts as the constructor argument and show(int) does not clear it, so a dismissal without a
     * tap repeats the previous value.
     */
    private int out_value;
    private GpsDialogListener m_listener;

    /**
     * The flags below that initUI reads decide which grid items exist. initUI runs only once, when
     * the first show creates the dialog, so they must be set before that.
     */
    private boolean isRearExit = false;
    private boolean isPIPExit = false;
    private boolean isPtzExit = false;
    private boolean isPanoExit = false;//全景相机
    private boolean isNoHeadMode = false;//无头
    private boolean isPanoMode = false;//全景
    private boolean isPalmMode = false;
    private boolean isPalmFollowMode = false;//手掌跟随
    private boolean isBodyFollowMode = false;//体感跟随
    private boolean isBizhangMode = false;//避障
    private boolean isRollMode = false;//roll
    private boolean isVRMode = false;//VR
    /**
     * Defaults to true, so the rotation item leads the grid unless it is turned off before the
     * first show.
     */
    private boolean isRotationMode = true;//自旋
    private boolean isLightMode = false;


    RecyclerView mGridRecyclerView;
    GridAdapter mAdapter;

    public GpsFuncDialog(Activity context, GpsDialogListener listener, int out_value) {
        super(context, R.style.Dialog);
        setTitle("");
        m_listener = listener;
        m_context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.dialog_gpsfunc, null, false);
        this.out_value=out_value;
        setContentView(contentView);
        mGridRecyclerView = (RecyclerView) contentView.findViewById(R.id.mGridRecyclerView);
        // Four columns; items fill row by row in the order initUI adds them.
        GridLayoutManager manager = new GridLayoutManager(context, 4);
        mGridRecyclerView.setLayoutManager(manager);
        mAdapter = new GridAdapter();
        // onItemClickListener is a field initializer, so it is already built when the constructor
        // body reaches this line.
        mAdapter.setOnItemClickListener(onItemClickListener);
        mGridRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Maps a tapped item back to its mode code. The parameter named state is the adapter position
     * and shadows the field, which is why each assignment uses the GpsFuncDialog.this qualifier.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View v, int state) {
            // Taps for which AppUtils.isFastDoubleClick_1(300) returns true are dropped without
            // changing state or dismissing.
            if (AppUtils.isFastDoubleClick_1(300))
                return;
            // The raw title ID is stored even when the switch below has no case for it; in that
            // case state keeps its previous value.
            out_value=mAdapter.getItem(state).getTitleID();
            // Example: tapping the func_mode_line item sets state to 10, and setBtnSelected(10)
            // maps back to that same item.
            switch (mAdapter.getItem(state).getTitleID()) {
                case R.string.func_mode_zhongli:
                    GpsFuncDialog.this.state = 0;
                    break;
                case R.string.func_mode_roll:
                    GpsFuncDialog.this.state = 1;
                    break;
                case R.string.func_mode_gesture:
                    GpsFuncDialog.this.state = 2;
                    break;
                case R.string.func_mode_camera:
                    GpsFuncDialog.this.state = 3;
                    break;
                case R.string.func_mode_follow_body:
                    GpsFuncDialog.this.state = 4;
                    break;
                case R.string.func_mode_pip:
                    GpsFuncDialog.this.state = 5;
                    break;
                case R.string.func_mode_follow_palm:
                    GpsFuncDialog.this.state = 6;
                    break;
                case R.string.func_mode_pano:
                    GpsFuncDialog.this.state = 7;
                    break;
                case R.string.func_mode_vr:
                    GpsFuncDialog.this.state = 8;
                    break;
                case R.string.func_mode_headness:
                    GpsFuncDialog.this.state = 9;
                    break;
                case R.string.func_mode_line:
                    GpsFuncDialog.this.state = 10;
                    break;
                case R.string.func_mode_rev:
                    GpsFuncDialog.this.state = 11;
                    break;
                case R.string.func_mode_bizhang:
                    GpsFuncDialog.this.state = 12;
                    break;
                case R.string.func_mode_light:
                    GpsFuncDialog.this.state = 13;
                    break;
                case R.string.func_mode_rotation:
                    GpsFuncDialog.this.state = 14;
                    break;
                default:
                    break;
            }
            // Goes through the overridden dismiss, which delivers state and out_value to the
            // listener.
            dismiss();
        }

        @Override
        public void onItemLongClick(View v, int position) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUI();
    }

    /**
     * Adds items in a fixed order: rotation if enabled, then zhongli, then the optional items,
     * with line and rev always present and bizhang and light last when enabled. With the default
     * flags only rotation, zhongli, line and rev appear, which fill exactly one row of four.
     */
    private void initUI() {
        if (isRotationMode)
            mAdapter.addData(new GridItem(R.mipmap.btn_qiehuan_p_t, R.string.func_mode_rotation, false));
        mAdapter.addData(new GridItem(R.mipmap.bg_motion_t, R.string.func_mode_zhongli, false));
        if (isRollMode)
            mAdapter.addData(new GridItem(R.mipmap.bg_roll_nomall, R.string.func_mode_roll, false));
        if (isPalmMode)
            mAdapter.addData(new GridItem(R.mipmap.bg_palm1_t, R.string.func_mode_gesture, false));
        if (isRearExit)
            mAdapter.addData(new GridItem(R.mipmap.btn_qiehuan_t, R.string.func_mode_camera, false));
        if (isBodyFollowMode)
            mAdapter.addData(new GridItem(R.mipmap.bg_body_t, R.string.func_mode_follow_body, false));
        if (isPIPExit)
            mAdapter.addData(new GridItem(R.mipmap.bg_pip_t, R.string.func_mode_pip, false));
        if (isPalmFollowMode)
            mAdapter.addData(new GridItem(R.mipmap.bg_palm_t, R.string.func_mode_follow_palm, false));
        if (isPanoExit)
            mAdapter.addData(new GridItem(R.mipmap.bg_pano_t, R.string.func_mode_pano, false));
        if (isVRMode)
            mAdapter.addData(new GridItem(R.mipmap.btn_vr_t, R.string.func_mode_vr, false));
        if (isNoHeadMode)
            mAdapter.addData(new GridItem(R.mipmap.btn_headless_mode_t, R.string.func_mode_headness, false));
        mAdapter.addData(new GridItem(R.mipmap.bg_trail_t, R.string.func_mode_line, false));
        mAdapter.addData(new GridItem(R.mipmap.btn_inverted_image_t, R.string.func_mode_rev, false));
        if (isBizhangMode)
            mAdapter.addData(new GridItem(R.mipmap.bizhang01, R.string.func_mode_bizhang, false));
        if (isLightMode)
            mAdapter.addData(new GridItem(R.mipmap.btn_light, R.string.func_mode_light, false));
    }

    /**
     * Clears the previous result and highlight, then shows the dialog. setBtnSelected runs after
     * super.show because the first show triggers onCreate, which fills the list; called earlier,
     * it would find no items the first time.
     */
    public void show(int state) {
        this.state = -1;
        mAdapter.cancelAllSelect();
        super.show();
        setBtnSelected(state);
    }

    @Override
    public void dismiss() {
        // Runs on every dismissal path, not only item taps, so the listener gets -1 for state when
        // nothing was tapped since show(int). The listener is notified before the window closes.
        m_listener.on_gps_dialog_listener(state,out_value);
        super.dismiss();
    }

    /**
     * Sets the reported code back to -1 without touching out_value or the highlight.
     */
    public void resetState() {
        state = -1;
    }

    /**
     * Translates a mode code to its string ID and marks only the matching item as selected. An
     * unknown code leaves title at -1, which no resource ID takes, so every item ends up
     * deselected. A code whose item initUI did not add also selects nothing.
     */
    public void setBtnSelected(int state) {
        int title = -1;
        switch (state) {
            case 0:
                title = (R.string.func_mode_zhongli);
                break;
            case 1:
                title = (R.string.func_mode_roll);
                break;
            case 2:
                title = (R.string.func_mode_gesture);
                break;
            case 3:
                title = (R.string.func_mode_camera);
                break;
            case 4:
                title = (R.string.func_mode_follow_body);
                break;
            case 5:
                title = (R.string.func_mode_pip);
                break;
            case 6:
                title = (R.string.func_mode_follow_palm);
                break;
            case 7:
                title = (R.string.func_mode_pano);
                break;
            case 8:
                title = (R.string.func_mode_vr);
                break;
            case 9:
                title = (R.string.func_mode_headness);
                break;
            case 10:
                title = (R.string.func_mode_line);
                break;
            case 11:
                title = (R.string.func_mode_rev);
                break;
            case 12:
                title = (R.string.func_mode_bizhang);
                break;
            case 13:
                title = (R.string.func_mode_light);
                break;
            case 14:
                title = (R.string.func_mode_rotation);
                break;
        }

        for (int i = 0; i < mAdapter.getList().size(); i++) {
            if (mAdapter.getList().get(i).getTitleID() == title)
                mAdapter.getList().get(i).setSelected(true);
            else
                mAdapter.getList().get(i).setSelected(false);
        }
        // Full refresh so every cell redraws its selected flag.
        mAdapter.notifyDataSetChanged();
    }

    public boolean isRearExit() {
        return isRearExit;
    }

    /**
     * When true before the first show, the grid gains the func_mode_camera item.
     */
    public void setRearExit(boolean rearExit) {
        isRearExit = rearExit;
    }

    public boolean isPIPExit() {
        return isPIPExit;
    }

    public void setPIPExit(boolean PIPExit) {
        isPIPExit = PIPExit;
    }

    public boolean isPtzExit() {
        return isPtzExit;
    }

    public void setPtzExit(boolean ptzExit) {
        isPtzExit = ptzExit;
    }

    public boolean isPanoExit() {
        return isPanoExit;
    }

    public void setPanoExit(boolean panoExit) {
        isPanoExit = panoExit;
    }


    public boolean isNoHeadMode() {
        return isNoHeadMode;
    }

    public void setNoHeadMode(boolean noHeadMode) {
        isNoHeadMode = noHeadMode;
    }

    public boolean isPanoMode() {
        return isPanoMode;
    }

    public void setPanoMode(boolean panoMode) {
        isPanoMode = panoMode;
    }

    public void setPalmMode(boolean palmMode) {
        isPalmMode = palmMode;
    }

    public void setPalmFollowMode(boolean palmFollowMode) {
        isPalmFollowMode = palmFollowMode;
    }

    public void setBodyFollowMode(boolean bodyFollowMode) {
        isBodyFollowMode = bodyFollowMode;
    }

    public void setBizhangMode(boolean bizhangMode) {
        isBizhangMode = bizhangMode;
    }

    public void setRollMode(boolean rollMode) {
        isRollMode = rollMode;
    }

    public void setVRMode(boolean VRMode) {
        isVRMode = VRMode;
    }

    public void setLightMode(boolean lightMode) {
        isLightMode = lightMode;
    }

    public boolean isRotationMode() {
        return isRotationMode;
    }

    public void setRotationMode(boolean rotationMode) {
        isRotationMode = rotationMode;
    }
}
