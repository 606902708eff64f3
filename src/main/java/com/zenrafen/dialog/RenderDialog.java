/*
 * Shows a bottom-anchored dialog with two radio groups, one choosing a split count (1, 2, 3, 4, 6
 * or 9) and one choosing a filter index (0 to 7). The constructor inflates the layout, sizes and
 * positions the window, then preselects buttons from the values passed in. Each later change in
 * either group is turned into a number and sent to the FilterCallback passed at construction. The
 * filter setup also reports the starting index to the callback at once; the split setup does not.
 */
package com.zenrafen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fh.hdutil.AppUtils;
import com.zenrafen.rxdrone.R;

public class RenderDialog extends Dialog {
    private Activity m_context;

    private LayoutInflater inflater;

    private RadioGroup splitRadioGroup, renderRadioGroup;

    private FilterCallback filterCallback;

    /**
     * Selected filter index; only 0 to 7 map to a button, any other value leaves the filter group
     * with nothing checked.
     */
    private int filterNumber = 0;

    /**
     * Selected split count; only 1, 2, 3, 4, 6 and 9 map to a button.
     */
    private int splitNumber ;

    /**
     * Content and window are set up here rather than in onCreate, so findViewById in the init
     * methods already finds the views. The two numbers and the callback must be stored before
     * initSplitView and initRenderView run, because both read them and initRenderView calls the
     * callback.
     */
    public RenderDialog(Activity context, int fileterNum, int splitnum,FilterCallback callback) {
        super(context, R.style.Dialog);
        setTitle("");
        this.m_context = context;
        inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(R.layout.render_dialog, null, false));
        filterCallback = callback;

        filterNumber = fileterNum;
        splitNumber = splitnum;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // 获取dialog窗口
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With bottom gravity the window sits on the bottom edge and lp.y moves it up from there.
        lp.gravity = Gravity.BOTTOM;     // 从底部弹出
        // The width comes from AppUtils.dp2px with 450; the height keeps its default from the
        // window attributes.
        lp.width = AppUtils.dp2px(getContext(), 450);
        // The upward offset is 10% of the screen height, e.g. a 1920 px tall display gives 192 px.
        lp.y = (int) (screenHeight * 0.1);
        getWindow().setAttributes(lp);

