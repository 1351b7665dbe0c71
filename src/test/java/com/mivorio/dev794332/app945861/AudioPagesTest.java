/*
 * Drives each of three audio pages through Robolectric. setUp serves a remote track from a local
 * HTTP server and saves a four-track playlist, unless the test name starts with firstStart. It
 * then builds the page's activity, takes it through setup and runs the service host. Helpers lay
 * out the list, build a row's context menu and pick entries by group and position. Tests assert on
 * views, toasts, the player and the cache that the host exposes, and host.run() follows every
 * action whose outcome is checked there. tearDown stops the page and the server after each test.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each audio page as the app starts it: its manager loads the saved playlist, whose remote track
 * and live stream are served on 127.0.0.1. The pages come from one template, but each runs its own
 * code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioPagesTest {

    /**
     * Each row is a page class name and the two bundled tone files of its playlist; the {0}
     * pattern puts the class name into each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][]{
                {"Audio505106", "tone_a.wav", "tone_c.wav"},
                {"Audio505107", "tone_g.wav", "tone_b.wav"},
                {"Audio505109", "tone_d.wav", "tone_f.wav"}});
    }

    private final String name;
    private final String[] tones;

    /**
     * The runner passes each row's three values in order; the tones are kept by index, so setUp
     * uses both and ringtoneIsSet measures tones[1], the second track.
     */
    public AudioPagesTest(String name, String firstTone, String secondTone) {
        this.name = name;
        this.tones = new String[]{firstTone, secondTone};
    }

    /**
     * Read in setUp, so that tests whose names begin with firstStart skip saving the playlist.
     */
    @Rule
    public final TestName test = new TestName();
    private HttpServer server;
    private String base;
    private ServiceHost host;
    private ActivityController<? extends Activity> controller;
    private Activity page;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Mounted external storage lets downloads and ringtones be written, and the media info
        // provider gives every data source a 2000 ms duration with no preparation delay, so
        // playback needs no real media.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/evening.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4096]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new ServiceHost();
        // For Audio505106, substring(5) gives 505106 and the id playlist_945861_794332_505106;
        // folder and owner class tie the expander to that page's asset folder and class.
        String id = "playlist_945861_794332_" + name.substring(5);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
        expander.folder = name + "/" + id;
        expander.ownerClassName = "com.mivorio.dev794332.app945861." + name;
        // A first start has no saved list: its manager expands the page's own arrays.
        if (!test.getMethodName().startsWith("firstStart")) {
            // The four parallel arrays give each track's source, title, a text and kind: two
            // bundled tones, the served file and a stream. The list is saved under the page name
            // plus _playlist.json before the activity exists, so it is already there when the page
            // starts.
            new Playlist.PlaylistLoader(expander.addTracks(
                    new String[]{tones[0], tones[1], base + "/evening.mp3", base + "/live"},
                    new String[]{"First", "Second", "Evening", "Live Radio"},
                    new String[]{"1", "2", "A remote track", "A live stream"},
                    new String[]{"asset", "asset", "remote", "stream"}).build()).save(host.context, name + "_playlist.json");
        }

        // setup() takes the activity through create, start and resume; loading the class by name
        // lets one test body serve all three pages.
        controller = Robolectric.buildActivity(Class.forName(expander.ownerClassName).asSubclass(Activity.class)).setup();
        page = controller.get();
        // Runs the host after the page has started, so that showsTheLoadedTracks finds all four
        // saved tracks in the list without further steps.
        host.run();
        list = page.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        // A page left started would go on answering the next test's broadcasts.
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /**
     * A RecyclerView creates view holders only during layout, so the list is measured and laid out
     * at 480 by 2000 pixels first; without that, findViewHolderForAdapterPosition returns null and
     * this line throws.
     */
    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The item's id carries the row position and its group picks the entry. The page must report
     * the item as handled, and host.run() then lets the work it started finish before the caller
     * asserts.
     */
    private void select(int group, int position) throws Exception {
        MenuItem item = new MenuBuilder(page).add(group, position, 0, "entry");
        assertTrue(page.onContextItemSelected(item));
        host.run();
    }

    /**
     * Builds the row's own context menu and reports whether any entry belongs to the group, so a
     * test can see which entries a row offers in its current state; an empty menu gives false.
     */
    private boolean offers(int group, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsTheLoadedTracks() {
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("First", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live Radio", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tapPlaysTheTrackAndShowsPlaying() throws Exception {
        row(1).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("Second", host.audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals("Second", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
    }

    /**
     * Three taps on the repeat indicator cycle through current song, all songs and off, each
     * announced by a toast. Shuffle is then stored as SHUFFLE under PLAYLIST_MODE in the page's
     * shared preferences file.
     */
    @Test
    public void repeatAndShuffleCycle() {
        View repeat = page.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(page.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(page.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals(page.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(page.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", page.getSharedPreferences("com.mivorio.dev794332.app945861.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));
    }

    /**
     * The tags are keyed by the remote URI, so the info dialog for row 2 can show them. Row 3 is
     * the stream, whose lookup fails, so only a toast appears.
     */
    @Test
    public void trackInfoOfATaggedRemoteFileAndOfAFailingStream() throws Exception {
        String uri = base + "/evening.mp3";
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dusk");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        select(6, 2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Evening", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Dusk", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        select(6, 3);
        assertEquals(page.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneIsSet() throws Exception {
        // The permission is granted on the host context so that the ringtone can be written. The
        // stored ringtone's content must then be exactly as long as the second tone file in the
        // page's asset folder.
        shadowOf(host.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 1);
        String ringtone = Settings.System.getString(page.getContentResolver(), Settings.System.RINGTONE);
        assertNotNull(ringtone);
        try (java.io.InputStream sound = page.getContentResolver().openInputStream(android.net.Uri.parse(ringtone))) {
            assertEquals(new File("src/main/assets/" + name + "/playlist_945861_794332_" + name.substring(5) + "/" + tones[1]).length(),
                    sound.readAllBytes().length);
        }
    }

    private String label(int position) {
        return ((TextView) row(position).findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void downloadCachesTheRemoteTrackAndDeleteRemovesIt() throws Exception {
        // Group 12 is offered for the remote track but not for the stream. After it, the kept file
        // holds all 4096 served bytes, the row reads Downloaded and group 19 appears. Picking
        // group 19 removes the file and the cache entry and clears the label.
        assertTrue(offers(12, 2));
        assertFalse(offers(12, 3));
        select(12, 2);
        String uri = base + "/evening.mp3";
        File file = new File(host.cache.getItemPath(uri));
        assertEquals(4096, file.length());
        assertTrue(offers(19, 2));
        assertEquals("Downloaded", label(2));

        select(19, 2);
        assertFalse(file.exists());
        assertFalse(host.cache.isInCache(uri));
        assertEquals("", label(2));
    }

    @Test
    public void theRowOfTheTrackPlayingFollowsThePlayer() throws Exception {
        // The row state follows the player: it reads Playing while group 16 is offered, and Paused
        // once the pause button is pressed, with group 17 offered in place of group 16.
        row(2).performClick();
        host.run();
        assertEquals("Playing", label(2));
        assertTrue(offers(16, 2));
        page.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals("Paused", label(2));
        assertFalse(offers(16, 2));
        assertTrue(offers(17, 2));
    }

    @Test
    public void rotationWhileABundledTracksInfoLoadsShowsItOnceThePlaylistIsBack() throws Exception {
        // The lookup has not finished when the page turns.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        // The info entry for row 0 is picked while the executor drops every task. Tasks run at
        // once again before the recreation, so the lookup made after the page comes back
        // completes.
        assertTrue(page.onContextItemSelected(new MenuBuilder(page).add(6, 0, 0, "entry")));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        page = controller.get();
        // The system restores the progress dialog before the playlist is back; Robolectric's
        // activity keeps no managed dialogs across a recreation, so the test shows it again.
        page.showDialog(3);
        // Once the host has run, the playlist is back and the dialog shows the first track's
        // title.
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("First", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void playOnAFreshPageStartsTheFirstTrackAndPlayAfterPauseResumes() throws Exception {
        // Play with no track chosen starts track 0. Advancing the main looper by 1000 ms moves the
        // position to at least 1000 before the pause, and play then resumes from that position
        // rather than from the start.
        page.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals("First", host.audio.getCurrentItem().title);

        shadowOf(page.getMainLooper()).idleFor(Duration.ofMillis(1000));
        page.findViewById(R.id.pause).performClick();
        host.run();
        int paused = host.audio.getCurrentPosition();
        assertTrue(paused >= 1000);
        page.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertTrue(host.audio.getCurrentPosition() >= paused);
    }

    @Test
    public void firstStartPlaysFromThePagesArraysAndTheNotificationOpensThePage() throws Exception {
        // With no saved list, the first row's title comes from the page's own <name>_track_titles
        // array. The foreground notification's content intent must reopen this page class with
        // fromNotification set to true.
        row(0).performClick();
        host.run();
        assertEquals(page.getResources().getStringArray(page.getResources().getIdentifier(name + "_track_titles", "array", page.getPackageName()))[0],
                host.audio.getCurrentItem().title);
        Intent open = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(page.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aKeptDownloadPlaysAndRingsWithTheServerStopped() throws Exception {
        // The track is kept before the server stops. Playing it must therefore use the kept file
        // as its data source, and the ringtone must hold its 4096 bytes.
        select(12, 2);
        String kept = host.cache.getItemPath(base + "/evening.mp3");
        server.stop(0);
        row(2).performClick();
        host.run();
        assertTrue(host.audio.isPlaying());
        assertEquals(DataSource.toDataSource(kept), shadowOf(host.audio.player).getDataSource());

        shadowOf(host.context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 2);
        String ringtone = Settings.System.getString(page.getContentResolver(), Settings.System.RINGTONE);
        try (java.io.InputStream sound = page.getContentResolver().openInputStream(android.net.Uri.parse(ringtone))) {
            assertEquals(4096, sound.readAllBytes().length);
        }
    }
}
