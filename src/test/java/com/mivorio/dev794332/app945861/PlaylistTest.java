/*
 * Exercises Playlist, its PlaylistExpander builder, its PlaylistLoader file store and AudioItem
 * parceling, without any service. Most tests start from threeTracks(), step or shuffle the built
 * list and check getCurrentIndex, where -1 means the list has ended. The save test writes through
 * a loader built on a playlist and reads back through an empty loader, whose createPlaylist gives
 * the result. Cancellation is tested on both the loader and the expander, and each then yields
 * null.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track 0 is an asset, track 1 is remote and track 2 is a live stream; the four arrays are
     * matched by position.
     */
    private static Playlist.PlaylistExpander threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "Title");
        expander.folder = "Page/playlist_1";
        return expander.addTracks(new String[]{"a.ogg", "http://127.0.0.1/b.mp3", "http://127.0.0.1/live"},
                new String[]{"A", "B", "C"}, new String[]{"a", "b", "c"}, new String[]{"asset", "remote", "stream"});
    }

    @Test
    public void stepsByRepeatMode() {
        Playlist playlist = threeTracks().build();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual Next at the end stays", 2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals("the list is over", -1, playlist.getCurrentIndex());

        // ONE_TRACK repeats only on completion; a manual Next still moves on, from 1 to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: completion at 2 goes to 0, and previous at 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // With OFF, previous at the first track stays there instead of wrapping.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = threeTracks().build();
        Playlist copy = threeTracks().build();
        // Two lists built alike share an order before any shuffle, so hasSameOrder compares track
        // order across separate objects.
        assertTrue(playlist.hasSameOrder(copy));
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The test counts the current index and the next two as three distinct tracks, and a third
        // completion ends the list.
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        seen.add(playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        seen.add(playlist.getCurrentIndex());
        assertEquals(3, seen.size());
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void savedAndLoadedKeepsTheList() throws Exception {
        Playlist.PlaylistExpander expander = threeTracks();
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = expander.build();
        playlist.setCurrentIndex(2);
        // Index 2, repeat and shuffle are set before saving to check that all three survive the
        // file.
        new Playlist.PlaylistLoader(playlist).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        assertFalse(loader.isCancelled() || loader.hasFailed());
        // The timestamp read from the file equals the playlist's expandedMillis.
        assertEquals(playlist.expandedMillis, loader.timestamp);
        Playlist loaded = loader.createPlaylist(context);
        assertEquals("list", loaded.id);
        assertEquals("Page/playlist_1", loaded.folder);
        assertEquals("Title", loaded.title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.hasSameOrder(playlist));
        assertTrue(loaded.getTrack(2).trackType.isLiveStream());
        assertTrue(loaded.getTrack(0).isAsset());
    }

    @Test
    public void cancelledReadReportsCancelled() throws Exception {
        new Playlist.PlaylistLoader(threeTracks().build()).save(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // Setting CANCELLED before load makes load report cancelled, and createPlaylist then
        // returns null.
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(context, "list.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.createPlaylist(context));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileThrowsFileNotFound() throws Exception {
        // A missing file surfaces as FileNotFoundException thrown from load.
        new Playlist.PlaylistLoader().load(context, "none.json");
    }

    @Test
    public void cancelledExpansionBuildsNothing() {
        Playlist.PlaylistExpander expander = threeTracks();
        // Cancelling before build makes build return null.
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/b.mp3", "B", "b", AudioItem.TrackType.REMOTE);
        // year is set after the constructor, so the test checks that the parcel carries it too.
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Reading starts where writing ended unless the position is rewound to 0.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameTrack(item));
        assertEquals("2001", copy.year);
        assertEquals("B", copy.title);
        assertTrue(copy.isRemote());
    }
}
