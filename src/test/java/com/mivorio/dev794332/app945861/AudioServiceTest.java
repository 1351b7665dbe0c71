/*
 * Tests the audio service directly, with no page. Robolectric's media player is given 10-second
 * tracks for two local URLs, and every state-change local broadcast the service sends is recorded
 * in order. Tests drive the service through onStartCommand and onCompletion, then idle the main
 * looper after each step so that queued work and broadcasts have been delivered before asserting.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String A = "http://127.0.0.1/a.mp3";
    private static final String B = "http://127.0.0.1/b.mp3";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Collects the STATE extra of each local broadcast; the first test checks the whole list
        // at its end.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA + "STATE"));
            }
        }, new IntentFilter(AudioService.BROADCAST + "STATE_CHANGED"));
    }

    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Two").addTracks(new String[]{A, B}, new String[]{"A", "B"},
                new String[]{"", ""}, new String[]{"remote", "remote"}).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates the service and unwraps the instance its binder refers to, so the test calls it the
     * way a bound page does.
     */
    private AudioService bind(Class<? extends AudioService> type) {
        AudioService created = Robolectric.buildService(type).create().get();
        return (AudioService) ((ServiceBinder<?>) created.onBind(new Intent())).serviceReference.get();
    }

    /**
     * An index of -1 names no track, for pause, resume and stop; idle() lets state changes and
     * broadcasts settle before the caller asserts.
     */
    private void start(AudioService service, String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA + "TRACK_INDEX", index), 0, 1);
        idle();
    }

    @Test
    public void playsPausesResumesAdvancesAndStops() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(twoTracks("two"));
        start(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());

        start(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        start(service, service.getPlayAction(), -1);
        assertTrue(service.isPlaying());

        // Completion of A moves to index 1 and plays B; completion of B with repeat off ends the
        // list and stops.
        service.onCompletion(service.player);
        idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        service.onCompletion(service.player);
        idle();
        assertTrue("the list is over", service.isStopped());

        // With ONE_TRACK, completion keeps index 1 and prepares B again. The expected list
        // therefore runs: Preparing and Playing for A, Paused, Playing on resume with no
        // preparing, Preparing and Playing for B, Stopped, then two Preparing and Playing pairs
        // for B, and Stopped.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service, service.getPlayAction(), 1);
        service.onCompletion(service.player);
        idle();
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        start(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), states);
    }

    @Test
    public void deferredPlayLoadsTheListAndPlaysAfterTheHook() {
        AudioService service = bind(AudioService.class);
        // The service holds list other while the play intent names two. It therefore starts the
        // load intent and stays stopped; onPlaylistLoaded then supplies list two, and play goes on
        // at index 1, track B.
        service.setPlaylist(twoTracks("other"));
        Intent load = new Intent("load").setPackage(context.getPackageName());
        Intent play = new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA + "TRACK_INDEX", 1)
                .putExtra(AudioService.EXTRA + "PLAYLIST_ID", "two")
                .putExtra(AudioService.EXTRA + "TITLE", "B")
                .putExtra(AudioService.EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        idle();
        assertEquals("load", shadowOf(context).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(twoTracks("two"));
        idle();
        assertEquals("two", service.getPlaylist().id);
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardRestartsOnPlayAndPausesWhenOutputTurnsNoisy() {
        AudioService service = bind(SoundboardService.class);
        service.setPlaylist(twoTracks("two"));
        start(service, service.getPlayAction(), 0);
        // For the soundboard service, play on the track already playing, after a seek to 4000 ms,
        // starts it again from near 0. The noisy-output broadcast goes through the context, not
        // the local manager, and it pauses playback.
        service.seekTo(4000);
        start(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue("restarted from the start", service.getCurrentPosition() < 1000);

        context.sendBroadcast(new Intent("android.media.AUDIO_BECOMING_NOISY"));
        idle();
        assertTrue(service.isPaused());
    }
}
