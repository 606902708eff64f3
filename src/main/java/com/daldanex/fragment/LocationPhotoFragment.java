/*
 * Shows the application's snapshot list as a four-column grid and opens a viewer screen when an
 * item is tapped. A tap sends every snapshot path or URI, plus the tapped item's index in that
 * list, to GenericActivity so the viewer can page through them. A receiver registered on the
 * activity turns the adapter's selection mode on and off, refreshes it, and loads the snapshot
 * list when a scan-finished broadcast arrives. The adapter is created with an empty list, and this
 * code fills it only from that broadcast. A long press asks the hosting AlbumListActivity to turn
 * on selection mode.
 */
package com.daldanex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.AppUtils;
import com.fh.hdutil.IConstant;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.adapter.AlbumListAdapter;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.UniversalItemDecoration;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.rxdrone.GenericActivity;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.util.ArrayList;

public class LocationPhotoFragment extends Fragment implements View.OnClickListener, AlbumListAdapter.OnItemClickListener, IConstant {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RecyclerView rvDataList;

    AlbumListAdapter mAdapter;

    public LocationPhotoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LocationPhotoFragment.
     */
    public static LocationPhotoFragment newInstance() {
        LocationPhotoFragment fragment = new LocationPhotoFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(UIUtils.getContext()).inflate(tellMeLayout(), container, false);
        rvDataList= view.findViewById(R.id.rv_data_list);
        initViews();
        initReceiver();
        return view;
    }

    private void initViews() {
        // Four columns, each item with a 1 dp white top gap.
        rvDataList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        rvDataList.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration decoration = new ColorDecoration();
                decoration.top = UIUtils.dp2px(1);
                decoration.decorationColor = UIUtils.getColor(R.color.white);
                return decoration;
            }
        });

        mAdapter = new AlbumListAdapter(getActivity(), new ArrayList<>(), this, false, false);
        rvDataList.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(int position) {
        // position indexes the application's snapshot_list directly, so the grid must show items
        // in the same order as that list, as it does after the scan broadcast's setList.
        if (MainApplication.getApplication().snapshot_list.get(position).getUri()!=null) {
            toPhotoView(MainApplication.getApplication().snapshot_list.get(position));
        } else {
            String path = MainApplication.getApplication().snapshot_list.get(position).getPath();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(path);
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 与配置的路径一致
                Uri fileUri = FileProvider.getUriForFile(MainApplication.getApplication().getApplicationContext(), UIUtils.getPackageName() + ".fileProvider",
                        file);
                intent.setDataAndType(fileUri, "image/*");
            } else {

                intent.setDataAndType(Uri.parse("file://" + path), "image/*");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            toPhotoView(MainApplication.getApplication().snapshot_list.get(position));
        }

    }

    /**
     * The host activity must be an AlbumListActivity for this cast to succeed.
     */
    @Override
    public void onLongClick(int position) {
        ((AlbumListActivity) getActivity()).setSelectSwitchStatus(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }


    public int tellMeLayout() {
        return R.layout.fragment_album;
    }

    @Override
    public void onAddMusic(int position) {

    }

    /**
     * Maps four broadcast actions onto the adapter: start or cancel selection mode, redraw through
     * changeNotify, or load the snapshot list after a scan.
     */
    private class SelectStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "com.RxDrone.SWITCH_STATUS_BROADCAST"://开始点选
                        mAdapter.setSelectSwitchStatus(true);
                        break;
                    case "com.RxDrone.SWITCH_CANCEL_BROADCAST"://取消点选
                        mAdapter.setSelectSwitchStatus(false);
                        break;
                    case "com.RxDrone.SWITCH_CHANGE_BROADCAST":
                        mAdapter.changeNotify();
                        break;
                    case "com.RxDrone.SCAN_SUCCESS_BROADCAST":
                        mAdapter.setList(MainApplication.getApplication().snapshot_list);
                        break;
                }

            }

        }
    }

    private void initReceiver() {
        selectStatusReceiver = new SelectStatusReceiver();
        IntentFilter filter = new IntentFilter("com.RxDrone.SWITCH_STATUS_BROADCAST");
        filter.addAction("com.RxDrone.SWITCH_CANCEL_BROADCAST");
        filter.addAction("com.RxDrone.SWITCH_CHANGE_BROADCAST");
        filter.addAction("com.RxDrone.SCAN_SUCCESS_BROADCAST");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registered on the activity itself rather than the application, matching the
            // unregister in onDestroyView. From Android O on it is not exported.
            getActivity().registerReceiver(selectStatusReceiver, filter,Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(selectStatusReceiver, filter);
        }

    }

    private SelectStatusReceiver selectStatusReceiver;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with initReceiver from onCreateView, so each view creation registers once and each
        // destruction unregisters once.
        getActivity().unregisterReceiver(selectStatusReceiver);
    }

    /**
     * Builds the viewer's list from the same kind of reference as the tapped item: file paths that
     * still exist on disk when it has no URI, or every non-null URI string when it has one.
     */
    private void toPhotoView(FileInfo link) {
        ArrayList<String> pathList = new ArrayList<>();
        String string = link.getPath();
        String path ;
        boolean uri_state = false;
        if(link.getUri()==null) {
            path = link.getPath();
            for(FileInfo info:MainApplication.getApplication().snapshot_list)
            {
                if(info!=null)
                {
                    String pathTemp=info.getPath();
                    // Missing files are dropped, so the viewer's list can be shorter than
                    // snapshot_list and the start index has to be looked up again.
                    if( AppUtils.checkFileExist(pathTemp))
                        pathList.add(pathTemp);
                }
            }
        }else
        {
            path = link.getUri().toString();
            uri_state = true;
            for(FileInfo info:MainApplication.getApplication().snapshot_list)
            {
                if(info!=null && info.getUri()!=null)
                {
                    pathList.add(info.getUri().toString());
                }
            }
        }
        // Finds the tapped item's place in the filtered list. Example: three snapshots with the
        // middle file deleted; tapping the third gives index 1. It is -1 if the tapped entry was
        // itself dropped, and that value is passed on unchanged.
        int position = pathList.indexOf(path);
        // Nothing opens when no entry survived the filtering.
        if (pathList.size() > 0) {
            Intent intent = new Intent(getActivity(), GenericActivity.class);
            intent.putExtra("key_fragment_tag", 7);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("path_list", pathList);
            bundle.putInt("position", position);
            // Tells the viewer whether path_list holds URI strings or file paths.
            bundle.putBoolean("uri_state", uri_state);
            intent.putExtra("key_data", bundle);
            startActivity(intent);
        }
    }

}
