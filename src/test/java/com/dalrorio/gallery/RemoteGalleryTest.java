/*
 * Runs the gallery against a DroneStandIn serving a fresh temporary folder, whose photo/ and
 * video/ folders and their thumb/ copies are filled through GalleryTests before each test starts
 * the drone as Camera.MR100 or Camera.NOVATEK. Each test opens the gallery once the device tab
 * shows the drone linked, then checks thumbnails, the viewer, downloads into the phone's save
 * folders, deletion on the drone, and the toasts on failure; downloaded files are compared byte
 * for byte with the drone's copies. The drone is stopped after every test.
 */
package com.dalrorio.gallery;

import static com.dalrorio.gallery.GalleryTests.dronePhoto;
import static com.dalrorio.gallery.GalleryTests.droneVideo;
import static com.dalrorio.gallery.GalleryTests.bytes;
import static com.dalrorio.gallery.GalleryTests.grid;
import static com.dalrorio.gallery.GalleryTests.longPress;
import static com.dalrorio.gallery.GalleryTests.openGallery;
import static com.dalrorio.gallery.GalleryTests.openPhoto;
import static com.dalrorio.gallery.GalleryTests.selectTab;
import static com.dalrorio.gallery.GalleryTests.thumbnailWidth;
import static com.dalrorio.gallery.GalleryTests.toastText;
import static com.dalrorio.testing.DroneTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrorio.airselfie2.MainActivity;
import com.dalrorio.airselfie2.R;
import com.dalrorio.gallery.details.ImageActivity;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.testing.DroneTestSupport;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import standin.drone.DroneStandIn;

