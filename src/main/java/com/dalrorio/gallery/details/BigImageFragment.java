/*
 * Shows one gallery entry full-screen on a pager page. It turns the entry name from its arguments
 * into a save-folder path or a camera path, then either shows a video placeholder that starts a
 * player on tap, or loads the bitmap through a local or remote loader with progress feedback. The
 * loaded bitmap backs the options and context menus for sharing, saving into the save folder and
 * editing in the TuSdk editor. An edit first moves the untouched file into an "Origin/" subfolder,
 * and a view-origin action mode shows that backup and can move it back. onCreateView must run
 * first, since it sets imgUrl and the loader that loadImage uses.
 */
package com.dalrorio.gallery.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalrorio.IPCameraManager.CameraCommandFactory;
import com.dalrorio.airselfie2.R;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.galleryloader.AsyncBigImageLoader;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.galleryloader.LocalBigImageLoader;
import com.dalrorio.galleryloader.MemoryCache;
import com.dalrorio.galleryloader.RemoteBigImageLoader;
import com.dalrorio.galleryloader.ThumnailsFileCache;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.widget.IntentChooserDialog;
import com.dalrorio.widget.NumberCircleProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.lasque.tusdk.TuSdkGeeV1;
import org.lasque.tusdk.core.TuSdkResult;
import org.lasque.tusdk.impl.activity.TuFragment;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;
import org.lasque.tusdk.modules.components.TuSdkComponent;
import org.lasque.tusdk.modules.components.edit.TuEditActionType;

import tv.danmaku.ijk.media.player.VideoPlayerActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Needs a "photoname" string argument and a "local" boolean argument, as set by ImageActivity's
 * pager adapter.
 */
public class BigImageFragment extends Fragment {
    private static final String TAG = "BigImageFragment";
    /**
     * True when the entry lives in the phone's save folder; it picks the path form, the loader
     * class and the menu resource.
     */
    private boolean mLocalMode;
    private AsyncBigImageLoader loader;
    private ImageView mImageView;
    private TextView mHint;
    private NumberCircleProgressBar mNumberCircleProgressBar;
    /**
     * Bitmap shown after a successful load; download and edit are refused while it is null, and it
     * is recycled in onPause.
     */
    private Bitmap mLoadedBitmap;
    private PhotoViewAttacher mPhotoViewAttacher;
    /**
     * Full path or camera path of the entry; stays null for a remote name that is neither a photo
     * nor a video file.
     */
    private String imgUrl;
    /**
     * Kept so the close broadcast can finish the view-origin action mode from outside its
     * callback.
     */
    private ActionMode mViewOriginMode;
    /**
     * Options menu captured in onPrepareOptionsMenu so the edit callback and the revert action can
     * add or remove the view-origin item later.
     */
    private Menu mMenu;

