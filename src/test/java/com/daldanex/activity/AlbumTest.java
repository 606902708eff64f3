/*
 * Robolectric tests that drive the app's own album, photo viewer and video player.
 * mainWithCameraFiles resets per-process state, starts MainActivity and writes files into the
 * camera folder. openAlbum follows the album button's intent, runs the scan service by hand and
 * polls until both tabs hold the expected counts. The tests then click through sharing, deleting,
 * selecting, the viewer and the player. They read MainApplication's snapshot_list and record_list
 * to know which file each row shows.
 */
package com.daldanex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.daldanex.fragment.LocationPhotoFragment;
import com.daldanex.fragment.LocationVideoFragment;
import com.daldanex.service.ScanLocationService;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.PathUtil;
import com.zenrafen.rxdrone.GenericActivity;
import com.zenrafen.rxdrone.MainActivity;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.PlayVideoActivity;
import com.zenrafen.rxdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33-J35: the album lists the camera folder, deletes, opens the photo viewer and the video player. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    /** The main screen sets the paths and lists as at start; then the camera folder gets the files. */
    static MainActivity mainWithCameraFiles(String... names) throws Exception {
        // As on a device, the public DCIM folder lies under the external storage root (FileProvider's external-path).
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Each test is a new app process with its own storage: FileProvider's roots are read again.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection is needed; clear() empties the shared map in place
        // instead of replacing the field.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // So is the double-tap guard's last click (the test clock starts again at each test).
        Field lastClick = AppUtils.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // Resets the private static through reflection, like the FileProvider cache above.
        lastClick.setLong(null, 0);
        // setup() runs create, start and resume, so the main screen has already set PathUtil's
        // paths before the files below are written.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fresh storage may not have the camera folder yet.
        new File(PathUtil.DCIM_PATH).mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(PathUtil.DCIM_PATH, name))) {
                // Each file holds its own name's bytes, so none is empty.
                out.write(name.getBytes());
            }
        }
        return main;
    }

    /** Runs the service the app started last with this command, as the system would. */
    static void runService(int cmd) {
        Intent intent;
        // Skips started services whose "cmd" extra differs. If none matches, getNextStartedService
        // returns null and getIntExtra throws, which fails the test.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent.getIntExtra("cmd", -1) != cmd);
        // Runs the service on the test thread: onCreate, then onStartCommand with flags 0 and
        // startId 1.
        Robolectric.buildService(ScanLocationService.class, intent).create().startCommand(0, 1);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times. Each pass sleeps 50 ms of real time for background threads and
        // advances the main Looper's clock 50 ms to run what they posted, about 10 s before the
        // final assert fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the album as the flight screens' album button does and lets its scan finish. */
    static AlbumListActivity openAlbum(Activity from, int photos, int videos) throws InterruptedException {
        AlbumListActivity.start(from, true);
        // Turns the intent that AlbumListActivity.start fired into a created and resumed activity.
        AlbumListActivity album = Robolectric.buildActivity(AlbumListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        runService(2000);
        // The video page's child count is checked as well, so its rows exist before tests click
        // getChildAt on them.
        waitFor(() -> list(album, 0).getAdapter().getItemCount() == photos
                && list(album, 1).getAdapter().getItemCount() == videos && list(album, 1).getChildCount() == videos);
        return album;
    }

    static RecyclerView list(AlbumListActivity album, int page) {
        for (Fragment f : album.getSupportFragmentManager().getFragments()) {
            // Page 0 is the LocationPhotoFragment; any other page number returns the first
            // fragment that is not one.
            if ((page == 0) == (f instanceof LocationPhotoFragment)) {
                return f.getView().findViewById(R.id.rv_data_list);
            }
        }
        throw new AssertionError("no page " + page);
    }

    @Test
    public void listsPhotosAndVideosInTheirTabsAndDeletesAPhoto() throws Exception {
        Activity main = mainWithCameraFiles("JPG_1.jpg", "JPG_2.jpg", "REC_1.mp4", "REC_2.mp4");
        AlbumListActivity album = openAlbum(main, 2, 2);
        // Each tab has its own adapter, so the counts above come from separate lists.
        assertTrue(list(album, 1).getAdapter() != list(album, 0).getAdapter());

        // After cancel_select, a tap on a photo marks it for share and delete instead of opening
        // the viewer, as the share of first below shows.
        album.findViewById(R.id.cancel_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 of the photo list is expected to show snapshot_list's first entry.
        File first = new File(MainApplication.getApplication().snapshot_list.get(0).getPath());
        list(album, 0).getChildAt(0).findViewById(R.id.ivImage).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        album.findViewById(R.id.share_recod).performClick();
        // The share is wrapped in a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(album).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // FileProvider maps the file under its "external" root: <external
        // storage>/DCIM/Camera/JPG_1.jpg becomes .../external/DCIM/Camera/JPG_1.jpg.
        assertEquals("content://com.zenrafen.rxdrone.fileProvider/external/DCIM/Camera/" + first.getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Another 2 s so the delete tap is not taken as a second tap of the share.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        album.findViewById(R.id.iv_del).performClick();
        // The delete waits for the confirmation dialog's sure button.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // Polled, because the list only shrinks once the deletion has been applied.
        waitFor(() -> list(album, 0).getAdapter().getItemCount() == 1);
        assertFalse(first.exists());
        // Checks the disk as well: exactly one .jpg is left in the camera folder.
        assertEquals(1, new File(PathUtil.DCIM_PATH).list((d, n) -> n.endsWith(".jpg")).length);
    }

    @Test
    public void sharingAPhotoDeletedOutsideTheAppSharesNothing() throws Exception {
        AlbumListActivity album = openAlbum(mainWithCameraFiles("JPG_1.jpg"), 1, 0);
        album.findViewById(R.id.cancel_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        list(album, 0).getChildAt(0).findViewById(R.id.ivImage).performClick();
        // The file is removed after it has been selected but before the share, so the app has to
        // notice its absence at share time.
        assertTrue(new File(MainApplication.getApplication().snapshot_list.get(0).getPath()).delete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the double-tap guard
        // getNextStartedActivity consumes one intent per call, so this loop empties the queue and
        // the final assert sees only what the share tap starts.
        while (shadowOf(album).getNextStartedActivity() != null) {
            // the screens started before the tap
        }
        album.findViewById(R.id.share_recod).performClick();
        // No chooser or other activity was started for the missing file.
        assertEquals(null, shadowOf(album).getNextStartedActivity());
    }

    @Test
    public void selectAllTicksTheTabsItemsAndChangingTabClearsThem() throws Exception {
        AlbumListActivity album = openAlbum(mainWithCameraFiles("REC_1.mp4", "REC_2.mp4"), 0, 2);
        ViewGroup tabs = album.findViewById(R.id.st_tab_layout);
        // Tab child 1 is the video tab.
        tabs.getChildAt(1).performClick();
        album.findViewById(R.id.select_all_video).performClick();
        assertTrue(MainApplication.getApplication().record_list.stream().allMatch(f -> f.isSelected));
        assertEquals(album.getString(R.string.select_cancel), ((TextView) album.findViewById(R.id.text_video)).getText().toString());
        // Switching back to the photo tab clears every video selection and restores the select-all
        // label.
        tabs.getChildAt(0).performClick();
        assertTrue(MainApplication.getApplication().record_list.stream().noneMatch(f -> f.isSelected));
        assertEquals(album.getString(R.string.select_all), ((TextView) album.findViewById(R.id.text_video)).getText().toString());
    }

    @Test
    public void emptyFolderShowsEmptyLists() throws Exception {
        AlbumListActivity album = openAlbum(mainWithCameraFiles(), 0, 0);
        // No rows are laid out on the photo page either.
        assertEquals(0, list(album, 0).getChildCount());
    }

    @Test
    public void photoOpensInTheViewerAtItsPosition() throws Exception {
        AlbumListActivity album = openAlbum(mainWithCameraFiles("JPG_1.jpg", "JPG_2.jpg"), 2, 0);
        // Tapping the second row opens the viewer at position 1, shown 1-based as "2/2".
        list(album, 0).getChildAt(1).findViewById(R.id.ivImage).performClick();
        Intent viewer = shadowOf(album).getNextStartedActivity();
        assertEquals(GenericActivity.class.getName(), viewer.getComponent().getClassName());
        GenericActivity activity = Robolectric.buildActivity(GenericActivity.class, viewer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView counter = activity.findViewById(R.id.photo_view_counter);
        TextView title = activity.findViewById(R.id.photo_view_title);
        assertEquals("2/2", counter.getText().toString());
        assertEquals(MainApplication.getApplication().snapshot_list.get(1).getName(), title.getText().toString());

        ((ViewPager) activity.findViewById(R.id.photo_view_pager)).setCurrentItem(0);
        assertEquals("1/2", counter.getText().toString());
        assertEquals(MainApplication.getApplication().snapshot_list.get(0).getName(), title.getText().toString());
        activity.findViewById(R.id.photo_player_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.zenrafen.rxdrone.fileProvider/external/DCIM/Camera/" + title.getText(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    /** Opens the album's one video in the player and lets it start. */
    private static PlayVideoActivity openPlayer() throws Exception {
        AlbumListActivity album = openAlbum(mainWithCameraFiles("REC_1.mp4"), 0, 1);
        list(album, 1).getChildAt(0).findViewById(R.id.ivImage).performClick();
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        // ShadowMediaPlayer needs media info for the data source before it can prepare it: a
        // duration of 100000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("video_url")),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, play).setup().get();
        // 100 ms of Looper time lets the player prepare and start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return player;
    }

    private static int icon(View button) {
        // Idling first applies any icon change the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The resource id the shown drawable was created from is what tells the pause icon from
        // the play icon.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoOpensInThePlayerAndPlayPauseToggles() throws Exception {
        View button = openPlayer().findViewById(R.id.video_player_play_btn);
        // A playing video shows the pause icon, and each tap swaps it.
        assertEquals(R.mipmap.ic_pause, icon(button));
        button.performClick();
        assertEquals(R.mipmap.ic_play, icon(button));
        button.performClick();
        assertEquals(R.mipmap.ic_pause, icon(button));
    }

    @Test
    public void playerSwipesSetVolumeAndSeek() throws Exception {
        PlayVideoActivity player = openPlayer();
        View video = player.findViewById(R.id.video_view);
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The swipe starts at three quarters of the screen width and half its height; moving 200
        // px up is expected to raise the music volume.
        int x = AppUtils.getScreenWidth(player) * 3 / 4, y = AppUtils.getScreenHeight(player) / 2;
        swipe(video, x, y, x, y - 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // The volume change is shown in a toast that holds the volume progress view.
        assertTrue(ShadowToast.getLatestToast().getView().findViewById(R.id.view_volume_seek_progress) != null);

        // A 100 px swipe to the right is expected to seek forward: the fast-forward toast shows
        // and the progress moves past 0.
        swipe(video, x - 100, y, x, y);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals(View.VISIBLE, toast.findViewById(R.id.view_video_fast_forward).getVisibility());
        assertTrue(((SeekBar) player.findViewById(R.id.video_player_progress)).getProgress() > 0);
    }

    private static void swipe(View view, int fromX, int fromY, int toX, int toY) {
        // All three events share downTime 0, have eventTimes 0, 10 and 20 ms, and metaState 0, and
        // they go straight to the view through dispatchTouchEvent.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
