/*
 * Like the MR100 tests, each test sends a job through the commander from CameraTestBase and waits
 * in Replies for the command's answer. Here file names are upper case and videos are MOV, and one
 * test builds its own IPCameraManager to check the HTTP timeout.
 */
package com.dalrorio.IPCameraManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.drone.DroneStandIn;

/** The camera jobs on the Novatek camera (HTTP commands and files), as the screens ask them. */
@RunWith(RobolectricTestRunner.class)
public class NovatekCameraTest extends CameraTestBase {
    public NovatekCameraTest() {
        super(DroneStandIn.Camera.NOVATEK);
    }

    @Test
    public void takesAPhotoWithItsThumbnail() {
        mCamera.snapPhotoModeShot(mReplies, 0);
        mReplies.await(1, 100);

        assertTrue(file("photo/IMG_0001.JPG").isFile());
        assertTrue(file("photo/thumb/IMG_0001.JPG").isFile());
    }

    @Test
    public void sendsACommandAskedBeforeTheStartOnceStarted() throws Exception {
        mCamera.stop();
        // This is asked while the commander is stopped, and its answer is expected after
        // startCamera, along with the free space asked later.
        mCamera.getSDStatus(mReplies);
        startCamera();
        mCamera.getSDFreeSpace(mReplies);
        assertEquals(false, mReplies.await(19, 100));
        assertEquals(8192, ((IPCameraManager.SDSpace) mReplies.await(9, 100)).free_space);
    }

    @Test
    public void answersTheFrequencySetting() {
        mCamera.setFreq(mReplies, 5);
        // Only the result 100 for command 35 is checked, not any object that comes with it.
        mReplies.await(35, 100);
    }

    @Test
    public void givesUpOnAnAnswerThatComesAfterTheTimeout() {
        IPCameraManager camera = IPCameraManager.getIPCameraManager(mContext, IPCameraManager.CAMERA_NOVATEK);
        // A 300 ms timeout against an answer delayed by 2000 ms makes the request give up.
        camera.HTTP_SOCKET_TIMEOUT = 300;
        mDrone.novatek.answerLate(2000);
        final Message[] reply = new Message[1];
        camera.sendCustomCommand("?custom=1&cmd=3024", new Messenger(new Handler(Looper.getMainLooper(), m -> {
            // The message is copied because the Looper recycles the original once the callback
            // returns.
            reply[0] = Message.obtain(m);
            return true;
        })), 19, IPCameraManager.JDK_GET);
        Replies.waitFor(() -> reply[0] != null);
        camera.finish();
        // arg2 carries the result: 101 here, where the other tests expect 100.
        assertEquals(101, reply[0].arg2);
    }

    @Test
    public void recordsAVideo() throws Exception {
        mCamera.startRecord(mReplies);
        mReplies.await(3, 100);
        Thread.sleep(1100);
        mCamera.isRecording(mReplies);
        assertTrue((Integer) mReplies.await(5, 100) >= 1);

        mCamera.stopRecord(mReplies);
        mReplies.await(4, 100);
        assertTrue(file("video/VID_0001.MOV").isFile());
        mCamera.isRecording(mReplies);
        // After stopRecord the same query answers 0, and a second stopRecord answers result 101.
        assertEquals(0, mReplies.await(5, 100));
        mCamera.stopRecord(mReplies);
        mReplies.await(4, 101);
    }

    @Test
    public void switchesBetweenPhotoVideoAndPlayback() {
        int[] modes = {IPCameraManager.PHOTO_MODE, IPCameraManager.MOVIE_MODE, IPCameraManager.PLAYBACK_MODE};
        for (int mode : modes) {
            mCamera.switchMode(mReplies, mode);
            // Each switch is confirmed by reading the mode back with getCurrentMode, for all three
            // modes in turn.
            mReplies.await(6, 100);
            mCamera.getCurrentMode(mReplies);
            assertEquals(mode, mReplies.await(34, 100));
        }
    }

    @Test
    public void reportsTheCardAndItsFreeSpaceInMegabytes() {
        mCamera.getSDStatus(mReplies);
        assertEquals(false, mReplies.await(19, 100));

        mCamera.getSDFreeSpace(mReplies);
        assertEquals(8192, ((IPCameraManager.SDSpace) mReplies.await(9, 100)).free_space);
    }

    @Test
    public void listsPhotosAndVideosAndDeletesOne() throws Exception {
        for (String path : new String[] {"photo/A.JPG", "photo/thumb/A.JPG", "video/V.MOV"})
            assertTrue(file(path).createNewFile());

        final String[][] names = new String[1][];
        mCamera.getMediaFile(files -> names[0] = files);
        Replies.waitFor(() -> names[0] != null);
        // Without a type argument the listing holds photos and videos, the thumbnail does not add
        // a second A.JPG, and the exact array also fixes the order of the names.
        assertArrayEquals(new String[] {"A.JPG", "V.MOV"}, names[0]);

        // Deleting by image path removes the photo and its thumbnail; the repeat returns false
        // once the file is gone.
        assertTrue(mCamera.deleteOneFileBlock(mCamera.delete_imagePath("A.JPG")));
        assertFalse(file("photo/A.JPG").exists());
        assertFalse(file("photo/thumb/A.JPG").exists());
        assertFalse(mCamera.deleteOneFileBlock(mCamera.delete_imagePath("A.JPG")));
    }

    @Test
    public void formatsTheCard() throws Exception {
        assertTrue(file("photo/A.JPG").createNewFile());
        assertTrue(file("video/V.MOV").createNewFile());

        // Formatting goes through deleteAllFiles and is answered as command 13; the files in both
        // folders must be gone.
        mCamera.deleteAllFiles(mReplies);
        mReplies.await(13, 100);
        assertFalse(file("photo/A.JPG").exists());
        assertFalse(file("video/V.MOV").exists());
    }

    @Test
    public void readsTheVersionsAndSerialNumber() {
        mCamera.getVersion(mReplies);
        IPCameraManager.ElanVersion version = (IPCameraManager.ElanVersion) mReplies.await(8, 100);
        // The three version parts come back joined by commas in toString.
        assertEquals("E05C-1.0.0,E05D-1.0.0,E05O-1.0.0", version.toString());

        mCamera.getSN(mReplies);
        assertEquals("ESU0000001", mReplies.await(17, 100));
    }
}
