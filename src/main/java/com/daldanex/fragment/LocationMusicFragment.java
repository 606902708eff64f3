/*
 * Lists songs from one of two application-held lists, system or local, in a horizontal row and
 * plays, stops or returns a chosen song. listSelect is kept pointing at the list the adapter
 * shows, because the play and use callbacks index into it with the adapter's row positions.
 * Broadcasts switch between the two lists, reload them from the application, or reset the play
 * button. A storage permission grant replaces the local list with a fresh scan. Playback stops and
 * the receiver is unregistered when the view is destroyed.
 */
package com.daldanex.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fh.hdutil.IConstant;
import com.daldanex.adapter.LocationMusicAdapter;
import com.daldanex.bean.PlayCmd;
import com.daldanex.bean.Song;
import com.daldanex.utils.MediaScannerUtils;
import com.daldanex.utils.MusicControlUtils;
import com.daldanex.utils.UIUtils;
import com.daldanex.view.UniversalItemDecoration;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import java.util.List;

public class LocationMusicFragment extends Fragment implements LocationMusicAdapter.OnItemClickListener, IConstant {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final int REQ_DATA_APP = 0, REQ_DATA_LOCATION = 1;
    /**
     * Request code checked in onRequestPermissionsResult; a grant there triggers the local music
     * scan.
     */
    public final int REQUEST_STORAGE = 501;
    RecyclerView rl_list;
    LocationMusicAdapter mAdapter;
    List<Song> listSystem, listLocal,listSelect;
    /**
     * Picks the system list when true and the local list when false; broadcasts overwrite it and
     * default to true when the extra is missing.
     */
    private boolean isSystemMusic=true;

    public static LocationMusicFragment newInstance() {
        LocationMusicFragment fragment = new LocationMusicFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(UIUtils.getContext()).inflate(tellMeLayout(), container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        rl_list = view.findViewById(R.id.rl_list);

        LinearLayoutManager manager = new LinearLayoutManager(UIUtils.getContext());
        // Horizontal list where each item gets a 10 dp right gap painted in the decoration colour.
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);

        rl_list.addItemDecoration(new UniversalItemDecoration() {
            @Override
            public Decoration getItemOffsets(int position) {
                ColorDecoration decoration = new ColorDecoration();
                decoration.right = UIUtils.dp2px(10);
                decoration.decorationColor = UIUtils.getColor(R.color.color_1b1b1b);
                return decoration;
            }
        });
        rl_list.setLayoutManager(manager);

        // The adapter is built before initData runs, so listSystem may not be set yet here;
        // initData right after passes the real list through setList.
        mAdapter = new LocationMusicAdapter(getActivity(), listSystem, this);
        rl_list.setAdapter(mAdapter);
        // The receiver is registered after the adapter exists, since every broadcast it handles
        // touches mAdapter.
        initData();
        initReceiver();
    }

    private void initReceiver() {
        switcherReceiver = new MusicSwitcherReceiver();
        // Registered on the application context, so unregistering must use that same context, as
        // onDestroyView does. From Android O on it is registered as not exported, so only this
        // app's broadcasts reach it.
        IntentFilter filter = new IntentFilter("com.RxDrone.MUSCIPLAY_BROADCAST");
        filter.addAction("com.RxDrone.CHANGE_LIST");
        filter.addAction("com.RxDrone.REFRESHDATA");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().getApplicationContext().registerReceiver(switcherReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(switcherReceiver, filter);
        }
    }

    public void initData() {
        // Both lists are read from the application object on each call, so a refresh picks up
        // whatever it holds at that moment.
        listSystem = MainApplication.getApplication().music_list;
        listLocal = MainApplication.getApplication().music_LocalList;
        listSelect = isSystemMusic ? listSystem : listLocal;
        if(isSystemMusic)
            mAdapter.setList(listSystem);
        else
            mAdapter.setList(listLocal);
        rl_list.invalidate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE: {
                // Only the first grant result is checked. On a grant the local list is rescanned
                // and shown, and listSelect follows so play indexes the new list.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listLocal = MediaScannerUtils.getInstance(getActivity().getApplicationContext()).getMusicData(getActivity());
                    mAdapter.setList(listLocal);
                    listSelect = listLocal;
                } else {
                    // 权限不允许
                    Toast.makeText(getActivity().getApplicationContext(), "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }


    @Override
    public void onItem(int position) {
        // Playback stops before the chosen song is returned as the "data" extra with RESULT_OK and
        // the host activity is closed.
        MusicControlUtils.getInstance().cmd_stop(getActivity());
        Intent i = new Intent();
        i.putExtra("data", listSelect.get(position));
        getActivity().setResult(Activity.RESULT_OK, i);
        getActivity().finish();
    }

    @Override
    public void play(int position) {
        // Ignored when no list is selected or the index is past its end, e.g. position 5 on a
        // 5-song list.
        if(listSelect!=null&&position<listSelect.size())
            MusicControlUtils.getInstance().cmd_start(getActivity(), listSelect.get(position).path);
    }

    @Override
    public void stop(int position) {
        MusicControlUtils.getInstance().cmd_stop(getActivity());
    }

    /**
     * Hides the root view while the fragment is not the visible page and shows it again when it
     * is; does nothing before the view exists.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (getView() != null)
            getView().setVisibility(menuVisible ? View.VISIBLE : View.GONE);
    }

    protected int tellMeLayout() {
        return R.layout.fragment_locationmusic;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops playback, then unregisters from the same application context the receiver was
        // registered on.
        MusicControlUtils.getInstance().cmd_stop(getActivity());
        getActivity().getApplicationContext().unregisterReceiver(switcherReceiver);
    }

    MusicSwitcherReceiver switcherReceiver;

    public class MusicSwitcherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case "com.RxDrone.MUSCIPLAY_BROADCAST":
                        // Only start_raw is acted on: it resets the adapter's play button and
                        // playing row without calling the listener's stop.
                        PlayCmd.Type type = (PlayCmd.Type) intent.getSerializableExtra("CMD");
                        if (type == null)
                            break;
                        switch (type) {
                            case start_raw:
                                mAdapter.setSelectedState(false);
                                break;
                        }
                        break;
                    case "com.RxDrone.CHANGE_LIST":
                        // Switches the shown list and updates listSelect with it, so row indexes
                        // from the adapter keep matching the songs that play.
                        isSystemMusic = intent.getBooleanExtra("SystemMusic", true);
                        if (isSystemMusic){
                            mAdapter.setList(listSystem);
                            listSelect=listSystem;
                        } else {
                            mAdapter.setList(listLocal);
                            listSelect=listLocal;
                        }

                        break;
                    case "com.RxDrone.REFRESHDATA":
                        isSystemMusic = intent.getBooleanExtra("SystemMusic", true);
                        // initData chooses listSelect from the flag, and listSelect is chosen
                        // again here from the flag.
                        initData();
                        if (isSystemMusic) {
                            mAdapter.setList(listSystem);
                            listSelect=listSystem;
                        } else {
                            mAdapter.setList(listLocal);
                            listSelect=listLocal;
                        }

                        break;
                }

            }

        }
    }

}
