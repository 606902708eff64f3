/*
 * Keeps RadioGroup's one-checked-button behaviour for RadioButtons nested at any depth inside
 * layouts. Each view added goes through bind, which gives every RadioButton found the shared
 * mChildListener. When one of them becomes checked, that listener unchecks all the other
 * RadioButtons in the whole tree and then reports the checked button's id to the listener stored
 * by setOnCheckedChangeListener.
 */
package com.zenrafen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose RadioButtons may sit inside nested layouts: checking one unchecks the
 * others and reports the checked id through the RadioGroup listener.
 */
public class MultiRadioGroup extends RadioGroup {
    private OnCheckedChangeListener mListener;
    private boolean mProtect;

    /**
     * Unchecks are ignored here, so only a button becoming checked triggers the tree walk and the
     * report.
     */
    private final CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mProtect || !isChecked) {
                return;
            }
            // mProtect stays true while uncheckOthers runs, so this listener ignores any change
            // that the setChecked calls made there set off.
            mProtect = true;
            uncheckOthers(MultiRadioGroup.this, buttonView);
            mProtect = false;
            if (mListener != null) {
                mListener.onCheckedChanged(MultiRadioGroup.this, buttonView.getId());
            }
        }
    };

    public MultiRadioGroup(Context context) {
        super(context);
    }

    public MultiRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        // Kept here instead of being passed to RadioGroup, so it is reached only through
        // mChildListener, with the id of the checked button.
        mListener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        bind(child);
    }

    /**
     * Only children a layout already holds when it is added are walked; a button put into a nested
     * layout later gets no listener.
     */
    private void bind(View v) {
        if (v instanceof RadioButton) {
            ((RadioButton) v).setOnCheckedChangeListener(mChildListener);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) bind(g.getChildAt(i));
        }
    }

    /**
     * Matches by identity, so buttons without an id are unchecked too.
     */
    private void uncheckOthers(ViewGroup g, View checked) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof RadioButton && v != checked) {
                ((RadioButton) v).setChecked(false);
            } else if (v instanceof ViewGroup) {
                uncheckOthers((ViewGroup) v, checked);
            }
        }
    }
}
