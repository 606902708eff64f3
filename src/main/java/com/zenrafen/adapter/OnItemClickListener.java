/*
 * Receives click and long-click events with the view and its adapter position.
 */
package com.zenrafen.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
