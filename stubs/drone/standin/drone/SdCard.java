package standin.drone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Part of the drone stand-in (see DroneStandIn): the camera's SD card, which is the media folder.
 * Pictures go to photo/, videos to video/, the thumbnail of each to the thumb/ folder beside it
 * (a picture's under its own name, a video's under its base name with ".jpg"). The card holds
 * CAPACITY bytes; what the folder holds is what is used.
 */
class SdCard {
    static final long CAPACITY = 8L << 30;

    /** An MP4 file type box and an empty media data box. */
    private static final byte[] VIDEO_HEADER = {
            0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};

    final File root;

    SdCard(File root) {
        this.root = root;
    }

    /** Takes a picture into photo/ and returns its name; ext is ".jpg" or ".JPG". */
    synchronized String takePhoto(String ext) throws IOException {
        File file = newFile("photo", "IMG_", ext);
        writeJpeg(file, 640, 480);
        writeJpeg(thumbOf(file), 160, 120);
        return file.getName();
    }

    /** Stores a finished recording into video/ and returns its name; ext is ".mp4" or ".MOV". */
    synchronized String saveVideo(String ext) throws IOException {
        File file = newFile("video", "VID_", ext);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(VIDEO_HEADER);
        }
        writeJpeg(thumbOf(file), 160, 120);
        return file.getName();
    }

    /** Deletes folder/name and its thumbnail; false when there was no such file. */
    synchronized boolean delete(String folder, String name) {
        File file = new File(new File(root, folder), name);
        if (name.contains("/") || !file.isFile())
            return false;
        thumbOf(file).delete();
        return file.delete();
    }

    synchronized void format() {
        for (String folder : new String[] {"photo", "video"}) {
            for (String name : list(folder))
                delete(folder, name);
        }
    }

    /** The names of the files in photo/ or video/, sorted. */
    synchronized String[] list(String folder) {
        String[] names = new File(root, folder).list((dir, name) -> new File(dir, name).isFile());
        if (names == null)
            return new String[0];
        Arrays.sort(names);
        return names;
    }

    synchronized long usedBytes() {
        return size(root);
    }

    long freeBytes() {
        return CAPACITY - usedBytes();
    }

    static File thumbOf(File file) {
        String name = file.getName();
        if (file.getParentFile().getName().equals("video"))
            name = name.substring(0, name.lastIndexOf('.')) + ".jpg";
        return new File(new File(file.getParentFile(), "thumb"), name);
    }

    private File newFile(String folder, String prefix, String ext) {
        File dir = new File(root, folder);
        for (int n = 1; ; n++) {
            File file = new File(dir, String.format("%s%04d%s", prefix, n, ext));
            if (!file.exists())
                return file;
        }
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int colour = (int) (System.nanoTime() & 0xffffff);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, y < height / 2 ? colour : ~colour & 0xffffff);
        }
        ImageIO.write(image, "jpg", file);
    }

    private static long size(File file) {
        if (file.isFile())
            return file.length();
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                total += size(child);
        }
        return total;
    }
}
