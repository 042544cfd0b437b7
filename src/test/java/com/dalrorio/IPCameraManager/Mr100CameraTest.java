/*
 * Each test runs one screen job on the MR100 commander set up by CameraTestBase. It waits in
 * Replies for the answer to a command number with the result it expects, then checks the answer's
 * object or the files the test drone keeps under the temporary media folder.
 */
package com.dalrorio.IPCameraManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.drone.DroneStandIn;

/** The camera jobs on the MR100 camera (JSON over TCP, media over FTP), as the screens ask them. */
@RunWith(RobolectricTestRunner.class)
public class Mr100CameraTest extends CameraTestBase {
    public Mr100CameraTest() {
        super(DroneStandIn.Camera.MR100);
    }

    @Test
    public void takesAPhotoWithItsThumbnail() {
        mCamera.snapPhotoModeShot(mReplies, 0);
        // The answer's object is not checked; the photo and its thumbnail appearing under the
        // media root are the proof.
        mReplies.await(1, 100);

        assertTrue(file("photo/IMG_0001.jpg").isFile());
        assertTrue(file("photo/thumb/IMG_0001.jpg").isFile());
    }

    @Test
    public void recordsAVideoAndReportsTheRecordingAfterAReconnect() throws Exception {
        mCamera.startRecord(mReplies);
        mReplies.await(3, 100);
        // Sleeping over a second lets the recording run long enough for isRecording to answer at
        // least 1 later.
        Thread.sleep(1100);

        // Stopping and starting the commander again makes it read the state anew; startCamera's
        // sleep covers that read.
        mCamera.stop();
        startCamera();
        mCamera.isRecording(mReplies);
        assertTrue((Integer) mReplies.await(5, 100) >= 1);
        // while it records, the camera stays in movie mode
        mCamera.switchMode(mReplies, IPCameraManager.PHOTO_MODE);
        assertEquals(IPCameraManager.MOVIE_MODE, mReplies.await(6, 100));

        mCamera.stopRecord(mReplies);
        mReplies.await(4, 100);
        assertTrue(file("video/VID_0001.mp4").isFile());
        assertTrue(file("video/thumb/VID_0001.jpg").isFile());
        mCamera.stopRecord(mReplies);
        // A second stopRecord, with nothing recording, answers result 101 instead of 100.
        mReplies.await(4, 101);
    }

    @Test
    public void switchesBetweenPhotoAndVideoMode() {
        mCamera.switchMode(mReplies, IPCameraManager.PHOTO_MODE);
        assertEquals(IPCameraManager.PHOTO_MODE, mReplies.await(6, 100));
        mCamera.getCurrentMode(mReplies);
        assertEquals(IPCameraManager.PHOTO_MODE, mReplies.await(34, 100));

        mCamera.switchMode(mReplies, IPCameraManager.MOVIE_MODE);
        assertEquals(IPCameraManager.MOVIE_MODE, mReplies.await(6, 100));
    }

    @Test
    public void reportsTheCardAndItsSpaceInMegabytes() {
        mCamera.getSDStatus(mReplies);
        assertEquals(false, mReplies.await(19, 100));

        mCamera.getSDFreeSpace(mReplies);
        IPCameraManager.SDSpace space = (IPCameraManager.SDSpace) mReplies.await(9, 100);
        assertEquals(8192, space.total_space);
        assertEquals(8192, space.free_space);
    }

    @Test
    public void readsTheCardWhenItsReportComesBeforeTheParameters() throws Exception {
        mCamera.stop();
        mDrone.mr100.reportCardFirst();
        // a new process: a commander that has not read the parameters yet
        Field instance = MR100Command.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Clearing the private static field makes getInstance build a new commander instead of
        // returning the stopped one.
        instance.set(null, null);
        mCamera = MR100Command.getInstance();
        startCamera();

        mCamera.getSDStatus(mReplies);
        assertEquals(false, mReplies.await(19, 100));
    }

    @Test
    public void listsPhotosAndVideosAndDeletesOne() throws Exception {
        // The listing and the deletes are checked against these empty files created in the media
        // root.
        for (String path : new String[] {"photo/a.jpg", "photo/thumb/a.jpg", "video/v.mp4"})
            assertTrue(file(path).createNewFile());

        final String[][] names = new String[1][];
        mCamera.getMediaFile(IPCameraManager.MEDIA_TYPE_ALL, files -> names[0] = files);
        Replies.waitFor(() -> names[0] != null);
        List<String> listed = Arrays.asList(names[0]);
        // containsAll checks that both names appear, not their order or the absence of other
        // entries; the list itself is the failure message.
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("a.jpg", "v.mp4")));

        // Deleting the photo by path also removes its thumbnail, and a second delete of the same
        // name returns false.
        assertTrue(mCamera.deleteOneFileBlock(mCamera.delete_imagePath("a.jpg")));
        assertFalse(file("photo/a.jpg").exists());
        assertFalse(file("photo/thumb/a.jpg").exists());
        assertFalse(mCamera.deleteOneFileBlock(mCamera.delete_imagePath("a.jpg")));
    }
}
