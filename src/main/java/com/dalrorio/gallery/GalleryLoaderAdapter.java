/*
 * Adapts a PVMediaInfo of names and thumbnail paths to grid cells: it builds GalleryItem views and
 * hands their image views to a thumbnail loader chosen once from the local-mode flag. Each cell
 * picks photo or video handling from its file name. A remote video cell shows the video mark when
 * a file of that name is already in the save video folder, and the download mark otherwise. Flags
 * set from outside decide whether check marks are forced hidden and what busy state is passed to
 * the loader.
 */
package com.dalrorio.gallery;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.galleryloader.GalleryThumbnailLoader;
import com.dalrorio.galleryloader.LocalThumbnailLoader;
import com.dalrorio.galleryloader.RemoteThumbnailLoader;
import com.dalrorio.utils.CommonUtil;

import java.io.File;

public class GalleryLoaderAdapter extends BaseAdapter {
    private static final String TAG = "GalleryLoaderAdapter";
    private Context mContext;
    private GalleryThumbnailLoader mGalleryThumbnailLoader;
    /**
     * Replaced by updateList; names and thumbnail_paths are read at the same index.
     */
    private PVMediaInfo urlArrays;
    private boolean mLocalMode;
    /**
     * Forwarded as DisplayImage's last argument for every cell drawn.
     */
    private boolean mBusy = false;
    private boolean mSelectionMode = false;

    public void setFlagBusy(boolean busy) {
        this.mBusy = busy;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.mSelectionMode = selectionMode;
    }

    /**
     * This public constructor defaults to remote thumbnail loading.
     */
    public GalleryLoaderAdapter(Context context, PVMediaInfo urlArray) {
        this(context, urlArray, false);
    }

    GalleryLoaderAdapter(Context context, PVMediaInfo urlArray, boolean localMode) {
        this.mContext = context;
        this.urlArrays = urlArray;
        this.mLocalMode = localMode;
        if (localMode)
            mGalleryThumbnailLoader = new LocalThumbnailLoader(mContext);
        else
            mGalleryThumbnailLoader = new RemoteThumbnailLoader(mContext);
    }

    public void updateList(PVMediaInfo urlArrays) {
        this.urlArrays = urlArrays;
    }

    GalleryThumbnailLoader getImageLoader() {
        return mGalleryThumbnailLoader;
    }

    @Override
    public int getCount() {
        // The count follows names, so thumbnail_paths can be shorter; getView handles that case.
        return urlArrays.names.length;
    }

    @Override
    public Object getItem(int position) {
        return urlArrays.names[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they do not stay the same across list updates.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new cell has its child views looked up once and cached in a ViewHolder tag; a recycled
        // cell reuses the cached holder.
        if (convertView == null) {
            convertView = new GalleryItem(mContext);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            holder = new ViewHolder();
            holder.mTextView = convertView.findViewById(R.id.item_text);
            holder.mImageView = convertView.findViewById(R.id.item_image);
            holder.mVideoView = convertView.findViewById(R.id.item_video);
            holder.mDownloadView = convertView.findViewById(R.id.item_download);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The position tag is set on every bind, so a recycled image view always carries its
        // current position.
        holder.mImageView.setTag(position);

        // draw image
        String url;
        String name;
        // When the position is past the end of thumbnail_paths, the cell shows the first entry
        // instead; with 10 names and 8 paths, positions 8 and 9 draw item 0.
        if (position >= urlArrays.thumbnail_paths.length) {
            Log.w(TAG, "UI position > url arrays");
            url = urlArrays.thumbnail_paths[0];
            name = urlArrays.names[0];
        } else {
            url = urlArrays.thumbnail_paths[position];
            name = urlArrays.names[position];
        }
        // hide the check mark outside selection mode
        if (!mSelectionMode)
            convertView.findViewById(R.id.image_check).setVisibility(View.INVISIBLE);
        // The two branches differ only in the busy flag passed to DisplayImage. A name that is
        // neither photo nor video loads no image and leaves the cell's image views as they were.
        if (!mBusy) { // display video or photo if not busy
            if (CommonUtil.isPhotoFile(name)) {
                holder.mVideoView.setVisibility(View.INVISIBLE);
                mGalleryThumbnailLoader.DisplayImage(url, holder.mImageView, false);
            } else if (CommonUtil.isVideoFile(name)) {
                displayVideoAddOn(holder, name);
                mGalleryThumbnailLoader.DisplayImage(url, holder.mImageView, false);
            }
        } else { // busy: pass the busy flag to the loader
            if (CommonUtil.isPhotoFile(name)) {
                holder.mVideoView.setVisibility(View.INVISIBLE);
                mGalleryThumbnailLoader.DisplayImage(url, holder.mImageView, true);
            } else if (CommonUtil.isVideoFile(name)) {
                displayVideoAddOn(holder, name);
                mGalleryThumbnailLoader.DisplayImage(url, holder.mImageView, true);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        TextView mTextView;
        ImageView mImageView;
        ImageView mVideoView;
        ImageView mDownloadView;
    }

    /**
     * Takes the path from its last slash onward, slash included, and checks whether that name
     * exists under the save video folder. For example "/DCIM/a.mp4" becomes "/a.mp4", and a path
     * with no slash is used whole.
     */
    private boolean videoDownloaded(String mediaPathInDevice) {
        String saveVideosPath = GalleryFileManager.getSaveVideoPath();
        int index = mediaPathInDevice.lastIndexOf('/');
        String subfilename = mediaPathInDevice;
        if (index != -1)
            subfilename = mediaPathInDevice.substring(index);

        File file = new File(saveVideosPath, subfilename);
        return file.exists();
    }

    /**
     * In local mode only the video mark is made visible and the download mark is left as it is.
     * Remote videos switch between the two marks depending on whether the download exists.
     */
    private void displayVideoAddOn(ViewHolder holder, String name) {
        if (mLocalMode)
            holder.mVideoView.setVisibility(View.VISIBLE);
        else {
            if (videoDownloaded(name)) {
                holder.mDownloadView.setVisibility(View.INVISIBLE);
                holder.mVideoView.setVisibility(View.VISIBLE);
            } else {
                holder.mVideoView.setVisibility(View.INVISIBLE);
                holder.mDownloadView.setVisibility(View.VISIBLE);
            }
        }
    }
}
