/*
 * Callback that hands a listener the item the user selected, typed by T.
 */
package com.zenrafen.interfaces;

public interface OnSelectedListener<T> {

    void onSelected(T o);
}
