package com.dalrorio.galleryloader;

import android.content.Context;

import java.io.File;

/**
 * Thumbnails that the camera serves at http:// or ftp:// URLs.
 */
public class RemoteThumbnailLoader extends GalleryThumbnailLoader {

    public RemoteThumbnailLoader(Context context) {
        super(context);
    }

    @Override
    boolean makeThumbnail(String url, File dest) {
        return RemoteFile.fetch(url, dest, null);
    }
}
