/*
 * Exercises PS_HttpRetrieverV25 against a local HttpServer on a free port, records each listener
 * callback as a string, and idles the main looper until the task ends. The server's reply is
 * steered through volatile status and body fields, a /moved path that redirects, and a /slow path
 * held open by latches. The tests cover pending and promoted cache files, HTTP errors, redirects,
 * cache fallbacks when forced, failing or offline, bad parses, cancellation, and the MD5 names of
 * cache files.
 */
package com.sollario.httputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PS_HttpRetrieverV25Test {

    /**
     * The list is copy-on-write because callbacks may arrive on another thread while the test
     * thread is polling it.
     */
    static class Recorder implements PS_HttpRetrieverV25.HttpRetrieverListenerV25 {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void finished(String result, boolean fromCache) {
            events.add("finished " + result + " " + fromCache);
        }

        @Override
        public void failed(DownloaderException ex) {
            events.add("failed " + ex.getError() + " " + ex.getResponseCode());
        }

        @Override
        public void cancelled() {
            events.add("cancelled");
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * requestArrived opens once /slow is being served; release lets that request finish and is
     * also counted down after each test, so a held handler cannot block stopping the server.
     */
    private final CountDownLatch requestArrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server's handler thread reads these fields while the test thread
     * changes them between downloads.
     */
    private volatile int status = 200;
    private volatile String body = "v1";

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::respond);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void respond(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // A 301 with a relative Location; a length of -1 means the response has no body.
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().add("Location", "/feed");
            exchange.sendResponseHeaders(301, -1);
        } else {
            if (path.equals("/slow")) {
                requestArrived.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] bytes = body.getBytes();
            // Error statuses are sent with no body, so the retriever sees only the code.
            exchange.sendResponseHeaders(status, status >= 400 ? -1 : bytes.length);
            if (status < 400) exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private List<String> run(PS_HttpRetrieverV25 task, Recorder recorder) throws InterruptedException {
        task.execute();
        return await(recorder);
    }

    private static List<String> await(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, idling the main looper so posted callbacks run; failed
        // alone does not end the wait, because every failure here is followed by finished or
        // cancelled.
        while (System.currentTimeMillis() < end && !ended(recorder.events)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return recorder.events;
    }

    private static boolean ended(List<String> events) {
        // The run counts as ended only when the last event is cancelled or a finished.
        return !events.isEmpty() && (events.get(events.size() - 1).equals("cancelled") || events.get(events.size() - 1).startsWith("finished"));
    }

    private List<String> download(String url, boolean useCacheOffline, boolean forceUseCache, boolean useCacheOnFailedDownload) throws InterruptedException {
        Recorder recorder = new Recorder();
        // After the url come the cache folder and three flags: use the cache when offline, force
        // the cache, and use the cache when the download fails.
        return run(new PS_HttpRetrieverV25(context, url, "feeds", useCacheOffline, forceUseCache, useCacheOnFailedDownload, recorder), recorder);
    }

    private File file(String url, String suffix) {
        // Cache files are named by the MD5 of the normalised url inside the folder under the app's
        // files dir; the pending download adds the suffix .new and the promoted file has none.
        return new File(context.getFilesDir(), "feeds/" + PS_HttpRetrieverV25.makeMd5(PS_HttpUtils.normalizeUrl(url)) + suffix);
    }

    /** Downloads url and promotes it to the cache, as a caller does after a good parse. */
    private void cache(String url, String content) throws Exception {
        body = content;
        // fromCache false proves this content came from the network.
        assertEquals(List.of("finished " + content + " false"), download(url, true, false, false));
        new PS_HttpRetrieverV25(context, url, null).fileParsedCorrectly(context, url, "feeds", false);
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadIsKeptAsPendingThenPromotedAndReadBackByTheCallersUrl() throws Exception {
        // The space checks that the caller's url and the retriever's normalised copy reach the
        // same file.
        String url = base + "/feed a";
        assertEquals(List.of("finished v1 false"), download(url, true, false, false));
        assertEquals("v1", new String(Files.readAllBytes(file(url, ".new").toPath())));
        // A fresh download is stored only as the .new file; nothing is in the cache until it is
        // promoted.
        assertFalse(file(url, "").exists());

        PS_HttpRetrieverV25 settler = new PS_HttpRetrieverV25(context, url, null);
        // fileParsedCorrectly moves .new into the cache file, after which getFromDiskUsingUrl
        // reads it back by the caller's url.
        settler.fileParsedCorrectly(context, url, "feeds", false);
        assertFalse(file(url, ".new").exists());
        assertEquals("v1", settler.getFromDiskUsingUrl(context, url, "feeds"));
    }

    @Test
    public void httpErrorReportsItsErrorAndCodeThenCancelled() throws Exception {
        status = 404;
        // An HTTP error is reported twice, first with its status and code, then as
        // BADDOWNLOAD_NOCACHE with code 0, and the run ends in cancelled because there is no
        // cache.
        assertEquals(List.of("failed REQUEST_404 404", "failed BADDOWNLOAD_NOCACHE 0", "cancelled"), download(base + "/feed", true, false, false));
    }

    @Test
    public void movedPermanentlyIsFollowedFromTheRedirectBase() throws Exception {
        Recorder recorder = new Recorder();
        PS_HttpRetrieverV25 task = new PS_HttpRetrieverV25(context, base + "/moved", recorder);
        // The redirect target is resolved against this base, so the relative /feed reaches the
        // server's feed.
        task.setRedirectBaseUrl(base);
        assertEquals(List.of("finished v1 false"), run(task, recorder));
    }

    @Test
    public void cacheIsServedWhenForcedOfflineOrAfterAFailedDownload() throws Exception {
        String url = base + "/feed";
        cache(url, "cached");
        body = "pending";
        // This pending download is never promoted, so the forced-cache read below must still
        // return the promoted content.
        download(url, true, false, false);

        assertEquals(List.of("finished cached true"), download(url, false, true, false));
        // Forcing the cache for a url with no cache file fails with FILE_NOTFOUND and then
        // cancels.
        assertEquals(List.of("failed FILE_NOTFOUND 0", "cancelled"), download(base + "/other", false, true, false));

        status = 500;
        // With the failed-download fallback on, a 500 reports its code, then
        // FAILEDDOWNLOAD_GIVINGCACHE, then the cached content.
        assertEquals(List.of("failed REQUEST_INTERNALSERVERERROR 500", "failed FAILEDDOWNLOAD_GIVINGCACHE 0", "finished cached true"),
                download(url, false, false, true));

        goOffline();
        // Offline with the offline-cache flag on, a cached url is served after
        // NO_NETWORK_WITHCACHE, while an uncached one cancels after NO_NETWORK_NOCACHE.
        assertEquals(List.of("failed NO_NETWORK_WITHCACHE 0", "finished cached true"), download(url, true, false, false));
        assertEquals(List.of("failed NO_NETWORK_NOCACHE 0", "cancelled"), download(base + "/other", true, false, false));
    }

    @Test
    public void badParseServesTheCacheAndDropsOnlyTheDownload() throws Exception {
        String url = base + "/feed";
        cache(url, "good");
        body = "bad";
        download(url, true, false, false);
        Recorder recorder = new Recorder();
        // A bad parse deletes the pending download and hands the listener the cached copy as
        // finished from cache.
        new PS_HttpRetrieverV25(context, url, recorder).fileDidNotParse(context, url, "feeds", true);
        assertFalse(file(url, ".new").exists());

        download(url, true, false, false);
        // The longer overload, with these two extra flags, reports BADDOWNLOAD_NOCACHE instead,
        // yet the cache file survives both calls.
        new PS_HttpRetrieverV25(context, url, recorder).fileDidNotParse(context, url, "feeds", true, false, true);
        assertEquals(List.of("finished good true", "failed BADDOWNLOAD_NOCACHE 0"), recorder.events);
        assertFalse(file(url, ".new").exists());
        assertTrue(file(url, "").exists());
    }

    @Test
    public void badBackupIsDeleted() throws Exception {
        String url = base + "/feed";
        cache(url, "broken");
        // A backup that does not parse is removed from the cache itself.
        new PS_HttpRetrieverV25(context, url, null).fileBackupDidNotParse(context, url, "feeds", true);
        assertFalse(file(url, "").exists());
    }

    @Test
    public void cancelDownloadGivesCancelled() throws Exception {
        Recorder recorder = new Recorder();
        PS_HttpRetrieverV25 task = new PS_HttpRetrieverV25(context, base + "/slow", recorder);
        task.execute();
        assertTrue(requestArrived.await(10, TimeUnit.SECONDS));
        // Cancels while the server is holding the request open; after release the only event is
        // cancelled, with no finished or failed.
        task.cancelDownload();
        release.countDown();
        assertEquals(List.of("cancelled"), await(recorder));
    }

    @Test
    public void urlsThatDifferInAMultiByteCharacterHashApart() {
        // Urls that differ only in one non-ASCII character must still get different cache names.
        assertNotEquals(PS_HttpRetrieverV25.makeMd5("http://x/\u00e4"), PS_HttpRetrieverV25.makeMd5("http://x/\u00f6"));
    }
}
