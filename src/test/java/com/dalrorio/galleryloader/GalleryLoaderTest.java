/*
 * Tests three loader rules on their own, without the gallery screens: RemoteBigImageLoader must
 * drop an HTTP download cut short, RemoteFile.fetch must read an FTP URL with no user or password
 * from an MR100 drone, and LocalThumbnailLoader must keep the newest picture asked for in a reused
 * ImageView. Before each test an HttpServer is bound on the drone.host system property at a free
 * port, and it is stopped after each test.
 */
package com.dalrorio.galleryloader;

import static com.dalrorio.testing.DroneTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dalrorio.testing.DroneTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import standin.drone.DroneStandIn;

/**
 * The loaders' rules that the gallery screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryLoaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private HttpServer mServer;
    private String mBase;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; mBase reads it back from the bound address.
        mServer = HttpServer.create(new InetSocketAddress(System.getProperty("drone.host"), 0), 0);
        // announces 4096 bytes and breaks off after 1024
        mServer.createContext("/cut.jpg", exchange -> {
            // 4096 is announced as the length, but only 1024 bytes are ever written.
            exchange.sendResponseHeaders(200, 4096);
            exchange.getResponseBody().write(new byte[1024]);
            exchange.getResponseBody().flush();
            try {
                exchange.close();
            } catch (RuntimeException e) {
                // the server complains of the missing bytes and drops the connection
            }
        });
        mServer.start();
        mBase = "http://" + System.getProperty("drone.host") + ":" + mServer.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once with no grace period.
        mServer.stop(0);
    }

    @Test
    public void anImageCutOffMidwayFailsAndLeavesNothingInTheCache() throws Exception {
        RemoteBigImageLoader loader = new RemoteBigImageLoader(mContext);
        // Pointing the loader at the shared cache folder lets the test check that nothing was left
        // there.
        loader.setCachedDir(GalleryFileManager.getCacheFilePath());
        // The sentinel tells "callback not yet called" apart from "called with a null bitmap".
        final Object[] loaded = {"none"};
        String url = mBase + "/cut.jpg";

        loader.downloadImage(url, true, new AsyncBigImageLoader.ImageCallback() {
            @Override
            public void onImageLoaded(Bitmap bmp, String u) {
                loaded[0] = bmp;
            }

            @Override
            public void onProgressUpdate(int progress) {
            }
        });
        await(() -> !"none".equals(loaded[0]), 10);

        // The cut download must yield a null bitmap, no cache entry and an empty cache folder.
        assertNull(loaded[0]);
        assertNull(loader.getCache(url));
        assertEquals(0, new File(GalleryFileManager.getCacheFilePath()).list().length);
    }

    @Test
    public void fetchesAnFtpFileWhoseUrlHasNoCredentials() throws Exception {
        File media = new File(mContext.getCacheDir(), "drone");
        DroneStandIn drone = DroneTestSupport.startDrone(DroneStandIn.Camera.MR100, media);
        try {
            // The file is written after the drone starts, into the folder it serves.
            Files.write(new File(media, "photo/a.jpg").toPath(), new byte[1000]);
            File copy = new File(mContext.getCacheDir(), "a.jpg");
            // The URL has no user:password part, so fetch has to work without credentials; 1000
            // bytes in means 1000 bytes out.
            assertTrue(RemoteFile.fetch("ftp://" + drone.host + "/photo/a.jpg", copy, null));
            assertEquals(1000, copy.length());
        } finally {
            // The drone is stopped even when an assertion fails.
            drone.stop();
        }
    }

    @Test
    public void aReusedCellKeepsItsNewerPicture() throws Exception {
        File older = photo("older.jpg", 300);
        File newer = photo("newer.jpg", 200);
        LocalThumbnailLoader loader = new LocalThumbnailLoader(mContext);
        ImageView other = new ImageView(mContext);
        // Loading the newer file into another view first puts it in MemoryCache, so the cell can
        // be given it straight from the cache.
        loader.DisplayImage(newer.getPath(), other, false);
        await(() -> MemoryCache.getInstance().get(newer.getPath()) != null, 10);

        // the cell asks for the older file, is reused for the newer one at once, and the
        // older one's thumbnail is made only afterwards
        ImageView cell = new ImageView(mContext);
        loader.DisplayImage(older.getPath(), cell, false);
        loader.DisplayImage(newer.getPath(), cell, false);
        await(() -> MemoryCache.getInstance().get(older.getPath()) != null, 10);
        // Running the main looper's pending posts lets any late result for the older file land
        // before the assertion.
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame demands the very bitmap cached for the newer file, not an equal one.
        assertSame(MemoryCache.getInstance().get(newer.getPath()),
                ((BitmapDrawable) cell.getDrawable()).getBitmap());
    }

    private File photo(String name, int width) throws Exception {
        // Writes a width x 100 JPEG at quality 90 into the save folder, making its parent folders
        // if needed.
        File file = new File(GalleryFileManager.getSaveImagePath(), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, 100, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
