/*
 * Tests the file downloader and the audio cache service against a local HTTP server. The server
 * sends 3 MiB bodies in 64 KiB chunks, answers /missing.mp3 with 404 and labels .html paths as
 * text/html. Every download and cache local broadcast is recorded under a short name such as
 * FileDownloader.DOWNLOADED, and tests compare those lists after idling the main looper. In the
 * cancel test, /slow.mp3 is held partway through until the test counts down a latch.
 */
package com.mivorio.dev794332.app945861;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndCacheTest {

    private static final String EXTRA = "com.mivorio.dev794332.app945861.extra.";
    /**
     * 3 * 1048576 is 3145728 bytes, sent as 48 chunks of 65536.
     */
    private static final int SIZE = 3 * 1048576;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of -1 sends the headers with no body.
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                byte[] chunk = new byte[65536];
                for (int sent = 0; sent < SIZE; sent += chunk.length) {
                    // Short of the first progress report, so a slow download runs until the
                    // test lets it go on.
                    if (path.equals("/slow.mp3") && sent == 16 * chunk.length) {
                        cancelled.await(10, TimeUnit.SECONDS);
                    }
                    out.write(chunk);
                }
            } catch (Exception e) {
                // The client stopped reading.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each action is the downloader's or the cache's broadcast prefix plus one state name.
        for (String name : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.mivorio.dev794332.app945861.FileDownloader.broadcast." + name);
        }
        for (String name : new String[]{"DOWNLOADED", "DOWNLOADING", "LOADED", "SAVED", "DELETED", "ERROR", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.mivorio.dev794332.app945861.AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // The first 32 characters are the prefix com.mivorio.dev794332.app945861., so an
                // action ending FileDownloader.broadcast.PROGRESS is recorded as
                // FileDownloader.PROGRESS.
                broadcasts.add(action.substring(32).replace("broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Names the source on the local server and the target path, asks for audio and lists text/html
     * as a type to refuse.
     */
    private Intent download(String name, File to) {
        return new Intent().putExtra(EXTRA + "FROM_URI", base + "/" + name).putExtra(EXTRA + "TO_PATH", to.getPath())
                .putExtra(EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private FileDownloader downloader() {
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void downloadWritesTheFileWithProgress() {
        File to = new File(context.getFilesDir(), "track.mp3");
        // onHandleIntent runs on the test thread, so the file is complete when it returns. idle()
        // then delivers the local broadcasts, which for 3 MiB are DOWNLOADING, two PROGRESS and
        // DOWNLOADED.
        downloader().onHandleIntent(download("track.mp3", to));
        idle();
        assertEquals(SIZE, to.length());
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.PROGRESS", "FileDownloader.PROGRESS",
                "FileDownloader.DOWNLOADED"), broadcasts);
    }

    @Test
    public void refusedTypeAndMissingFileSendError() {
        File to = new File(context.getFilesDir(), "page.html");
        // page.html arrives as text/html, a refused type, and missing.mp3 as 404; each gives
        // DOWNLOADING then ERROR and leaves no file behind.
        downloader().onHandleIntent(download("page.html", to));
        downloader().onHandleIntent(download("missing.mp3", to));
        idle();
        assertFalse(to.exists());
        assertEquals(Arrays.asList("FileDownloader.DOWNLOADING", "FileDownloader.ERROR",
                "FileDownloader.DOWNLOADING", "FileDownloader.ERROR"), broadcasts);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndTheOneQueuedBehindStillRuns() throws Exception {
        File slow = new File(context.getFilesDir(), "slow.mp3");
        File next = new File(context.getFilesDir(), "track.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        // Both downloads are queued through onStartCommand and run one after the other off the
        // test thread. Waiting until progressListener is set makes sure the slow one is in
        // progress before the cancel for its URI arrives.
        downloader.onStartCommand(download("slow.mp3", slow), 0, 1);
        downloader.onStartCommand(download("track.mp3", next), 0, 2);
        while (downloader.progressListener == null) {
            Thread.sleep(10);
        }
        downloader.onStartCommand(new Intent(FileDownloader.CANCEL).putExtra(EXTRA + "FROM_URI", base + "/slow.mp3"), 0, 3);
        if (shadowOf(downloader).isStoppedBySelf()) {
            // The system ends a service that stopped itself.
            controller.destroy();
        }
        // Counting down the latch lets the slow response go on. The loop then waits up to 500
        // rounds of 20 ms, about 10 seconds, idling each time so broadcasts arrive, until
        // DOWNLOADED appears.
        cancelled.countDown();
        for (int wait = 0; !broadcasts.contains("FileDownloader.DOWNLOADED") && wait < 500; wait++) {
            Thread.sleep(20);
            idle();
        }
        // The cancelled file is gone, the queued file is complete and DOWNLOADED comes last; the
        // broadcast list is the failure message of the size check.
        assertFalse(slow.exists());
        assertEquals(broadcasts.toString(), SIZE, next.length());
        assertTrue(broadcasts.contains("FileDownloader.CANCELLED"));
        assertEquals("FileDownloader.DOWNLOADED", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void aCancelWithNoExtrasIsReported() {
        // Even a cancel that names no URI is answered with a CANCELLED broadcast.
        downloader().onStartCommand(new Intent(FileDownloader.CANCEL), 0, 1);
        idle();
        assertEquals(Arrays.asList("FileDownloader.CANCELLED"), broadcasts);
    }

    @Test
    public void cacheDownloadsSavesLoadsAndDeletes() throws Exception {
        String uri = base + "/track.mp3";
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // A ServiceHost run follows each step, so the selected cache and the download have taken
        // effect before the next assertions.
        cache.selectCache("page_cache.dat");
        new ServiceHost().run();
        assertTrue(cache.download(uri));
        new ServiceHost().run();
        String path = cache.getItemPath(uri);
        assertEquals(SIZE, new File(path).length());
        assertTrue(cache.isInCache(uri));
        assertTrue(broadcasts.containsAll(Arrays.asList("AudioCache.DOWNLOADING", "AudioCache.DOWNLOADED", "AudioCache.SAVED")));
        // A track already kept starts no download, so the downloading notification goes.
        assertTrue(cache.download(uri));
        idle();
        assertEquals("AudioCache.ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // After registerMap with null, a fresh service selecting the same name must still know the
        // item, its path and its DOWNLOADED state.
        AudioCacheService.registerMap("page_cache.dat", null);
        AudioCacheService reopened = Robolectric.buildService(AudioCacheService.class).create().get();
        reopened.selectCache("page_cache.dat");
        new ServiceHost().run();
        assertTrue(reopened.isInCache(uri));
        assertEquals(path, reopened.getItemPath(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, reopened.getItem(uri).state);

        assertTrue(reopened.deleteCache(uri));
        // The loop waits up to 100 rounds of 20 ms for the file to disappear after deleteCache
        // returns, then idles so the DELETED broadcast arrives.
        for (int wait = 0; new File(path).exists() && wait < 100; wait++) {
            Thread.sleep(20);
        }
        idle();
        assertFalse(new File(path).exists());
        assertFalse(reopened.isInCache(uri));
        assertEquals("AudioCache.DELETED", broadcasts.get(broadcasts.size() - 1));
    }
}
