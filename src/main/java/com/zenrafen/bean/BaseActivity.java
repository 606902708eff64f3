package com.zenrafen.bean;

/**
 * The activity type of MainApplication's activity stack: the app's BaseActivity.
 */
public abstract class BaseActivity extends com.zenrafen.rxdrone.BaseActivity {
}
