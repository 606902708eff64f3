/*
 * Supplies a two-page pager: position 0 builds the photo fragment and every other position builds
 * the video fragment, which gets the add-music flag. The page count comes from the length of the
 * titles array, so any page past index 1 is another video page.
 */
package com.daldanex.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daldanex.fragment.LocationPhotoFragment;
import com.daldanex.fragment.LocationVideoFragment;

public class AlbumPagerAdapter extends FragmentPagerAdapter {
    private String[] mFragments;

    /**
     * Passed unchanged to each video fragment built for position 1 or higher.
     */
    boolean isOpenAddMusic;

    public AlbumPagerAdapter(FragmentManager fm, String[] fragments, boolean isOpenAddMusic) {
        super(fm);
        mFragments = fragments;
        this.isOpenAddMusic=isOpenAddMusic;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = LocationPhotoFragment.newInstance();
                break;
            case 1:
            default:
                fragment = LocationVideoFragment.newInstance(isOpenAddMusic);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.length;
    }
}
