package com.daldanex.view;

/**
 * Told when a tab of a SegmentTabLayout is chosen, or chosen again.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
