/*
 * Runs the same five tests against each of six page-specific playlist managers, each an
 * IntentService found by reflection from the page name. Every test drives a manager by calling its
 * onHandleIntent directly with an action intent built from the page prefix, then idles the main
 * looper so local broadcasts reach the broadcasts list. Results are read two ways: the STATUS
 * string the manager leaves in a SharedPreferences file named after the prefix, and the action
 * suffix of the latest broadcast. Playlists are first written to a file with PlaylistLoader.save,
 * and the manager is then asked to LOAD or EXPAND that file.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each of the six playlist managers, through its own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys carry no page name, unlike the actions and broadcasts built from prefix, so every
     * manager reads FILENAME and the other extras under the same keys.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app945861.PlaylistManager.extra.";

    /**
     * The name pattern labels each run with its page name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each entry must have a class named the page plus "_PlaylistManager" in this package, or
        // setUp fails at Class.forName.
        return Arrays.asList(new Object[][]{{"Audio505105"}, {"Audio505106"}, {"Audio505107"},
                {"Audio505108"}, {"Audio505109"}, {"Audio519407"}});
    }

    private final String page;
    private final String prefix;
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered in setUp fills this in delivery order. The helpers read its last
     * entry, and it stays empty until the first broadcast.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagersTest(String page) {
        this.page = page;
        // For Audio505105 this is "com.mivorio.dev794332.app945861.Audio505105.PlaylistManager.",
        // so LOAD is sent as that plus "action.LOAD" and errors come back as that plus
        // "broadcast.ERROR".
        this.prefix = "com.mivorio.dev794332.app945861." + page + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        // create() runs the service's onCreate. No intent is started, since handle() calls
        // onHandleIntent itself.
        manager = (IntentService) Robolectric.buildService(Class.forName(
                "com.mivorio.dev794332.app945861." + page + "_PlaylistManager").asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these five broadcast actions reach the list; a manager broadcasting anything else
        // goes unrecorded.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(String action, Intent extras) throws Exception {
        // onHandleIntent is protected, so reflection is needed. Calling it here runs the work
        // synchronously on the test thread instead of on the IntentService worker.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, new Intent(prefix + "action." + action).putExtras(extras));
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // this idle the list would still be empty when a test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void load(String filename) throws Exception {
        handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename));
    }

    private String status() {
        // The preferences file is the prefix without its trailing dot. The result is null if the
        // manager never wrote STATUS.
        return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private String lastBroadcast() {
        // Strips prefix and "broadcast.", so "...broadcast.PLAYLIST_SAVED" reads as
        // PLAYLIST_SAVED. It throws if nothing was broadcast.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(prefix.length() + "broadcast.".length());
    }

    /**
     * Builds a playlist without calling addTracks. expandedMillis is the value the load tests vary
     * to get FRESH or STALE.
     */
    private static Playlist seed(long expandedMillis) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("seed", "Seed");
        expander.folder = "Page/seed";
        expander.ownerClassName = "Page";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = expander.build();
        playlist.expandedMillis = expandedMillis;
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        new Playlist.PlaylistLoader(seed(System.currentTimeMillis())).save(context, "list.json");
        load("list.json");
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        // The first broadcast is the load itself, and it names the loaded playlist by id.
        assertEquals("seed", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void oldPlaylistIsStale() throws Exception {
        // 2 * 86400000 ms puts the list two days back, old enough for the manager to report it
        // STALE and not load it.
        new Playlist.PlaylistLoader(seed(System.currentTimeMillis() - 2 * 86400000L)).save(context, "list.json");
        load("list.json");
        assertEquals("STALE", status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    /**
     * Every manager is fed the Audio505106 arrays. SAVE_AFTER_EXPANDING makes the manager write
     * expanded.json after building, which is why the test expects SAVED.
     */
    private void expand() throws Exception {
        handle("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio505106_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio505106_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio505106_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio505106_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandBuildsAndSavesTheListAndHandsItToAWaitingPlay() throws Exception {
        new Playlist.PlaylistLoader(seed(System.currentTimeMillis())).save(context, "seed.json");
        load("seed.json");
        // A play that waits for this list, as the audio service keeps it until the list is back.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().onStartCommand(new Intent(audio.get().getPlayAction()).putExtra(AudioService.EXTRA + "PLAYLIST_ID", "seed"), 0, 1);
        expand();
        // Five matches the entries in those arrays, so the waiting play received the expanded list
        // and not the trackless seed.
        assertEquals(5, audio.get().getPlaylist().getTrackCount());
        audio.destroy();
        assertEquals("SAVED", status());
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        // 10 is the length of "broadcast.". The second-last broadcast is EXPANDED, so it is sent
        // before SAVED.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction().substring(prefix.length() + 10));

        // A fresh loader reads expanded.json back to show that the save kept id, folder, owner and
        // shuffle mode from the seed while adding the five tracks.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "expanded.json");
        Playlist expanded = loader.createPlaylist(context);
        assertEquals("seed", expanded.id);
        assertEquals("Page/seed", expanded.folder);
        assertEquals("Page", expanded.ownerClassName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(5, expanded.getTrackCount());
        assertTrue(expanded.getTrack(4).trackType.isLiveStream());
    }

    @Test
    public void cancelDuringAJobReportsCancelledOnce() throws Exception {
        new Playlist.PlaylistLoader(seed(System.currentTimeMillis())).save(context, "list.json");
        load("list.json");
        // The cancel goes through onStartCommand, as the system would deliver it while a job runs.
        // The following load then reports CANCELLED_LOADING with an ERROR broadcast.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        load("list.json");
        assertEquals("CANCELLED_LOADING", status());
        assertEquals("ERROR", lastBroadcast());

        int sent = broadcasts.size();
        expand();
        assertEquals("CANCELLED_EXPANDING", status());
        // The cancelled state carries into the next job: the expand also ends cancelled and sends
        // exactly one broadcast.
        assertEquals(sent + 1, broadcasts.size());
    }

    @Test
    public void emptyFilenameReportsAnError() throws Exception {
        load("");
        assertEquals("ERROR_LOADING", status());
        assertEquals("ERROR", lastBroadcast());
    }
}
