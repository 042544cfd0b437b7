/*
 * Runs Downloader and WebCache against a local HttpServer with three paths. /file sends a fixed
 * 200 KiB body, /missing answers 404, and /slow sends 64 KiB, then waits on a latch before sending
 * the rest. ResultListener stores the finished or cancelled result, and waitForResult polls for
 * either while idling the main looper. The tests check the cache lookup before and after a
 * download, the counts and files of a mixed batch, and that a cancel removes the file in progress.
 */
package com.dalrorio.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * Filled with i*31 cut to a byte, so comparing whole arrays catches shifted, dropped or
     * repeated chunks; for example, index 9 holds 279, stored as 23.
     */
    private static final byte[] BODY = new byte[200 * 1024];

    static {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31);
        }
    }

    private HttpServer mServer;
    private String mBase;
    private final CountDownLatch mGoOn = new CountDownLatch(1);
    private Downloader.DownloadResult mFinished;
    private Downloader.DownloadResult mCancelled;

    @Before
    public void startServer() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress(System.getProperty("drone.host", "127.0.0.1"), 0), 0);
        mServer.createContext("/file", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY);
            }
        });
        mServer.createContext("/missing", exchange -> {
            // A length of -1 sends headers with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mServer.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first 64 KiB are flushed so the client sees progress, while the handler
                // waits at most 10 s for mGoOn.
                out.write(BODY, 0, 64 * 1024);
                out.flush();
                mGoOn.await(10, TimeUnit.SECONDS);
                out.write(BODY, 64 * 1024, BODY.length - 64 * 1024);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        mServer.start();
        // Built from the bound address, so requests reach the same interface and the chosen port.
        mBase = "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        mServer.stop(0);
    }

    private class ResultListener extends Downloader.DefaultDownloadListener {
        @Override
        public void onFinished(Downloader.DownloadResult result) {
            mFinished = result;
        }

        @Override
        public void onCancelled(Downloader.DownloadResult result) {
            mCancelled = result;
        }
    }

    private final ResultListener mListener = new ResultListener();

    /**
     * Returns on a result or after 10 s without failing; the assertions that follow then fail on
     * the missing result.
     */
    private void waitForResult() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (mFinished == null && mCancelled == null && System.currentTimeMillis() < deadline) {
            // Idles the main looper in case the downloader posts its callbacks there.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void webCacheServesTheFileOnceDownloaded() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebCache cache = WebCache.getInstance(context);
        String url = mBase + "/file";
        // Nothing is cached before the download, and right after cacheFile returns the file is
        // still not cached.
        assertNull(cache.getCache(url));

        cache.cacheFile(url, mListener);
        assertNull(cache.getCache(url));
        waitForResult();

        // Once the listener has a result, the cache returns a file holding the full body.
        File file = cache.getCache(url);
        assertNotNull(file);
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void countsFailuresCopiesCachedFilesAndNamesTheUrls() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // The lookup passed to download maps cachedUrl to this file, so that URL is copied locally
        // instead of fetched.
        File cached = new File(dir, "big_image_cache");
        Files.write(cached.toPath(), new byte[]{1, 2, 3});
        final String cachedUrl = mBase + "/not-fetched.jpg";
        // Three outcomes: /file downloads, /missing fails with 404, and cachedUrl is served from
        // the cached file.
        List<String> urls = Arrays.asList(mBase + "/file", mBase + "/missing", cachedUrl);
        List<File> files = Arrays.asList(new File(dir, "a"), new File(dir, "b"), new File(dir, "c"));

        new Downloader(mListener).download(urls, files, url -> url.equals(cachedUrl) ? cached : null);
        waitForResult();

        // total 3 is success 2 (one download and one copy) plus failed 1. filenames lists the URLs
        // in the order given.
        assertEquals(3, mFinished.total);
        assertEquals(2, mFinished.success);
        assertEquals(1, mFinished.failed);
        assertEquals(urls, mFinished.filenames);
        assertArrayEquals(BODY, Files.readAllBytes(files.get(0).toPath()));
        // The failed download leaves no file b behind.
        assertFalse(files.get(1).exists());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(files.get(2).toPath()));
    }

    @Test
    public void cancelStopsAndDropsThePartlyWrittenFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "slow");
        // Created without a listener; the one set next cancels on the first progress update.
        final Downloader downloader = new Downloader(null);
        downloader.setDownloadListener(new ResultListener() {
            @Override
            public void onUpdate(Downloader.DownloadProgress progress) {
                // Cancels before releasing the server, so the download stops while /slow still
                // holds back most of its body.
                downloader.cancel();
                mGoOn.countDown();
            }
        });

        downloader.download(Arrays.asList(mBase + "/slow", mBase + "/file"),
                Arrays.asList(file, new File(file.getParent(), "next")), null);
        waitForResult();

        // A cancel reports only through onCancelled, with no successful file. The partial slow
        // file is deleted, and the second URL is never written.
        assertNull(mFinished);
        assertEquals(0, mCancelled.success);
        assertFalse(file.exists());
        assertFalse(new File(file.getParent(), "next").exists());
    }
}
