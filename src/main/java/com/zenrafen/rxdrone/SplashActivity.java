package com.zenrafen.rxdrone;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;

import com.Util.PreferencesHelper;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The starting theme must be set before super.onCreate so it applies when the window is
        // created.
        setTheme(R.style.Theme_App_Starting);
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 使用 SplashScreen API
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            // The splash view is removed when its exit animation begins. The next screen starts
            // here, as the system runs no exit listener when it shows no splash screen.
            splashScreen.setOnExitAnimationListener(splashScreenViewProvider -> {
                splashScreenViewProvider.remove();
            });
            startMainActivity();
        } else {
            // 低版本使用传统方式
            setContentView(R.layout.activity_splash);
            // Older versions show the splash layout for 1000 ms.
            new Handler(Looper.getMainLooper()).postDelayed(() -> startMainActivity(), 1000);
        }
    }

    private void startMainActivity() {
        SharedPreferences sharedPref = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
        // A missing key counts as a first install and goes to FlashActivity. This class never
        // writes the key.
        if (sharedPref.getBoolean("first_install", true)) {
            // 首次安装逻辑
            Intent intent = new Intent(this, FlashActivity.class);
            startActivity(intent);
            // Finishing the splash keeps Back from returning to it.
            finish();
        } else {
            // 正常启动逻辑
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
