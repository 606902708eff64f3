/*
 * Shows the app-wide recorded-video list in a four-column grid, opens the player when an item is
 * tapped, and lets the user put a song onto a video. To add music, onAddMusic stores the chosen
 * video's path and opens the music picker with request code 10086. onActivityResult passes the
 * returned Song and that path to VideoManager, which reports back through onSuccess or onFailure.
 * onSuccess adds the merged file to record_list, re-sorts the list and refreshes the adapter. A
 * receiver registered in onCreateView and unregistered in onDestroyView switches the adapter's
 * selection mode, refreshes it, or reloads the list after a scan. The host activity must be an
 * AlbumListActivity, because the wait indicator and selection switch are cast to it.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.Util.FileUtil;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.PathUtil;
import com.fh.util.TimeFormate;
import com.daldanex.activity.AlbumListActivity;
import com.daldanex.activity.MusicLibraryActivity;
import com.daldanex.adapter.AlbumListAdapter;
import com.daldanex.bean.Song;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.ObjectUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.utils.VideoManager;
import com.daldanex.view.UniversalItemDecoration;
import com.zenrafen.bean.FileInfo;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.PlayVideoActivity;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LocationVideoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LocationVideoFragment extends Fragment implements View.OnClickListener, AlbumListAdapter.OnItemClickListener, IConstant, VideoManager.Callback {
    /**
     * Argument key for the add-music flag that newInstance writes and onCreate reads.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    RecyclerView rvDataList;
    private SelectStatusReceiver selectStatusReceiver;
    AlbumListAdapter mAdapter;
    /**
     * Index into record_list of the video picked for music, or -1 until onAddMusic runs.
     */
    int selectedVideoPosition = -1;
    /**
     * Path of the video to merge, set in onAddMusic and read in mergeLocationVideo, so a picker
     * result is always merged with the video chosen last.
     */
    String oldVideoUrl;
    /**
     * Defaults to true and is replaced from the arguments in onCreate, which runs before
     * onCreateView hands it to the adapter.
     */
    boolean isOpenAddMusic = true;

    public LocationVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     *
     * @return A new instance of fragment LocationVideoFragment.
     */
    public static LocationVideoFragment newInstance(boolean param1) {
        LocationVideoFragment fragment = new LocationVideoFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read here rather than in onCreateView, because initViews passes this flag to the
        // adapter when it builds it.
        isOpenAddMusic = getArguments().getBoolean(ARG_PARAM1,true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = LayoutInflater.from(UIUtils.getContext()).inflate(tellMeLayout(), container, false);
        rvDataList = (RecyclerView)view.findViewById(R.id.rv_data_list);
        initViews();
        initReceiver();
        return view;
    }

    private void initViews() {
        // Four items per row.
        rvDataList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        // Each item gets a 1dp white band above it, whatever its position.
        rvDataList.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration decoration = new ColorDecoration();
                decoration.top = UIUtils.dp2px(1);
                decoration.decorationColor = UIUtils.getColor(R.color.white);
                return decoration;
            }
        });
        // The adapter starts empty and is filled later by setList, either from the scan broadcast
        // or from pushData.
        mAdapter = new AlbumListAdapter(getActivity(), new ArrayList<>(), this,true,isOpenAddMusic);
        rvDataList.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onAddMusic(int position) {
        // Positions index record_list directly, so the adapter must show record_list in the same
        // order; setList is always given that list.
        selectedVideoPosition = position;
        oldVideoUrl = MainApplication.getApplication().record_list.get(position).getPath();
        // The code 10086 must match the check in onActivityResult, or the picked song is ignored.
        MusicLibraryActivity.startForResult(this, 10086);
    }

    @Override
    public void onItemClick(int position) {
        // An entry with a content Uri is played by Uri, with its path and name. Without a Uri,
        // only the file path is passed.
        Uri uri = MainApplication.getApplication().record_list.get(position).getUri();
        if (uri == null) {
            PlayVideoActivity.start(getActivity(), MainApplication.getApplication().record_list.get(position).getPath(), position);
        } else {
            PlayVideoActivity.start(getActivity(), uri, position, MainApplication.getApplication().record_list.get(position).getPath(), MainApplication.getApplication().record_list.get(position).getName());
        }
    }

    @Override
    public void onLongClick(int position) {
        ((AlbumListActivity)getActivity()).setSelectSwitchStatus(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initReceiver() {
        selectStatusReceiver = new SelectStatusReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // These four actions are the same strings that SelectStatusReceiver.onReceive switches on.
        intentFilter.addAction("com.RxDrone.SWITCH_STATUS_BROADCAST");
        intentFilter.addAction("com.RxDrone.SWITCH_CANCEL_BROADCAST");
        intentFilter.addAction("com.RxDrone.SWITCH_CHANGE_BROADCAST");
        intentFilter.addAction("com.RxDrone.SCAN_SUCCESS_BROADCAST");
        // From API 26 the three-argument overload is used so that the receiver can be registered
        // with an explicit exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            getActivity().registerReceiver(selectStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(selectStatusReceiver, intentFilter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK, so a cancelled picker does nothing.
        if (resultCode == -1) {
            if (requestCode == 10086 && data != null) {
                // A successful result without a "data" Song extra is dropped before any merge
                // starts.
                if (data.getParcelableExtra("data") == null){
                    return;
                }
                Song song = data.getParcelableExtra("data");
                mergeLocationVideo(song);
            }
        }
    }

    private void mergeLocationVideo(Song song) {
        // The wait indicator stays visible until onSuccess or onFailure clears it.
        setWaitV(true);
        // The output name uses the current epoch milliseconds, giving REC_<millis>.mp4 in the DCIM
        // folder.
        String mShotVideoOutputPath = PathUtil.DCIM_PATH + "/REC_" + System.currentTimeMillis() + ".mp4";
        // This fragment is passed as the callback, so the merge result comes back to onSuccess or
        // onFailure here.
        VideoManager videoManager = VideoManager.getInstance(getActivity().getApplicationContext(), this);
        videoManager.mergeLocationVideo(song, oldVideoUrl, mShotVideoOutputPath, true);
    }

    private void pushData(String path) {
        // A null output path is skipped; onSuccess still hides the wait indicator afterwards.
        if (path == null) {
            return;
        }
        File f = new File(path);
        // Only an existing regular file is added, so a missing output leaves the list unchanged.
        if (f.isFile()){
            FileUtil.notifyUpdate(getContext(),f,"video/mp4");
            long l = f.length();
            String createTime = TimeFormate.formatYMD_HMS(f.lastModified());
            FileInfo fileInfo = new FileInfo(f.getName(), path, true,l , createTime, 1,false, 1);
            MainApplication.getApplication().record_list.add(fileInfo);
            // Re-sorting puts the new file in its place, newest first by creation time.
            Collections.sort(MainApplication.getApplication().record_list, new FileComparator());
            mAdapter.setList(MainApplication.getApplication().record_list);
            //通知更新
            MusicControlUtils.getInstance().changeNotify(getActivity());
        }
    }

    @Override
    public void onSuccess(String oldPath, String newPath) {
        if (oldPath != null){
            new File(oldPath).isFile();
        }
        // The new file is added before the indicator is hidden, so the list is already updated
        // when the user can act again.
        pushData(newPath);
        setWaitV(false);
    }

    @Override
    public void onFailure() {
        // On failure only the indicator is cleared; nothing is added to the list.
        setWaitV(false);
    }

    @Override
    public void onProgress() {

    }

    /**
     * Orders newest first: creation times are converted to longs (0 when conversion fails), and
     * the signum of (second − first) gives the order. For times 200 and 100, signum(100 − 200) =
     * −1, so the 200 item comes first. Equal times fall back to a case-insensitive name order.
     */
    class FileComparator implements Comparator<FileInfo> {
        @Override
        public int compare(FileInfo o1, FileInfo o2) {
            long name1 = ObjectUtils.convertTolong(o1.getCreateTime(),0);
            long name2 = ObjectUtils.convertTolong(o2.getCreateTime(),0);
            int result = Long.signum(name2 - name1);
            if (result==0){
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
            return result;
        }
    }

    private class SelectStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Each broadcast action maps to one adapter call; any other action is ignored.
                switch (intent.getAction()) {
                    case "com.RxDrone.SWITCH_STATUS_BROADCAST":
                        mAdapter.setSelectSwitchStatus(true);
                        break;
                    case "com.RxDrone.SWITCH_CANCEL_BROADCAST":
                        mAdapter.setSelectSwitchStatus(false);
                        break;
                    case "com.RxDrone.SWITCH_CHANGE_BROADCAST":
                        mAdapter.changeNotify();
                        break;
                    case "com.RxDrone.SCAN_SUCCESS_BROADCAST":
                        // The scan rebuilds record_list as a new list object, so the adapter is
                        // handed the current reference again.
                        mAdapter.setList(MainApplication.getApplication().record_list);
                        break;
                }
            }
        }
    }

    /**
     * Layout inflated by onCreateView; it must contain rv_data_list.
     */
    public int tellMeLayout() {
        return R.layout.fragment_album;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in initReceiver; each new view registers a fresh receiver,
        // so each destroyed view must remove its own.
        getActivity().unregisterReceiver(selectStatusReceiver);
    }

    public void setWaitV(boolean waitVisible) {
        // The callback can arrive after the fragment has detached, when getActivity() is null; the
        // check skips the update in that case.
        if (getActivity() != null) {
            ((AlbumListActivity)getActivity()).setWaitVisible(waitVisible);
        }
    }
}
