/*
 * Splash screen that routes the user to MainActivity. On first install it shows the user agreement
 * dialog instead, and the user's answer is stored in shared preferences before moving on.
 * Otherwise it waits 1000 ms and launches MainActivity. One Handler is shared by onResume, onStop
 * and onDestroy, so a delayed launch is posted on every resume and cleared whenever the activity
 * stops or is destroyed.
 */
package com.zenrafen.rxdrone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.Util.PreferencesHelper;
import com.zenrafen.dialog.PdfDialog;
import com.zenrafen.dialog.UserAgreementDialog;

import java.util.Locale;

public class FlashActivity extends Activity {
    private static final String TAG = "FlashActivity";
    private UserAgreementDialog userAgreementDialog;
    boolean isOncreate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the layout is inflated
        // with it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);


        // Created in onCreate, which runs on the main thread, so the delayed launch runs there
        // too; it is non-null by the time onResume uses it.
        mHandler = new Handler();
    }


    @Override
    protected void onStart() {

        super.onStart();
    }


    @Override
    protected void onResume() {

        super.onResume();

        // On first install the user must answer the agreement dialog before moving on
        if (PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).
                getBoolean("first_install", true)) {
            showUserDialog();

        } else {
            // Launches MainActivity after a 1000 ms splash. This runs on every resume, so any
            // earlier pending launch is dropped first.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(FlashActivity.this, com.zenrafen.rxdrone.MainActivity.class);
                    startActivity(intent);
                    FlashActivity.this.finish();
                }
            }, 1000);
        }
    }


    @Override
    protected void onStop() {
        // The pending launch is posted again by onResume when the user returns.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        if (mHandler != null) mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Passing a null token to removeCallbacksAndMessages clears every pending runnable on this
     * handler.
     */
    Handler mHandler;

    private void showUserDialog() {
        // Built once and reused, so repeated resumes while first_install is still true show the
        // same instance.
        if (userAgreementDialog == null) {
            userAgreementDialog = new UserAgreementDialog(this, new UserAgreementDialog.OnUserAgreementListener() {
                @Override
                public void onNegativeClick() {
                    userAgreementDialog.dismiss();
                    // Declining still clears first_install, so the dialog is not shown again; only
                    // has_agreed_with_agreement records the refusal, and the app still continues
                    // to MainActivity.
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", false);
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "first_install", false);

                    Intent intent = new Intent(FlashActivity.this, com.zenrafen.rxdrone.MainActivity.class);
                    startActivity(intent);
                    FlashActivity.this.finish();
                }

                @Override
                public void onPositiveClick() {
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "has_agreed_with_agreement", true);
                    PreferencesHelper.putBooleanValue(MainApplication.getApplication(), "first_install", false);

                    userAgreementDialog.dismiss();

                    Intent intent = new Intent(FlashActivity.this, com.zenrafen.rxdrone.MainActivity.class);
                    startActivity(intent);
                    FlashActivity.this.finish();
                }

                @Override
                public void onTextClick(int click) {
                    Locale defaultLocale;
                    // Configuration.getLocales exists from API 24 (N); older versions read the
                    // single locale field.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        defaultLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
                    } else {
                        defaultLocale = Resources.getSystem().getConfiguration().locale;
                    }
                    String currentCode = defaultLocale.getLanguage() + "-" + defaultLocale.getCountry();
                    // Matches either part of the code, so zh_TW gives "zh-TW" and en_CN gives
                    // "en-CN", both taking the Chinese pages, while en_US gives "en-US" and takes
                    // the English ones.
                    boolean isChineseLanguage = currentCode.contains("zh") || currentCode.contains("CN");
                    // 1 opens the agreement page and 2 the policy page; any other value does
                    // nothing.
                    if (click == 1) {
                        String url = (isChineseLanguage) ? "user_agreement.html" : "user_agreement_en.html";
                        new PdfDialog(FlashActivity.this, url).show();
                    } else if (click == 2) {
                        String url = (isChineseLanguage) ? "user_policy_hf.html" : "user_policy_en.html";

                        new PdfDialog(FlashActivity.this, url).show();
                    }
                }
            });
        }
        userAgreementDialog.show();
    }
}
