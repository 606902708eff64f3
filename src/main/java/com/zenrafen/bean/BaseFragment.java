/*
 * Base fragment that gives subclasses the application instance and a WifiHelper, both set up in
 * onCreate. It also keeps a Bundle through its own getter and setter, and takes the constants and
 * action names from IConstant and IActions.
 */
package com.zenrafen.bean;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Util.WifiHelper;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.zenrafen.rxdrone.MainApplication;

public class BaseFragment extends Fragment implements IConstant, IActions {
    public String TAG = getClass().getSimpleName();

    /**
     * This is separate from Fragment arguments, and only setBundle assigns it.
     */
    private Bundle bundle ;

    public MainApplication mApplication;

    public WifiHelper mWifiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no attached activity, the early return leaves mApplication and mWifiHelper null, so
        // subclasses must not assume they are set.
        if(getActivity() == null){
            return;
        }
        mApplication = MainApplication.getApplication();
        mWifiHelper = WifiHelper.getInstance(mApplication);

    }


    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