        initSplitView();
        initRenderView();
    }

    // 滤镜回调
    public interface FilterCallback {
        /**
         * Receives the filter index 0 to 7, both at setup and on each later selection.
         */
        void onFilteSuccess(int select);

        /**
         * Receives the split count 1, 2, 3, 4, 6 or 9 when the user picks a different split
         * button.
         */
        void onSplitSuccess(int select);
    }

    /**
     * Nothing extra happens here; all views were built in the constructor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //初始化界面控件等
    private void initSplitView() {
        splitRadioGroup = (RadioGroup) findViewById(R.id.split);

        RadioButton splitOne = (RadioButton) findViewById(R.id.split_one);
        RadioButton splitTwo = (RadioButton) findViewById(R.id.split_two);
        RadioButton splitThree = (RadioButton) findViewById(R.id.split_three);
        RadioButton splitFour = (RadioButton) findViewById(R.id.split_four);
        RadioButton splitSix = (RadioButton) findViewById(R.id.split_six);
        RadioButton splitNine = (RadioButton) findViewById(R.id.split_nine);

        // All buttons are cleared first, so at most one of them ends up checked from splitNumber.
        splitOne.setChecked(false);
        splitTwo.setChecked(false);
        splitThree.setChecked(false);
        splitFour.setChecked(false);
        splitSix.setChecked(false);
        splitNine.setChecked(false);

        // For example, splitNumber 6 checks splitSix; a value such as 5 matches no case and leaves
        // every split button unchecked.
        switch (splitNumber) {
            case 1:
                splitOne.setChecked(true);
                break;
            case 2:
                splitTwo.setChecked(true);
                break;
            case 3:
                splitThree.setChecked(true);
                break;
            case 4:
                splitFour.setChecked(true);
                break;
            case 6:
                splitSix.setChecked(true);
                break;
            case 9:
                splitNine.setChecked(true);
                break;
        }

        // The listener is attached only after the initial check, so the preselection is not
        // reported. It reads the group's checked id instead of checkedId; an id of -1 (nothing
        // checked) matches no case and sends nothing.
        splitRadioGroup
                .setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    int rgid = group.getCheckedRadioButtonId();
                    switch (rgid) {
                        case R.id.split_one:
                            filterCallback.onSplitSuccess(1);
                            break;
                        case R.id.split_two:
                            filterCallback.onSplitSuccess(2);
                            break;
                        case R.id.split_three:
                            filterCallback.onSplitSuccess(3);
                            break;
                        case R.id.split_four:
                            filterCallback.onSplitSuccess(4);
                            break;
                        case R.id.split_six:
                            filterCallback.onSplitSuccess(6);
                            break;
                        case R.id.split_nine:
                            filterCallback.onSplitSuccess(9);
                            break;
                    }

                });
    }

    int i = 0;

    //初始化界面控件等
    private void initRenderView() {
        renderRadioGroup = (RadioGroup) findViewById(R.id.render);
        RadioButton renderOne = (RadioButton) findViewById(R.id.render_one);
        RadioButton renderTwo = (RadioButton) findViewById(R.id.render_two);
        RadioButton renderThree = (RadioButton) findViewById(R.id.render_three);
        RadioButton renderFour = (RadioButton) findViewById(R.id.render_four);
        RadioButton renderFive = (RadioButton) findViewById(R.id.render_five);
        RadioButton renderSix = (RadioButton) findViewById(R.id.render_six);
        RadioButton renderSeven = (RadioButton) findViewById(R.id.render_seven);
        RadioButton renderEight = (RadioButton) findViewById(R.id.render_eight);

        renderOne.setChecked(false);
        renderTwo.setChecked(false);
        renderThree.setChecked(false);
        renderFour.setChecked(false);
        renderFive.setChecked(false);
        renderSix.setChecked(false);
        renderSeven.setChecked(false);
        renderEight.setChecked(false);

        // Unlike the split group, every matching case also calls onFilteSuccess right away, during
        // construction and before the dialog is shown. For example, filterNumber 3 checks
        // renderFour and reports 3; a value outside 0 to 7 checks nothing and reports nothing.
        switch (filterNumber) {
            case 0:
                renderOne.setChecked(true);
                filterCallback.onFilteSuccess(0);
                break;
            case 1:
                renderTwo.setChecked(true);
                filterCallback.onFilteSuccess(1);
                break;
            case 2:
                renderThree.setChecked(true);
                filterCallback.onFilteSuccess(2);
                break;
            case 3:
                renderFour.setChecked(true);
                filterCallback.onFilteSuccess(3);
                break;
            case 4:
                renderFive.setChecked(true);
                filterCallback.onFilteSuccess(4);
                break;
            case 5:
                renderSix.setChecked(true);
                filterCallback.onFilteSuccess(5);
                break;
            case 6:
                renderSeven.setChecked(true);
                filterCallback.onFilteSuccess(6);
                break;
            case 7:
                renderEight.setChecked(true);
                filterCallback.onFilteSuccess(7);
                break;
        }

        // Each button reports one less than its ordinal name, e.g. render_four sends 3, matching
        // the indices used at setup.
        renderRadioGroup
                .setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    int rgid = group.getCheckedRadioButtonId();
                    switch (rgid) {
                        case R.id.render_one:
                            filterCallback.onFilteSuccess(0);
                            break;
                        case R.id.render_two:
                            filterCallback.onFilteSuccess(1);
                            break;
                        case R.id.render_three:
                            filterCallback.onFilteSuccess(2);
                            break;
                        case R.id.render_four:
                            filterCallback.onFilteSuccess(3);
                            break;
                        case R.id.render_five:
                            filterCallback.onFilteSuccess(4);
                            break;
                        case R.id.render_six:
                            filterCallback.onFilteSuccess(5);
                            break;
                        case R.id.render_seven:
                            filterCallback.onFilteSuccess(6);
                            break;
                        case R.id.render_eight:
                            filterCallback.onFilteSuccess(7);
                            break;
                    }

                });
    }
}
