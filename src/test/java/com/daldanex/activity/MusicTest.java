/*
 * Robolectric tests of the music library screen and of adding a picked song to an album video.
 * Helpers from AlbumTest build the main screen with camera files, run service commands and poll.
 * Each test opens MusicLibraryActivity from the intent its caller recorded for result, since
 * Robolectric does not launch it. Player commands are read from the started-service queue and run
 * on a hand-built MusicPlayerService. Results go back to the caller with receiveResult.
 */
package com.daldanex.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daldanex.bean.PlayCmd;
import com.daldanex.bean.Song;
import com.daldanex.service.MusicPlayerService;
import com.fh.hdutil.PathUtil;
import com.zenrafen.rxdrone.MainApplication;
import com.zenrafen.rxdrone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

import static com.daldanex.activity.AlbumTest.list;
import static com.daldanex.activity.AlbumTest.mainWithCameraFiles;
import static com.daldanex.activity.AlbumTest.openAlbum;
import static com.daldanex.activity.AlbumTest.runService;
import static com.daldanex.activity.AlbumTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J37 the music library (bundled songs, preview, pick) and J36 adding a song to an album video. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The main screen's start copies the bundled songs (cmd 2002). */
    private static Activity mainWithSongs(String... cameraFiles) throws Exception {
        Activity main = mainWithCameraFiles(cameraFiles);
        runService(2002);
        // Returns only once all 13 songs are listed; the tests rely on that count and on song 0
        // existing.
        waitFor(() -> MainApplication.getApplication().music_list.size() == 13);
        return main;
    }

    /** The song list on show in the library. */
    private static RecyclerView songs(MusicLibraryActivity library) {
        // Idling runs pending fragment transactions and list layout; without it the list may have
        // no children yet.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : library.getSupportFragmentManager().getFragments()) {
            // Hidden fragments are skipped, so the list returned is the one the user sees.
            if (f.getView() != null && f.getView().getVisibility() == View.VISIBLE) {
                return f.getView().findViewById(R.id.rl_list);
            }
        }
        throw new AssertionError("no song list shown");
    }

    private static Intent nextPlayerCommand(PlayCmd.Type type) {
        // Each call takes the next intent from the queue, so successive calls check commands in
        // the order they were started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicPlayerService.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getSerializableExtra("CMD"));
        return intent;
    }

    @Test
    public void libraryShowsBundledSongsPreviewsOneAndReturnsThePick() throws Exception {
        Activity main = mainWithSongs();
        assertEquals(13, new File(PathUtil.SD_MUSIC_PATH).list().length);
        MusicLibraryActivity.startForResult(main, 10086);
        // The intent comes from the queue the caller filled, so it carries whatever extras
        // startForResult set.
        MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView list = songs(library);
        assertEquals(13, list.getAdapter().getItemCount());
        Song first = MainApplication.getApplication().music_list.get(0);
        assertEquals(first.songName, ((TextView) list.getChildAt(0).findViewById(R.id.tv_music_name)).getText().toString());

        // The tap only queues a start command; no service runs until the test builds one with that
        // intent.
        list.getChildAt(0).findViewById(R.id.iv_play).performClick();
        Intent start = nextPlayerCommand(PlayCmd.Type.start);
        // Registered before the service starts so ShadowMediaPlayer knows this path: 20000 ms
        // long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.path), new ShadowMediaPlayer.MediaInfo(20000, 0));
        ServiceController<MusicPlayerService> player = Robolectric.buildService(MusicPlayerService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.get().mediaPlayer.isPlaying() && player.get().mediaPlayer.isLooping());
        // A second tap on the same row sends a stop command instead of a start.
        list.getChildAt(0).findViewById(R.id.iv_play).performClick();
        // withIntent reuses the same service instance, so the stop acts on the player that start
        // began; start ids go 1, then 2.
        player.withIntent(nextPlayerCommand(PlayCmd.Type.stop)).startCommand(0, 2);
        assertFalse(player.get().mediaPlayer.isPlaying());

        // Confirming a row finishes the library with that row's song as the "data" extra.
        list.getChildAt(0).findViewById(R.id.bt_ok).performClick();
        assertTrue(library.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(library).getResultCode());
        Song picked = shadowOf(library).getResultIntent().getParcelableExtra("data");
        assertEquals(first.path, picked.path);
    }

    @Test
    public void noSongsShowsAnEmptyList() throws Exception {
        // Without the copy step the music list stays empty.
        Activity main = mainWithCameraFiles();
        MusicLibraryActivity.startForResult(main, 10086);
        MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        runService(2003);
        // The list is read only after the refresh broadcast, so the check does not run before the
        // refresh is sent.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.RxDrone.REFRESHDATA".equals(i.getAction())));
        assertEquals(0, songs(library).getAdapter().getItemCount());
    }

    @Test
    public void addingMusicToAVideoMergesThatVideoWithThatSong() throws Exception {
        Activity main = mainWithSongs("REC_1.mp4");
        // A video from 20 months ago: its yyyyMMddHHmmss time and the new one's differ by more than an int holds.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.MONTH, -20);
        // The call must succeed; otherwise the file keeps a current time and the large gap is not
        // tested.
        assertTrue(new File(PathUtil.DCIM_PATH, "REC_1.mp4").setLastModified(before.getTimeInMillis()));
        AlbumListActivity album = openAlbum(main, 0, 1);
        String video = MainApplication.getApplication().record_list.get(0).getPath();
        list(album, 1).getChildAt(0).findViewById(R.id.iv_add_music).performClick();
        // Keeps the request's intent and code so the result can be delivered to the same request
        // below.
        ShadowActivity.IntentForResult pick = shadowOf(album).getNextStartedActivityForResult();
        MusicLibraryActivity library = Robolectric.buildActivity(MusicLibraryActivity.class, pick.intent).setup().get();
        songs(library).getChildAt(0).findViewById(R.id.bt_ok).performClick();
        Song song = shadowOf(library).getResultIntent().getParcelableExtra("data");

        // The stand-in editor reads the two files' tracks through the framework's MediaExtractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[64]);
        // Both tracks are registered before the result arrives, because the merge starts when the
        // album receives it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.path), MediaFormat.createAudioFormat("audio/mpeg", 44100, 2), new byte[64]);
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(library).getResultIntent());
        // Right after the result, the wait text shows while the merge runs.
        assertEquals(View.VISIBLE, album.findViewById(R.id.wait_text).getVisibility());
        // The list grows from 1 to 2 when the merged video is added.
        waitFor(() -> list(album, 1).getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, album.findViewById(R.id.wait_text).getVisibility());
        // REC_1.mp4 has one digit and does not match, so exactly one name here means one merged
        // file.
        String[] recs = new File(PathUtil.DCIM_PATH).list((d, n) -> n.matches("REC_\\d{13}\\.mp4"));
        assertEquals(Arrays.toString(recs), 1, recs.length);
        // The merged file sorts first, ahead of the older source video.
        assertEquals(recs[0], MainApplication.getApplication().record_list.get(0).getName()); // newest first
        // Merging leaves the source video in place.
        assertTrue(new File(video).exists());
    }
}