    public BigImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_big_image, container, false);
        mImageView = view.findViewById(R.id.show_photo);
        mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
        mHint = view.findViewById(R.id.download_hint);
        mNumberCircleProgressBar =
                view.findViewById(R.id.circle_progressbar);
        // getArguments must be non-null here; a missing name stops the fragment with a
        // NullPointerException.
        String photoName = getArguments().getString("photoname");
        mLocalMode = getArguments().getBoolean("local");
        if (photoName == null)
            throw new NullPointerException("BigImageFragment must have a imgUrl");
        if (mLocalMode)
        {
            // Save folder plus name, e.g. "/s/" + "a.jpg" gives "/s/a.jpg"; the backup and save
            // code build paths the same way.
            imgUrl = GalleryFileManager.getSaveImagePath() + photoName;
        } else
        {
            CameraCommandFactory.CameraCommand cameraCommander = DeviceConfig.getCurrentDevices(getActivity())
                    .getCameraCommander();
            // The camera commander decides the remote path from the file kind; other kinds leave
            // imgUrl null and loadImage only logs.
            if (CommonUtil.isPhotoFile(photoName))
                imgUrl = cameraCommander
                        .saved_photoPath(photoName);
            else if(CommonUtil.isVideoFile(photoName))
                imgUrl = cameraCommander
                        .saved_videoPath(photoName);
        }
        if (mLocalMode)
            loader = new LocalBigImageLoader(getActivity());
        else
            loader = new RemoteBigImageLoader(getActivity());
        // Both loader kinds share the cache folder; saveImage later copies the cached file found
        // through loader.getCache.
        loader.setCachedDir(GalleryFileManager.getCacheFilePath());
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recreated here because onPause cleans up and nulls the attacher; onResume always runs
        // after onCreateView, so mImageView is set.
        mPhotoViewAttacher = new PhotoViewAttacher(mImageView);
        loadImage();
        // Registered here and unregistered in onPause, so each register has one matching
        // unregister.
        getActivity().registerReceiver(mReceiver,
                new IntentFilter(ImageActivity.CLOSE_ACTION_MODE));
    }

    @Override
    public void onPause() {
        super.onPause();
        mPhotoViewAttacher.cleanup();
        mPhotoViewAttacher = null;
        // The loaded bitmap is taken off the view and recycled when paused. onResume calls
        // loadImage again, which assigns a fresh bitmap on success.
        if (mLoadedBitmap != null) {
            mImageView.setImageDrawable(null);
            mLoadedBitmap.recycle();
            mLoadedBitmap = null;
        }
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.onExit(imgUrl);
        unregisterForContextMenu(mImageView);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    /**
     * Ignores ids that are not in the given menu, so callers need not check which menu resource
     * was inflated.
     */
    private void enableMenuItem(Menu menu, int id, boolean enable) {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null)
            menuItem.setEnabled(enable);
    }

    /**
     * The hint is shown first and hidden again once a video placeholder or a loaded bitmap
     * replaces it.
     */
    private void loadImage() {

        mHint.setVisibility(View.VISIBLE);

        if (imgUrl == null) {
            Log.i(TAG, "no image url,setup view have problem");
        } else if (CommonUtil.isVideoFile(imgUrl)) {
            mHint.setVisibility(View.INVISIBLE);
            // Videos are not decoded; a placeholder drawable is shown and the context menu is
            // dropped, so a long press offers no actions.
            mImageView.setImageResource(R.drawable.gallery_item_video);
            if (mPhotoViewAttacher != null) {
                Log.i(TAG, "UI update");
                mPhotoViewAttacher.update();
                unregisterForContextMenu(mImageView);
            }
            mPhotoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (getActivity() == null)
                        return;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setClass(getActivity(), VideoPlayerActivity.class);
                    // The player gets imgUrl parsed as a URI with the generic video type.
                    intent.setDataAndType(Uri.parse(imgUrl), "video/*");
                    startActivity(intent);
                }
            });
        } else {
            // The callback either stores the bitmap and wires the gestures, or shows the failure
            // text; progress updates drive the ring meanwhile.
            loader.downloadImage(imgUrl, true, new AsyncBigImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String url) {
                    if (bitmap != null) {
                        // Stored before any menu can act on it; download and edit test this field
                        // to know that a load succeeded.
                        mLoadedBitmap = bitmap;
                        mImageView.setImageBitmap(bitmap);
                        mHint.setVisibility(View.INVISIBLE);
                        mNumberCircleProgressBar.setVisibility(View.INVISIBLE);
                        if (mPhotoViewAttacher != null) {
                            mPhotoViewAttacher.update();
                            mPhotoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                                @Override
                                public void onViewTap(View view, float x, float y) {
                                    // A tap toggles the action bar, so the photo can be seen
                                    // without it.
                                    if (getActivity() != null
                                    && getActivity().getActionBar() != null) {
                                        if (getActivity().getActionBar().isShowing())
                                            getActivity().getActionBar().hide();
                                        else
                                            getActivity().getActionBar().show();
                                    }
                                }
                            });
                            mPhotoViewAttacher.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    if (getActivity() != null)
                                        getActivity().openContextMenu(mImageView);
                                    return true;
                                }
                            });
                            // Registered only after a successful load, so long press and the
                            // context menu work only on a shown photo.
                            registerForContextMenu(mImageView);
                        }

                    } else {
                        // The hint view is reused to show the failure text.
                        mHint.setText(R.string.gallery_loading_failed);
                        mHint.setVisibility(View.VISIBLE);
                        mNumberCircleProgressBar.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onProgressUpdate(int progress) {
                    // Only the first update swaps the hint for the ring; later updates just set
                    // the value.
                    if (mNumberCircleProgressBar.getVisibility() == View.INVISIBLE)
                    {
                        mNumberCircleProgressBar.setVisibility(View.VISIBLE);
                        mHint.setVisibility(View.INVISIBLE);
                    }
                    mNumberCircleProgressBar.setProgress(progress);
                }
            });
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The context menu gets the same items as the options menu, and both selection paths end
        // in onMenuSelected.
        generateMenu(menu, getActivity().getMenuInflater());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every page of the pager is offered the item; only the shown one takes it.
        if (!getUserVisibleHint())
            return false;
        return onMenuSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        generateMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuSelected(item);
    }

    private void generateMenu(Menu menu, MenuInflater inflater)
    {
        // The local menu drops view-origin unless a backup exists, and drops edit unless the
        // buildin_beautify resource flag is true.
        if (mLocalMode) {
            inflater.inflate(R.menu.local_big_image_action, menu);
            if (!isOriginExisted())
                menu.removeItem(R.id.action_view_origin);
            if (getActivity() != null && !getResources().getBoolean(R.bool.buildin_beautify))
                menu.removeItem(R.id.action_edit);
        }
        else
            inflater.inflate(R.menu.remote_big_image_action, menu);
    }
    /**
     * Returns true for every id once the activity is present, including ids it does not handle;
     * false only without an activity.
     */
    private boolean onMenuSelected(MenuItem item)
    {
        if (getActivity() == null)
            return false;
        switch (item.getItemId()) {
            case R.id.action_share:
                    // Sharing is offered only with internet available; otherwise a toast explains
                    // why.
                    if (CommonUtil.isInternetAvailable(getActivity()))
                        showShareList();
                    else
                        CommonUtil.showToastDontStack(getActivity(),
                            R.string.hint_no_internet);
                break;
            case R.id.action_download:
                    if (mLoadedBitmap != null)
                        saveImage(imgUrl);
                    else
                        CommonUtil.showToastDontStack(getActivity(),
                        R.string.gallery_operation_failure);
                break;
            case R.id.action_edit:
                    if (mLoadedBitmap != null)
                        enterEditMode();
                    else
                        CommonUtil.showToastDontStack(getActivity(),
                        R.string.gallery_operation_failure);
                break;

            case R.id.action_view_origin:
                // The started mode is stored so the page-change broadcast can end it.
                mViewOriginMode = getActivity().startActionMode(mViewOriginCallback);
                break;

            case android.R.id.home:
                    getActivity().finish();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * An existing backup is kept, so repeated edits never overwrite the first untouched version.
     * The move is a rename, e.g. "/s/a.jpg" to "/s/Origin/a.jpg", so imgUrl has no file until the
     * edited image is written.
     */
    private void backupOrigin() {

        CommonUtil.ensureDir(GalleryFileManager.getSaveImagePath() + "Origin/");

        File origin = new File(GalleryFileManager.getSaveImagePath()
                + "Origin/" + getArguments().getString("photoname"));
        File edit = new File(imgUrl);
        if (origin.exists()) {
            Log.i(TAG, "origin file existed");
            return;
        }
        if (!edit.renameTo(origin)) {
            Log.e(TAG, "move file failed");
        }
    }

    /**
     * Renames the backup over the edited file, then drops the file thumbnail and the whole memory
     * cache so no preview of the edited version is reused.
     */
    private void revertToOrigin() {
        File edit = new File(imgUrl);
        File origin = new File(GalleryFileManager.getSaveImagePath()
                + "Origin/" + getArguments().getString("photoname"));
        if (!origin.renameTo(edit)) {
            Log.e(TAG, "revert file failed");
        }
        clearThumbnailCache(imgUrl);
        MemoryCache.getInstance().clear();
    }
    /**
     * A null thumbnail file is skipped; a failed delete is only logged.
     */
    private void clearThumbnailCache(String url) {
        ThumnailsFileCache fileCache = new ThumnailsFileCache(getActivity());
        File thumbsFile = fileCache.getFile(url);
        if (thumbsFile != null) {
            if (!thumbsFile.delete()) {
                Log.e(TAG, "delete thumbnail cache failed");
            }
        }
    }
    /**
     * Whether a backup exists decides if view-origin is offered and if the action mode may start.
     */
    private boolean isOriginExisted() {
        File origin = new File(GalleryFileManager.getSaveImagePath()
                + "Origin/" + getArguments().getString("photoname"));
        return  origin.exists();
    }

    /**
     * The delegate runs when the editor finishes: it backs up the original, writes the result over
     * imgUrl, clears both caches and adds the view-origin item, in that order so the original is
     * moved away before being overwritten.
     */
    private void enterEditMode() {
        TuSdkComponent.TuSdkComponentDelegate delegate = new TuSdkComponent.TuSdkComponentDelegate() {
            @Override
            public void onComponentFinished(TuSdkResult result, Error error, TuFragment activity) {
                if (getActivity() == null)
                    return;
                // With no edited image there is nothing to write, so the original stays in place.
                if (result == null || result.image == null)
                    return;
                backupOrigin();
                if (result.image != null)
                {
                    CommonUtil.bmpToFile(result.image, true, new File(imgUrl));
                    clearThumbnailCache(imgUrl);
                    MemoryCache.getInstance().clear();
                    // Added with order 100 and always shown, since an edit now guarantees a backup
                    // exists.
                    mMenu.add(0, R.id.action_view_origin, 100,
                            R.string.gallery_view_origin).setShowAsAction(MenuItem
                            .SHOW_AS_ACTION_ALWAYS);
                }
            }
        };
        TuEditMultipleComponent multipleComponent =
                TuSdkGeeV1.editMultipleCommponent(getActivity(), delegate);
        // Online filters off and no album save, as this code writes the result to imgUrl itself;
        // the skin module is disabled.
        multipleComponent.componentOption().editFilterOption().setEnableOnlineFilter(false);
        multipleComponent.componentOption().editMultipleOption().setSaveToAlbum(false);

        multipleComponent.componentOption().editMultipleOption()
                .disableModule(TuEditActionType.TypeSkin);

        // The editor starts from the bitmap already on screen and closes itself when done.
        multipleComponent.setImage(mLoadedBitmap)
                .setAutoDismissWhenCompleted(true).showComponent();
    }



    /**
     * While the mode is active the decoded backup is shown; ending the mode recycles it and puts
     * mLoadedBitmap back on the view.
     */
    private ActionMode.Callback mViewOriginCallback = new ActionMode
            .Callback() {

        private Bitmap mOrigin;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false keeps the mode from starting when no backup file exists.
            if (!isOriginExisted())
                return false;
            mOrigin = BitmapFactory.decodeFile(GalleryFileManager.getSaveImagePath()
                    + "Origin/" + getArguments().getString("photoname"));
            mImageView.setImageBitmap(mOrigin);
            if (mPhotoViewAttacher != null) {
                mPhotoViewAttacher.update();
            }

            if (getActivity() == null) {
                return false;
            }

            getActivity().getMenuInflater().inflate(R.menu.gallery_view_origin_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Revert moves the file back and replaces mLoadedBitmap with a mutable ARGB_8888 copy
            // of mOrigin, which is needed because mOrigin is recycled in onDestroyActionMode right
            // after mode.finish.
            if (item.getItemId() == R.id.revert) {
                if (isOriginExisted()) {
                    revertToOrigin();
                }
                if (mLoadedBitmap != null)
                    mLoadedBitmap.recycle();
                mLoadedBitmap = mOrigin.copy(Bitmap.Config.ARGB_8888, true);
                // The backup file has been moved away, so the view-origin item no longer applies.
                mMenu.removeItem(R.id.action_view_origin);
                mode.finish();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (mOrigin != null) {
                mOrigin.recycle();
                mOrigin = null;
            }
            // After a revert this is the copied original; otherwise the edited bitmap returns.
            mImageView.setImageBitmap(mLoadedBitmap);
            if (mPhotoViewAttacher != null) {
                mPhotoViewAttacher.update();
            }
        }
    };
    /**
     * ImageActivity sends this on each page change, so an open view-origin mode never stays over a
     * different page.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ImageActivity.CLOSE_ACTION_MODE.equals(intent.getAction())) {
                if (mViewOriginMode != null)
                    mViewOriginMode.finish();
            }
        }
    };

    private void showShareList() {
        if (getActivity() == null)
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imgUrl));
        (new IntentChooserDialog(getActivity(), R.style.BottomDialogStyle))
                .create(shareIntent).show();
    }

    /**
     * Copies the loader's cached file for the url into the save folder under the entry name, then
     * asks the media scanner to index the new file. No cached file gives a failure toast and no
     * write.
     */
    private void saveImage(String url) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        int i;
        if (getActivity() == null)
            return;
        File file = loader.getCache(url);
        if (file == null)
        {
            CommonUtil.showToastDontStack(getActivity(),R.string.gallery_operation_failure);
            return;
        }
        CommonUtil.ensureDir(GalleryFileManager.getSaveImagePath());
        String savedPath = GalleryFileManager.getSaveImagePath() + getArguments()
                .getString("photoname");
        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(savedPath);
            byte[] temp = new byte[50 * 1024];
            // read returns -1 at end of file; each pass writes exactly the i bytes read, up to
            // 51200.
            while ((i = fis.read(temp, 0, 50 * 1024)) != -1) {
                fos.write(temp, 0, i);
            }
            MediaScannerConnection.scanFile(getActivity(),
                    new String[] { savedPath }, null, null);
            CommonUtil.showToastDontStack(getActivity(),
                    R.string.gallery_operation_success);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException:"+e.getMessage());
            CommonUtil.showToastDontStack(getActivity(),R.string.gallery_operation_failure);
        } catch (IOException e) {
            Log.e(TAG, "IOException:"+e.getMessage());
            CommonUtil.showToastDontStack(getActivity(),R.string.gallery_operation_failure);
        } finally {
            // Both streams are closed even after a failure; close errors are only printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
