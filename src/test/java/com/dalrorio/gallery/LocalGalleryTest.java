/*
 * Drives the gallery screens against files that each test's setup writes into the phone's save
 * folders, with no drone joined: two 640x480 JPEGs and one video whose frame comes from the
 * metadata retriever's shadow. Each test opens MainActivity through the GalleryTests helpers,
 * waits with await for the grid to fill, and then checks one path: thumbnails, the full-screen
 * viewer, the video player and its popup controls, sharing through the chooser, editing with
 * backup and revert, deletion, and failure toasts.
 */
package com.dalrorio.gallery;

import static com.dalrorio.gallery.GalleryTests.bytes;
import static com.dalrorio.gallery.GalleryTests.grid;
import static com.dalrorio.gallery.GalleryTests.jpeg;
import static com.dalrorio.gallery.GalleryTests.longPress;
import static com.dalrorio.gallery.GalleryTests.openGallery;
import static com.dalrorio.gallery.GalleryTests.selectTab;
import static com.dalrorio.gallery.GalleryTests.toastText;
import static com.dalrorio.testing.DroneTestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.dalrorio.airselfie2.MainActivity;
import com.dalrorio.airselfie2.R;
import com.dalrorio.gallery.details.ImageActivity;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.shareapi.WeiXinShareImpl;
import com.dalrorio.testing.DroneTestSupport;
import com.dalrorio.widget.LocalVideoPlayerActivity;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * The phone's own photos and videos in the gallery, with no drone around.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalGalleryTest {
    /**
     * Set afresh before every test; the tests compare the grid, the saved bytes and the file's
     * existence against these.
     */
    private File mPhoto1;
    private File mPhoto2;
    private File mVideo;

    /**
     * joinWifi is given null here, the no-drone case the whole class relies on.
     */
    @Before
    public void putFilesOnThePhone() throws Exception {
        DroneTestSupport.joinWifi(null);
        // The folder the gallery lists as the phone's photos; edits put their backups under
        // Origin/ inside it.
        String saved = GalleryFileManager.getSaveImagePath();
        // Both photos share one size, so the viewer's 640 width shows the full file was decoded
        // rather than a thumbnail.
        mPhoto1 = jpeg(new File(saved, "IMG_0001.jpg"), 640, 480);
        mPhoto2 = jpeg(new File(saved, "IMG_0002.jpg"), 640, 480);
        // Only the video's path is checked later, so its content needs just enough bytes to exist
        // as a file.
        mVideo = new File(GalleryFileManager.getSaveVideoPath(), "VID_0001.mp4");
        Files.write(mVideo.toPath(), new byte[] {0, 0, 0, 8, 'm', 'd', 'a', 't'});
        // the retriever's shadow answers a request for any frame with the one at time 1
        ShadowMediaMetadataRetriever.addFrame(mVideo.getPath(), 1,
                Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
    }

    /** With no drone the gallery turns to my photos by itself; from there to my videos. */
    private static MainActivity openVideos() throws InterruptedException {
        // grid(main, 2) waits for both photos first, so the tab switch happens once the photos
        // page is up.
        MainActivity main = openGallery(false);
        grid(main, 2);
        // Tab 3 is the videos page of the phone's own files.
        selectTab(main, 3);
        return main;
    }

    /** Opens IMG_0001.jpg full screen. */
    private static ImageActivity openPhoto() throws InterruptedException {
        MainActivity main = openGallery(false);
        // Position 1 is IMG_0001.jpg, since the grid lists IMG_0002.jpg first.
        return GalleryTests.openPhoto(main, grid(main, 2), 1);
    }

    /** The video controls are a popup window over the player. */
    private static boolean controlsShown() {
        // The application shadow keeps the most recent popup window shown; it is null before any
        // and stops showing once dismissed.
        PopupWindow controls =
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return controls != null && controls.isShowing();
    }

    @Test
    public void myPhotosShowTheirThumbnails() throws Exception {
        GridView grid = grid(openGallery(false), 2);

        // The grid lists IMG_0002.jpg before IMG_0001.jpg; the positions used by the other tests
        // follow this order.
        assertEquals("IMG_0002.jpg", grid.getItemAtPosition(0));
        assertEquals("IMG_0001.jpg", grid.getItemAtPosition(1));
    }

    @Test
    public void myVideosShowAFrameWithTheVideoBadge() throws Exception {
        GridView grid = grid(openVideos(), 1);

        assertEquals("VID_0001.mp4", grid.getItemAtPosition(0));
        // The video badge on the cell is what marks a local video apart from a photo.
        View badge = grid.getChildAt(0).findViewById(R.id.item_video);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void myPhotoOpensFullScreen() throws Exception {
        ImageActivity viewer = openPhoto();

        ImageView image = viewer.findViewById(R.id.show_photo);
        // 640 is the width written in setup, so the full picture is shown, not a scaled thumbnail.
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
        // The download hint stays hidden because the photo is already on the phone.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.download_hint).getVisibility());
    }

    @Test
    public void myVideoPlaysWithItsControls() throws Exception {
        MainActivity main = openVideos();
        GridView grid = grid(main, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The click only records the player's intent; the test then builds the player from it.
        Intent intent = shadowOf(main).getNextStartedActivity();

        LocalVideoPlayerActivity player =
                Robolectric.buildActivity(LocalVideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        // The player must be handed the exact path written in setup.
        assertEquals(mVideo.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        // the controls come up when the player is ready and go again on a touch
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(controlsShown());
        // A single ACTION_DOWN at (10, 10) is enough to dismiss the controls.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(controlsShown());
    }

    @Test
    public void selectedPhotosAreSharedThroughTheChooser() throws Exception {
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.facebook.katana";
        share.activityInfo.name = "com.facebook.share.ShareActivity";
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(send, share);
        MainActivity main = openGallery(false);
        GridView grid = grid(main, 2);

        // In this menu child 0 deletes, child 1 selects all and child 2 shares.
        FloatingActionsMenu actions = longPress(grid, 0);
        actions.getChildAt(1).performClick(); // select all
        actions.getChildAt(2).performClick(); // share

        Dialog chooser = ShadowDialog.getLatestDialog();
        GridView apps = chooser.findViewById(R.id.share_grid);
        assertEquals(1, apps.getCount());
        // A null view is passed since the chooser's click handling is expected to go by position
        // alone.
        apps.performItemClick(null, 0, 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(new ComponentName("com.facebook.katana", "com.facebook.share.ShareActivity"),
                sent.getComponent());
        // Select all checked both photos, so two streams are sent.
        assertEquals(2, sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(chooser.isShowing());
    }

    @Test
    public void myPhotoIsEditedShownAsOriginalAndReverted() throws Exception {
        // Read before the viewer opens, so both the backup and the reverted file can be compared
        // with the untouched bytes.
        byte[] original = bytes(mPhoto1);
        ImageActivity viewer = openPhoto();

        // The edit writes its backup asynchronously, hence the wait on the Origin/ copy.
        shadowOf(viewer).clickMenuItem(R.id.action_edit);
        File backup = new File(GalleryFileManager.getSaveImagePath(), "Origin/IMG_0001.jpg");
        await(backup::exists, 20);
        assertArrayEquals(original, bytes(backup));
        int edited = ImageIO.read(mPhoto1).getRGB(320, 240); // purple (127,0,127) turned grey
        // The centre pixel starts at red 320*255/640 = 127 and blue 240*255/480 = 127 from the
        // jpeg helper's gradient; passing needs red and blue each within 4 of green, and the
        // failure message is the pixel in hex.
        assertTrue(Integer.toHexString(edited), Math.abs((edited >> 16 & 0xff) - (edited >> 8 & 0xff)) < 4
                && Math.abs((edited & 0xff) - (edited >> 8 & 0xff)) < 4);

        shadowOf(viewer).clickMenuItem(R.id.action_view_origin);
        // One second of main-looper time lets the original view and its revert button come up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> revert = new ArrayList<>();
        viewer.getWindow().getDecorView().findViewsWithText(revert,
                viewer.getString(R.string.gallery_revert), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the revert text, so clicking it is unambiguous.
        assertEquals(1, revert.size());
        revert.get(0).performClick();

        // Revert restores the original bytes and removes the backup from Origin/.
        assertArrayEquals(original, bytes(mPhoto1));
        assertFalse(backup.exists());
    }

    @Test
    public void selectedPhotoIsDeletedFromThePhone() throws Exception {
        MainActivity main = openGallery(false);
        GridView grid = grid(main, 2);

        // Cell 1 is IMG_0001.jpg given the grid's order.
        longPress(grid, 1).getChildAt(0).performClick(); // delete IMG_0001.jpg

        // toastText reads the app's own toast layout; the completed message shows the delete has
        // finished.
        await(() -> main.getString(R.string.gallery_operate_completed).equals(toastText()), 20);
        assertFalse(mPhoto1.exists());
        assertTrue(mPhoto2.exists());
        await(() -> grid.getCount() == 1, 20);

        // Deleting the last photo leaves the grid empty, which is when the empty-gallery hint is
        // shown.
        longPress(grid, 0).getChildAt(0).performClick(); // and IMG_0002.jpg: none left
        TextView hint = main.findViewById(R.id.no_pictures_action_view);
        await(hint::isShown, 20);
        assertEquals(main.getString(R.string.hint_download_file), hint.getText().toString());
    }

    @Test
    public void myPhotoIsNotLeftRecycledOnScreenWhilePaused() throws Exception {
        MainActivity main = openGallery(false);
        GridView grid = grid(main, 2);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        ActivityController<ImageActivity> viewer = Robolectric.buildActivity(ImageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ImageView image = viewer.get().findViewById(R.id.show_photo);
        await(() -> image.getDrawable() != null, 20);

        // Pausing must not leave a recycled bitmap on the image view.
        viewer.pause(); // a paused screen can still be drawn, as under a dialog
        BitmapDrawable shown = (BitmapDrawable) image.getDrawable();
        // Passes when the drawable was cleared or still holds a live bitmap; fails only if a
        // recycled bitmap is still shown.
        assertTrue(shown == null || !shown.getBitmap().isRecycled());

        viewer.resume();
        // After resume the picture must be loaded again at full width.
        await(() -> image.getDrawable() != null, 20);
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void theLongPressMenuEditsThePhotoShown() throws Exception {
        ImageActivity viewer = openPhoto(); // IMG_0001, with IMG_0002 on the page before it
        ViewPager pager = viewer.findViewById(R.id.image_pager);
        // Page 0 holds IMG_0002.jpg; idling lets the pager settle on it.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Every page the pager holds is waited on, so the edit does not run while a picture is
        // still loading.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = pager.getChildAt(i).findViewById(R.id.show_photo);
            await(() -> image.getDrawable() != null, 20);
        }

        // Selecting through FEATURE_CONTEXT_MENU, as the long-press menu does, must act on the
        // current page.
        viewer.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.action_edit));

        String saved = GalleryFileManager.getSaveImagePath();
        await(new File(saved, "Origin/IMG_0002.jpg")::exists, 20);
        // The page first opened must be left untouched.
        assertFalse(new File(saved, "Origin/IMG_0001.jpg").exists());
    }

    @Test
    public void aWeChatShareOfAPhotoThatCannotBeReadSaysSharingFailed() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a phone: no file, no picture
        MainActivity main = openGallery(false);

        // IMG_0009.jpg was never written, so the share has no picture to decode.
        new WeiXinShareImpl(main).shareToFriend(GalleryFileManager.getSaveImagePath() + "IMG_0009.jpg");

        // The failure must reach the user as the share_error toast.
        await(() -> main.getString(R.string.share_error).equals(toastText()), 20);
    }
}
