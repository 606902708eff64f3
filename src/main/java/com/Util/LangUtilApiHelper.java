/*
 * Static pass-throughs that register a broadcast receiver with an explicit flags argument on an
 * activity or the application object, plus a helper that builds a LocaleList from an array. Each
 * registerReceiver overload returns whatever the target's own registerReceiver returns. The
 * private constructor keeps the class from being instantiated.
 */
package com.Util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;

import androidx.fragment.app.FragmentActivity;

import com.zenrafen.rxdrone.HDManualCtrlActivity;
import com.zenrafen.rxdrone.MainApplication;

import java.util.Locale;

public final class LangUtilApiHelper {

    /**
     * rx is forwarded unchanged as the registration flags of the four-argument registerReceiver.
     */
    public static Intent registerReceiver(FragmentActivity target, BroadcastReceiver receiver, @SuppressLint("UnspecifiedRegisterReceiverFlag") IntentFilter filter, int rx) {
        return target.registerReceiver(receiver, filter, rx);
    }

    public static Intent registerReceiver(HDManualCtrlActivity target, BroadcastReceiver receiver, @SuppressLint("UnspecifiedRegisterReceiverFlag") IntentFilter filter, int rx) {
        return target.registerReceiver(receiver, filter, rx);
    }

    public static Intent registerReceiver(MainApplication target, BroadcastReceiver receiver, @SuppressLint("UnspecifiedRegisterReceiverFlag") IntentFilter filter, int rx) {
        return target.registerReceiver(receiver, filter, rx);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    private LangUtilApiHelper() {
    }
}
