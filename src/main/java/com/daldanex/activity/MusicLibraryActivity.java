/*
 * Runs a full-screen music library screen whose radio-group tabs choose a system or a local music
 * source. Each choice is shown as a LocationMusicFragment that a FragmentPagerAdapter places into
 * a frame, driven by hand rather than by a ViewPager. Picking a tab switches the shared music list
 * through MusicControlUtils and asks ScanLocationService, through intent commands, to scan for
 * tracks once storage permission is held. A first scan command is sent at creation when the
 * application-wide music list is empty.
 */
package com.daldanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.ToastUtils;
import com.daldanex.fragment.LocationMusicFragment;
import com.daldanex.service.ScanLocationService;
import com.daldanex.utils.DeviceUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.PermissionUtil;
import com.zenrafen.rxdrone.BaseActivity;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.util.Locale;

public class MusicLibraryActivity extends BaseActivity implements View.OnClickListener, IConstant, RadioGroup.OnCheckedChangeListener {

    private RadioGroup tab_container;
    private RadioButton tab_system;
    private RadioButton tab_location;
    private FrameLayout mHomeContainer;
    private int checkId;
    /**
     * Stays true until skipFragment has run once; that first run also instantiates page 1 before
     * showing the requested page.
     */
    private boolean first = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_musiclibrary);

        // initView checks the first tab, and when that changes the group's checked id the listener
        // runs at once, so a fragment is shown before onCreate returns; the adapter field is
        // already built at construction.
        initView();
        // The initial scan command goes out only when the application's music_list is null or
        // empty, so reopening the screen with a loaded list skips it.
        if (MainApplication.getApplication().music_list == null || MainApplication.getApplication().music_list.isEmpty()) {
            initService();
        }
    }

    private void initView() {
        tab_container = (RadioGroup) findViewById(R.id.tab_container);
        mHomeContainer = (FrameLayout) findViewById(R.id.fl_home_container);
        findViewById(R.id.iv_balck).setOnClickListener(this);
        findViewById(R.id.tv_select_location_music).setOnClickListener(this);

        tab_system = (RadioButton) findViewById(R.id.tab_system);
        tab_location = (RadioButton) findViewById(R.id.tab_location);
        tab_system.setText(R.string.system_music);
        tab_location.setText(R.string.local_music);
        checkId = R.id.tab_system;
        tab_container.setOnCheckedChangeListener(this);
        tab_container.check(checkId);
    }

    private void initService() {
        Intent mIntent = new Intent("com.daldanex.service.scanlocation");
        mIntent.setClass(this, ScanLocationService.class);
        mIntent.putExtra("cmd", 2003);
        this.startService(mIntent);
    }

    private void initLocalMusic() {
        // With storage permission the scan service gets command 2004 at once; otherwise permission
        // is requested with code 501, and the same command is sent from onRequestPermissionsResult
        // if granted.
        if (PermissionUtil.hasSelfPermission(this, PathUtil.PERMISSIONS_STORAGE)) {
            Intent mIntent = new Intent("com.daldanex.service.scanlocation");
            mIntent.setClass(this, ScanLocationService.class);
            mIntent.putExtra("cmd", 2004);
            this.startService(mIntent);
        } else {
            ActivityCompat.requestPermissions(this, PathUtil.PERMISSIONS_STORAGE, 501);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 501) {
            // The grant is judged from the first result entry alone; an empty array, which the
            // platform delivers when the request is interrupted, starts nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent mIntent = new Intent("com.daldanex.service.scanlocation");
                mIntent.setClass(this, ScanLocationService.class);
                mIntent.putExtra("cmd", 2004);
                this.startService(mIntent);
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        checkId = checkedId;
        skipFragment(checkedId);
    }

    private void skipFragment(int checkedId) {
        // getTabPosition also switches the music list and may start a scan, so every tab change
        // triggers those side effects.
        int position = getTabPosition(checkedId);
        if (first) {
            first = false;
            // instantiateItem reuses a fragment the fragment manager already holds for this
            // container and position, or else calls getItem and adds the result.
            Fragment f1 = (Fragment) mFragmentPagerAdapter.instantiateItem(mHomeContainer, 1);
            mFragmentPagerAdapter.setPrimaryItem(mHomeContainer, 0, f1);
            // finishUpdate commits the transaction built by instantiateItem and setPrimaryItem;
            // without it the fragment is not attached.
            mFragmentPagerAdapter.finishUpdate(mHomeContainer);
        }
        Fragment fragment = (Fragment) mFragmentPagerAdapter.instantiateItem(mHomeContainer, position);
        mFragmentPagerAdapter.setPrimaryItem(mHomeContainer, 0, fragment);
        mFragmentPagerAdapter.finishUpdate(mHomeContainer);
    }

    private FragmentPagerAdapter mFragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
        public final int FRAGMENT_PAGE_SIZE = 1;
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return LocationMusicFragment.newInstance();
                case 1:
                    return LocationMusicFragment.newInstance();
                default:
                    return LocationMusicFragment.newInstance();
            }

        }

        @Override
        public int getCount() {
            return FRAGMENT_PAGE_SIZE;
        }
    };

    /**
     * Maps a radio id to a page: the system tab gives 0 and changeMusicList(true), the local tab
     * gives 1, changeMusicList(false) and a toast, and any other id gives 0 with no side effects.
     * Both tabs call initLocalMusic.
     */
    public int getTabPosition(int checkId) {
        int position = 0;
        switch (checkId) {
            case R.id.tab_system:
                position = 0;
                MusicControlUtils.getInstance().changeMusicList(this, true);
                initLocalMusic();
                break;
            case R.id.tab_location:
                position = 1;
                initLocalMusic();
                MusicControlUtils.getInstance().changeMusicList(this, false);
                ToastUtils.show(R.string.select_file);
                break;
        }
        return position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_balck:
                finish();
                break;
        }
    }

    private void DownloadOnlineMusic() {
        // An empty package name skips the app hand-off; when a name is returned but goOtherApp
        // reports failure, a search page chosen by whether the default language is "zh" opens in a
        // browser.
        String packName = DeviceUtils.getInstance(getApplicationContext()).isAppsInstalled();
        if (!TextUtils.isEmpty(packName)) {
            boolean goapp = DeviceUtils.getInstance(getApplicationContext()).goOtherApp(packName);
            if (!goapp) {
                String urlString = Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().trim().equals("zh") ?
                        "https://www.baidu.com/s?wd=download%20%20MP3%20music&oq=download%2520MP%2526lt%253B%2520music" :
                        "https://www.google.com/search?q=download++MP3+music&oq=download++MP3+music";
                DeviceUtils.getInstance(getApplicationContext()).goBrowser(urlString);
            }
        } else {
            if (Locale.getDefault().getLanguage() != null) {
                Locale.getDefault().getLanguage().trim().equals("zh");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHomeContainer.removeAllViews();
    }

    public static void startForResult(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, MusicLibraryActivity.class);
        activity.startActivityForResult(starter, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode) {
        Intent starter = new Intent(fragment.getActivity(), MusicLibraryActivity.class);
        fragment.startActivityForResult(starter, requestCode);
    }

    /**
     * requestCode is not used; the activity starts without expecting a result.
     */
    public static void start(Activity activity, int requestCode) {
        Intent starter = new Intent(activity, MusicLibraryActivity.class);
        activity.startActivity(starter);
    }
}
