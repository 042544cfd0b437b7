/*
 * Makes the missing thumbnails for the base loader: it decodes a downsampled photo or grabs a
 * video frame, keeps it near THUMB_SIZE on its longest side, and stores it as a JPEG in the cache
 * file it is given.
 */
package com.dalrorio.galleryloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.dalrorio.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails of the files in the save folder: photos scaled down, videos from a frame.
 */
public class LocalThumbnailLoader extends GalleryThumbnailLoader {

    public LocalThumbnailLoader(Context context) {
        super(context);
    }

    @Override
    boolean makeThumbnail(String path, File dest) {
        Bitmap thumb = CommonUtil.isVideoFile(path) ? videoFrame(path) : scaledPhoto(path);
        if (thumb == null) {
            return false;
        }
        // Written to dest.part and renamed afterwards, so a failed write never leaves a partial
        // thumbnail under dest; the bitmap is recycled once compressed, on success or failure.
        File part = new File(dest.getPath() + ".part");
        try {
            FileOutputStream out = new FileOutputStream(part);
            try {
                thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            part.delete();
            return false;
        } finally {
            thumb.recycle();
        }
        return part.renameTo(dest);
    }

    private static Bitmap scaledPhoto(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; for an undecodable file they are -1, the
        // sample size falls back to 1 and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        int longest = Math.max(options.outWidth, options.outHeight);
        // A 4000x3000 photo gives 4000/256 = 15; the decoder uses the largest power of two not
        // above that, 8, yielding 500x375.
        options.inSampleSize = Math.max(1, longest / THUMB_SIZE);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap videoFrame(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame;
        try {
            retriever.setDataSource(path);
            frame = retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            frame = null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        if (frame == null) {
            return null;
        }
        // A 1920x1080 frame scales by 256/1920 to 256x144; a frame no longer than 256 on either
        // side is returned unscaled.
        float scale = (float) THUMB_SIZE / Math.max(frame.getWidth(), frame.getHeight());
        if (scale >= 1) {
            return frame;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale),
                Math.round(frame.getHeight() * scale), true);
        frame.recycle();
        return thumb;
    }
}
