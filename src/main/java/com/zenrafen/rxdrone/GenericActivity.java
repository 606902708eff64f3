/*
 * Picks a fragment by the int tag, passes it the data bundle and puts it into
 * generic_fragment_layout. An unknown or missing tag (read as -1) closes the activity.
 */
package com.zenrafen.rxdrone;

import android.os.Bundle;

import com.zenrafen.bean.BaseFragment;
import com.zenrafen.fragment.PhotoViewFragment;

/**
 * Hosts the fragment named by the "key_fragment_tag" extra and hands it the "key_data" bundle.
 */
public class GenericActivity extends BaseActivity {

    public static final String KEY_FRAGMENT_TAG = "key_fragment_tag";
    public static final String KEY_DATA = "key_data";
    /** The photo viewer. */
    public static final int FRAGMENT_PHOTO_VIEW = 7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would give two.
        if (savedInstanceState != null) {
            return;
        }
        BaseFragment fragment = null;
        switch (getIntent().getIntExtra(KEY_FRAGMENT_TAG, -1)) {
            case FRAGMENT_PHOTO_VIEW:
                fragment = new PhotoViewFragment();
                break;
            default:
                break;
        }
        if (fragment == null) {
            finish();
            return;
        }
        // getBundleExtra returns null when no key_data was put.
        fragment.setBundle(getIntent().getBundleExtra(KEY_DATA));
        // The tag is the class's simple name, here "PhotoViewFragment".
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.generic_fragment_layout, fragment, fragment.getClass().getSimpleName())
                .commit();
    }
}