/**
 * The drone's photos and videos in the gallery, against the drone stand-in: MR100 (FTP) and
 * Novatek (HTTP) where the app's path differs.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteGalleryTest {
    /**
     * A new folder per test, deleted afterwards, serves as the drone's media root.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    /**
     * Set only by openDroneGallery, so it stays null when a test fails before starting the drone;
     * stopDrone checks for that.
     */
    private DroneStandIn mDrone;

    @After
    public void stopDrone() {
        if (mDrone != null)
            mDrone.stop();
    }

    private MainActivity openDroneGallery(DroneStandIn.Camera camera) throws Exception {
        // The drone must be running before the gallery opens, since openGallery(true) waits for
        // the device tab to show it linked.
        mDrone = DroneTestSupport.startDrone(camera, mFolder.getRoot());
        return openGallery(true);
    }

    @Test
    public void mr100PhotosShowTheirThumbnailsFromFtp() throws Exception {
        dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        dronePhoto(mFolder.getRoot(), "IMG_0002.jpg");

        GridView grid = grid(openDroneGallery(DroneStandIn.Camera.MR100), 2);

        assertEquals("IMG_0002.jpg", grid.getItemAtPosition(0));
        // 160 is the thumb/ size, not the photo's 640, so thumbnails come from the thumb folder.
        assertEquals(160, thumbnailWidth(grid, 0));
        assertEquals(160, thumbnailWidth(grid, 1));
    }

    @Test
    public void novatekVideosShowThumbnailsFromHttpAndTheDownloadBadge() throws Exception {
        // droneVideo also writes VID_0001.jpg under video/thumb, which supplies the cell's
        // picture.
        droneVideo(mFolder.getRoot(), "VID_0001.MOV");
        MainActivity activity = openDroneGallery(DroneStandIn.Camera.NOVATEK);

        // Tab 1 is the drone's videos page.
        selectTab(activity, 1);
        GridView grid = grid(activity, 1);

        assertEquals(160, thumbnailWidth(grid, 0));
        View cell = grid.getChildAt(0);
        // The download badge shows while the video-badge view stays invisible in this case.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_download).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.item_video).getVisibility());
    }

    @Test
    public void mr100PhotoOpensFullScreenAndIsSaved() throws Exception {
        File photo = dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.MR100);
        GridView grid = grid(main, 1);

        ImageActivity viewer = openPhoto(main, grid, 0);
        ImageView image = viewer.findViewById(R.id.show_photo);
        // 640 shows the full photo was fetched, not its thumbnail.
        assertEquals(640, image.getDrawable().getIntrinsicWidth());

        shadowOf(viewer).clickMenuItem(R.id.action_download);

        File saved = new File(GalleryFileManager.getSaveImagePath(), "IMG_0001.jpg");
        // The saved copy must match the drone's file byte for byte, checked right after the click.
        assertArrayEquals(bytes(photo), bytes(saved));
        assertEquals(viewer.getString(R.string.gallery_operation_success), toastText());
    }

    @Test
    public void mr100SelectedFilesDownloadOverFtpWithProgress() throws Exception {
        File one = dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        File two = dronePhoto(mFolder.getRoot(), "IMG_0002.jpg");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.MR100);
        GridView grid = grid(main, 2);

        // In the drone's menu child 2 selects all and child 1 downloads, unlike the phone's menu.
        FloatingActionsMenu actions = longPress(grid, 0);
        actions.getChildAt(2).performClick(); // select all
        actions.getChildAt(1).performClick(); // download

        // The progress dialog is up as soon as the download starts.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> main.getString(R.string.gallery_operate_completed).equals(toastText()), 20);
        // The completed toast comes only after the progress dialog is dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        String saved = GalleryFileManager.getSaveImagePath();
        assertArrayEquals(bytes(one), bytes(new File(saved, "IMG_0001.jpg")));
        assertArrayEquals(bytes(two), bytes(new File(saved, "IMG_0002.jpg")));
    }

    @Test
    public void novatekSelectedVideoDownloadsOverHttpAndShowsAmongMyVideos() throws Exception {
        File video = droneVideo(mFolder.getRoot(), "VID_0001.MOV");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.NOVATEK);
        selectTab(main, 1);
        GridView grid = grid(main, 1);

        // The long press checks the single cell, so only that video is downloaded.
        longPress(grid, 0).getChildAt(1).performClick(); // download

        await(() -> main.getString(R.string.gallery_operate_completed).equals(toastText()), 20);
        assertArrayEquals(bytes(video),
                bytes(new File(GalleryFileManager.getSaveVideoPath(), "VID_0001.MOV")));
        // Tab 3 is the phone's videos; the downloaded file must appear there without reopening the
        // gallery.
        selectTab(main, 3);
        GridView local = main.findViewById(R.id.gridView);
        await(() -> local.getCount() == 1 && "VID_0001.MOV".equals(local.getItemAtPosition(0)), 20);
    }

    @Test
    public void selectedPhotoIsDeletedOnTheDrone() throws Exception {
        File one = dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        dronePhoto(mFolder.getRoot(), "IMG_0002.jpg");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.NOVATEK);
        GridView grid = grid(main, 2);

        // Cell 1 is IMG_0001.jpg; the delete must remove it from the drone's folder and drop it
        // from the grid.
        longPress(grid, 1).getChildAt(0).performClick(); // delete IMG_0001.jpg

        await(() -> main.getString(R.string.gallery_operate_completed).equals(toastText()), 20);
        assertFalse(one.exists());
        await(() -> grid.getCount() == 1 && "IMG_0002.jpg".equals(grid.getItemAtPosition(0)), 20);
    }

    @Test
    public void mr100DownloadWithNowhereToSaveSaysItFailed() throws Exception {
        dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.MR100);
        GridView grid = grid(main, 1);
        // the app's folder is taken by a file, so no save folder can be made under it
        File root = new File(GalleryFileManager.getSaveImagePath()).getParentFile();
        if (root.exists()) {
            // Reverse order visits children before their parents, so each folder is empty when
            // deleted.
            try (Stream<Path> all = Files.walk(root.toPath())) {
                all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        root.getParentFile().mkdirs();
        // createNewFile returns true only if nothing was left at that path, proving the plain file
        // now stands there.
        assertTrue(root.createNewFile());

        longPress(grid, 0).getChildAt(1).performClick(); // download

        // The failure must be reported as gallery_operation_failure, not left silent.
        await(() -> main.getString(R.string.gallery_operation_failure).equals(toastText()), 20);
    }

    @Test
    public void mr100DownloadThatBreaksOffIsNotReportedDone() throws Exception {
        dronePhoto(mFolder.getRoot(), "IMG_0001.jpg");
        MainActivity main = openDroneGallery(DroneStandIn.Camera.MR100);
        GridView grid = grid(main, 1);
        // a folder of the photo's name stands where it would be written
        assertTrue(new File(GalleryFileManager.getSaveImagePath(), "IMG_0001.jpg/a").mkdirs());

        longPress(grid, 0).getChildAt(1).performClick(); // download

        // Expected is gallery_download_result formatted with 1 and 1, not the completed message.
        String failed = main.getString(R.string.gallery_download_result, 1, 1);
        await(() -> failed.equals(toastText()), 20);
    }
}
