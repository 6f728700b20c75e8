/*
 * Drives AudioService through the start intents it accepts and checks what it reports back through
 * local broadcasts, through the Playlist it was given and through its own accessors. Two tests at
 * the end run SetRingtoneService in the same way. setUp gives the media shadow two known tracks,
 * starts collecting broadcasts, creates the service without starting it and builds a two-item
 * playlist. send() delivers one action and then idles the main looper, so the service's posted
 * work has run before any assertion. states() and last() read back the collected broadcasts in the
 * order they arrived.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.E.L.I.lab.dev3939.andapps101.";
    /**
     * Loopback port 1 addresses that serve here only as keys into ShadowMediaPlayer's registered
     * media info.
     */
    private static final String URL_1 = "http://127.0.0.1:1/1.mp3";
    private static final String URL_2 = "http://127.0.0.1:1/2.mp3";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second MediaInfo argument is the preparation delay, 0 here, so prepare finishes at
        // once. URL_2 lasts only 1000 ms, short enough for the completion test to run past its end
        // within 1500 ms of idling.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_1), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_2), new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        // One filter covers the actions of both AudioService and SetRingtoneService, each prefixed
        // with P like every action and extra in this test.
        for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
                "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR"}) {
            filter.addAction(P + action);
        }
        // An IntentFilter matches an intent only if it lists every category that intent carries,
        // so this lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs here; onStartCommand runs for the first time when a test calls
        // send().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // Both entries have the type "url", so expand() keeps them as plain tracks without
        // fetching anything. The result is the tracks "One" (60 s) and "Two" (1 s).
        playlist = new Playlist.PlaylistExpander("Podcast1/list", "List")
                .expand(new String[] {URL_1, URL_2}, new String[] {"One", "Two"}, new String[] {"", ""},
                        new String[] {"url", "url"})
                .build();
    }

    /**
     * A null trackIndex sends the bare action, as a resume or skip would be sent, with no index
     * and no player type. The player type 2 is asserted to come back in STATE_CHANGED.
     */
    private void send(String action, Integer trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
        if (trackIndex != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 2);
        }
        // Every call uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        // Without this idle, the shadow player's prepared callback and the broadcasts that follow
        // it would not have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts received so far. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the latest broadcast with the given action, or null if none arrived. Tests use a
     * null result to mean "never sent".
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((P + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playPreparesThenPlaysAndWritesThePlaylist() {
        service.setPlaylist(playlist);
        send("PLAY", 0);

        // An exact list, so a Stopped or a repeated state before Playing would fail the test.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals(2, last("broadcast.STATE_CHANGED").getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(AudioService.PlaybackState.Playing, playlist.state);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseThenPlayResumes() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("PAUSE", null);
        assertTrue(service.isPaused());
        send("PLAY", null);

        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void nextPlaysTheSecondItem() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", null);

        assertEquals(1, service.currentIndex);
        assertEquals(1, last("broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(URL_2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void completionOfTheLastItemWithRepeatOffStops() {
        service.setPlaylist(playlist);
        send("PLAY", 1);
        // Starting at index 1, the last item, with a length of 1000 ms, idling for 1500 ms lets
        // the track complete. With repeat off the service then stops instead of wrapping to index
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void stopStops() {
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("STOP", null);

        // Only the last state is checked, because the earlier ones are Preparing and Playing.
        assertEquals("Stopped", states().get(states().size() - 1));
        assertEquals(0, service.getPosition());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.state);
    }

    @Test
    public void playWithoutPlaylistBroadcastsError() {
        // No playlist was set before this call.
        send("PLAY", 0);

        assertEquals(context.getString(R.string.error_no_playlist),
                last("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfAnUnheldPlaylistWaitsForItsManagerToLoadIt() {
        // The load intent is used only so the test can see that the service fired the
        // PendingIntent: its action "load" shows up as the next started service.
        Intent load = new Intent("load", null, context, SetRingtoneService.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "Podcast1/list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0));
        // This is started directly instead of through send(), so the looper has not run and the
        // service is still seen waiting in Preparing.
        controller.withIntent(play).startCommand(0, 1);
        assertTrue(service.isPreparing());
        assertEquals("load", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The static callback hands the loaded playlist to the service. The idle after it lets the
        // service play the track index 1 from the original intent.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /** Stands in for the MediaStore provider: takes any row and reports audio. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * A null cursor is returned for every query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "audio/ogg"; }
        /**
         * Each insert gets row id 7, which the ringtone test expects to find at the end of the
         * stored setting's URI.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void setRingtone(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent is called directly, so the work runs synchronously on the test thread
        // instead of on the IntentService worker. The idle then delivers the toast and broadcast
        // that were posted.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneFromLocalFile() throws Exception {
        // Three bytes are written so that the copy's length of 3 proves the whole file was copied.
        File source = new File(context.getFilesDir(), "tone.ogg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Registering the stub under MediaStore's authority sends the service's insert to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        setRingtone(new AudioItem(source.getAbsolutePath(), "My tone", "", AudioItem.TrackType.FILE));

        assertNotNull(last("SetRingtoneService.RINGTONE_SET"));
        // The expected name is the item title plus the source file's extension: "My tone" +
        // ".ogg".
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "My tone.ogg");
        assertEquals(3, copy.length());
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()) + "/7",
                Settings.System.getString(context.getContentResolver(), Settings.System.RINGTONE));
        assertEquals("ringtone set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setRingtoneRefusesLiveStream() {
        // A STREAM item has no file to copy, so the service must refuse it with the live-stream
        // message.
        setRingtone(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioItem.TrackType.STREAM));

        assertNotNull(last("SetRingtoneService.ERROR"));
        assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
