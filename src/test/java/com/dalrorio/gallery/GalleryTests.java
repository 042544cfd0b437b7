package com.dalrorio.gallery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.airselfie2.MainActivity;
import com.dalrorio.airselfie2.R;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Shared steps of the gallery tests: the main screen's gallery tab, its grid and buttons, and
 * pictures for the drone's card and the phone.
 */
final class GalleryTests {
    private GalleryTests() {
    }

    static MainActivity openGallery() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_gallery).performClick();
        waitFor(() -> activity.findViewById(R.id.gridView) != null);
        return activity;
    }

    /** Switches the gallery to the tab at position and lets its page come up. */
    static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.gallery_tab)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most 20 s. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Waits for the grid to show count cells, each with its picture. */
    static GridView grid(MainActivity activity, int count) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridView);
        try {
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == count
                && shown(grid, count));
        } catch (AssertionError e) {
            System.out.println("DEBUG grid vis=" + grid.getVisibility() + " children=" + grid.getChildCount() + " count=" + grid.getCount() + " w=" + (grid.getChildCount() > 0 ? thumbnailWidth(grid, 0) : -1) + " files=" + java.util.Arrays.toString(new File(com.dalrorio.galleryloader.GalleryFileManager.getCacheFilePath()).list()));
            throw e;
        }
        return grid;
    }

    private static boolean shown(GridView grid, int count) {
        for (int i = 0; i < count; i++) {
            if (thumbnailWidth(grid, i) == 0)
                return false;
        }
        return true;
    }

    static int thumbnailWidth(GridView grid, int position) {
        ImageView image = grid.getChildAt(position).findViewById(R.id.item_image);
        Bitmap shown = image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
        return shown == null ? 0 : shown.getWidth();
    }

    /**
     * Long-presses a cell, which checks it and brings up the action buttons: one per item of the
     * screen's action menu, in its order.
     */
    static FloatingActionsMenu longPress(GridView grid, int position) throws InterruptedException {
        grid.getOnItemLongClickListener()
                .onItemLongClick(grid, grid.getChildAt(position), position, position);
        FloatingActionsMenu menu = ((View) grid.getParent()).findViewById(R.id.action_button);
        waitFor(menu::isExpanded);
        return menu;
    }

    static String toastText() {
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.dalrorio.R.id.my_toast_text)).getText().toString();
    }

    static File jpeg(File file, int width, int height) throws IOException {
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, x * 255 / width << 16 | y * 255 / height);
        }
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A picture on the drone's card: photo/name and its 160x120 thumbnail. */
    static File dronePhoto(File media, String name) throws IOException {
        jpeg(new File(media, "photo/thumb/" + name), 160, 120);
        return jpeg(new File(media, "photo/" + name), 640, 480);
    }

    /** A video on the drone's card: video/name and its thumbnail under the .jpg name. */
    static File droneVideo(File media, String name) throws IOException {
        jpeg(new File(media, "video/thumb/" + name.substring(0, name.lastIndexOf('.')) + ".jpg"),
                160, 120);
        File video = new File(media, "video/" + name);
        Files.write(video.toPath(), new byte[] {0, 0, 0, 8, 'm', 'd', 'a', 't', 1, 2, 3});
        return video;
    }
}
