package com.dalrorio.gallery;

import static com.dalrorio.testing.DroneTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.airselfie2.MainActivity;
import com.dalrorio.airselfie2.R;
import com.dalrorio.gallery.details.ImageActivity;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Shared steps of the gallery tests: the main screen's gallery tab, its grid and buttons, and
 * pictures for the drone's card and the phone.
 */
final class GalleryTests {
    private GalleryTests() {
    }

    /**
     * Opens the main screen and its gallery tab; with a drone, once the device tab shows it
     * linked, as a user would.
     */
    static MainActivity openGallery(boolean drone) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (drone)
            await(() -> activity.findViewById(R.id.connected_container).isShown(), 20);
        activity.findViewById(R.id.navigation_gallery).performClick();
        await(() -> activity.findViewById(R.id.gridView) != null, 20);
        return activity;
    }

    /** Switches the gallery to the tab at position and lets its page come up. */
    static void selectTab(MainActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.gallery_tab)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the grid to show count cells, each with its picture. */
    static GridView grid(MainActivity activity, int count) throws InterruptedException {
        GridView grid = activity.findViewById(R.id.gridView);
        await(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == count
                && shown(grid, count), 20);
        return grid;
    }

    private static boolean shown(GridView grid, int count) {
        for (int i = 0; i < count; i++) {
            if (thumbnailWidth(grid, i) == 0)
                return false;
        }
        return true;
    }

    /** Taps a photo of the grid and opens the full-screen viewer it starts, once it shows it. */
    static ImageActivity openPhoto(MainActivity main, GridView grid, int position)
            throws InterruptedException {
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        ImageView image = viewer.findViewById(R.id.show_photo);
        await(() -> image.getDrawable() != null, 20);
        return viewer;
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
        await(menu::isExpanded, 20);
        return menu;
    }

    static String toastText() {
        if (ShadowToast.getLatestToast() == null || ShadowToast.getLatestToast().getView() == null)
            return null;
        return ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(com.dalrorio.R.id.my_toast_text)).getText().toString();
    }

    static byte[] bytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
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
