/*
 * Shows a grid of media thumbnails with a floating action menu and a multi-select mode, and leaves
 * loading the content, the menu resource and the item actions to subclasses. onCreateView wires up
 * the grid and builds one mini floating button per item of the subclass's menu. onResume calls
 * onLoadContent, whose result reaches the screen through setGalleryContent or showHint. A long
 * press records the position and expands the menu; expanding puts the grid in multiple choice and
 * detaches the click listeners, and collapsing undoes all of that, clears the checks and fades the
 * menu out. The back key, tab changes and exitActionMode each leave selection mode by collapsing
 * the menu.
 */
package com.dalrorio.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.dalrorio.airselfie2.ConnectionBaseFragment;
import com.dalrorio.airselfie2.FragementBackKeyHandler;
import com.dalrorio.airselfie2.R;
import com.dalrorio.airselfie2.TabFragmentHelper;
import com.dalrorio.galleryloader.GalleryThumbnailLoader;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;

/**
 * Abstract Fragment for Gallery, which can handle to show photo list,floating button menu and handle selection mode
 */
public abstract class GalleryAbstractFragment extends ConnectionBaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, FragementBackKeyHandler.onFragmentBackHandler {
    /**
     * Set only when the attached activity is a back-key host, and cleared again in onDetach.
     */
    private FragementBackKeyHandler.Host mHost;
    protected GridView mGridView;
    private ProgressBar mProgressBar;
    private TextView mHintView;
    private ViewGroup mNoFileGroup;
    private FloatingActionsMenu mActionMenu;
    /**
     * Created along with the fragment, so onResume and onPause can start and stop page-change
     * listening without a null check.
     */
    private TabFragmentHelper mTabFragmentHelper = new TabFragmentHelper();
    /**
     * Holds the names from the last media info passed to setGalleryContent; it is null until then.
     */
    protected String[] mLists;

    /**
     * -1 means the menu was not opened by a long press, so onMenuExpanded checks nothing; it is
     * reset to -1 on collapse.
     */
    private int mLongpressPosition = -1;//for determine long-click position on gridview

    @Override
    public void onResume() {
        super.onResume();
        // Content is reloaded on every resume, not just on first creation.
        onLoadContent();
        // Paired with stopPageChangedListener in onPause, so a tab switch ends selection mode only
        // while this fragment is resumed.
        mTabFragmentHelper.listenPageChanged(getActivity(), mPageChangedListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View top = inflater.inflate(R.layout.fragment_global_gallery, container, false);
        mGridView = top.findViewById(R.id.gridView);
        mProgressBar = top.findViewById(R.id.progressBar);
        mHintView = top.findViewById(R.id.no_pictures_action_view);
        mActionMenu = top.findViewById(R.id.action_button);
        mNoFileGroup = top.findViewById(R.id.no_file_group);

        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        // The grid starts outside selection mode; only onMenuExpanded switches it to multiple
        // choice.
        mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        mActionMenu.setOnFloatingActionsMenuUpdateListener(mActionsMenuUpdateListener);

        // Must run after the view lookups because it adds buttons to mActionMenu; it does nothing
        // when the fragment has no activity.
        prepareActionMenu();

        return top;
    }

    @Override
    public void onPause() {
        super.onPause();
        mTabFragmentHelper.stopPageChangedListener(getActivity());
    }

    /**
     * When no photo in list, or lost WiFi connection, show this hint
     */
    protected void showHint() {
        // Subclasses may change the hint text before it is made visible.
        onCustomHint(mHintView);
        mHintView.setVisibility(View.VISIBLE);
        mActionMenu.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mGridView.setVisibility(View.INVISIBLE);
        mNoFileGroup.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected abstract void onLoadContent();

    /**
     * The menu's expanded state is the single switch for selection mode: expanding enters it and
     * collapsing leaves it.
     */
    private FloatingActionsMenu.OnFloatingActionsMenuUpdateListener mActionsMenuUpdateListener = new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
        @Override
        public void onMenuExpanded() {
            //Show checkmark
            GalleryLoaderAdapter galleryLoaderAdapter = (GalleryLoaderAdapter) mGridView.getAdapter();
            if (galleryLoaderAdapter != null)
                galleryLoaderAdapter.setSelectionMode(true);

            mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

            // With the listeners removed, taps fall through to the grid's own check toggling
            // instead of opening items. The long-press position saved in onItemLongClick is then
            // checked, so long-pressing item 5 opens the menu with item 5 already selected.
            mGridView.setOnItemClickListener(null);
            mGridView.setOnItemLongClickListener(null);

            //Prepare for long-click check
            if (mLongpressPosition != -1)
                mGridView.setItemChecked(mLongpressPosition, true);
        }

        // Reverses onMenuExpanded. It clears every check while the grid is still in multiple
        // choice, turns off the adapter's check marks, restores normal click handling and forgets
        // the long-press position, then fades the menu out.
        @Override
        public void onMenuCollapsed() {
            //hide checkmark
            toggleSelectAll(false);
            GalleryLoaderAdapter galleryLoaderAdapter = (GalleryLoaderAdapter) mGridView.getAdapter();
            if (galleryLoaderAdapter != null)
                galleryLoaderAdapter.setSelectionMode(false);

            mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mGridView.setOnItemClickListener(GalleryAbstractFragment.this);
            mGridView.setOnItemLongClickListener(GalleryAbstractFragment.this);
            mLongpressPosition = -1;
            hideActionMenu();
        }
    };

    // Menu resource for the floating action buttons, implemented in subclass
    protected abstract int onPrepareActionMenu();

    /**
     * Parses the menu resource by inflating it into a PopupMenu that is never shown. Each
     * resulting button carries the item's icon and reports its clicks through
     * onActionBarItemClicked.
     */
    private void prepareActionMenu() {
        if (getActivity() == null)
            return;

        int menuId = onPrepareActionMenu();
        PopupMenu popup = new PopupMenu(getActivity(), mActionMenu);
        popup.inflate(menuId);
        Menu menu = popup.getMenu();

        // One floating action button per menu item
        for (int i = 0; i < menu.size(); i++) {
            FloatingActionButton action = new FloatingActionButton(getActivity());
            action.setColorNormalResId(R.color.colorPrimary);
            action.setColorPressedResId(R.color.colorPrimaryDark);
            final MenuItem item = menu.getItem(i);
            action.setIconDrawable(item.getIcon());
            action.setSize(FloatingActionButton.SIZE_MINI);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button reports the MenuItem from its own pass of the loop.
                    onActionBarItemClicked(item);
                }
            });
            mActionMenu.addButton(action);
        }
    }

    /**
     * By default the hint is left as laid out.
     */
    protected void onCustomHint(TextView hintView) {
    }

    /**
     * Shows the grid with the given media and hides the hint, progress bar and action menu; the
     * menu comes back only with the next long press. The first call creates the adapter and picks
     * local or remote thumbnail loading from isUseFile. Later calls keep that adapter and only
     * swap its list, so isUseFile has no effect after the first call. Does nothing while detached.
     */
    protected void setGalleryContent(PVMediaInfo mediaInfo, boolean isUseFile) {
        if (getActivity() == null) {
            return;
        }
        mHintView.setVisibility(View.INVISIBLE);
        mNoFileGroup.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
        mActionMenu.setVisibility(View.INVISIBLE);
        mGridView.setVisibility(View.VISIBLE);
        mLists = mediaInfo.names;
        ListAdapter listAdapter = mGridView.getAdapter();

        if (listAdapter == null) {
            GalleryLoaderAdapter galleryLoaderAdapter = new GalleryLoaderAdapter(
                    getActivity(), mediaInfo, isUseFile);
            mGridView.setAdapter(galleryLoaderAdapter);
        } else {
            GalleryLoaderAdapter galleryLoaderAdapter = (GalleryLoaderAdapter) listAdapter;
            // updateList only replaces the list reference; notifyDataSetChanged is what makes the
            // grid redraw.
            galleryLoaderAdapter.updateList(mediaInfo);
            galleryLoaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is a name string taken from the adapter's names array.
        onListItemClicked(position, (String) parent.getItemAtPosition(position));
    }

    /**
     * Callback to child
     */
    protected void onListItemClicked(int position, String photoItem) {
    }

    /**
     * @param position index for pressed photo
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves the long press unconsumed while the fragment is detached.
        if (getActivity() == null)
            return false;

        // Stored before expanding, because onMenuExpanded reads it to pre-check this item.
        mLongpressPosition = position;
        showActionMenu();
        // If the menu is already open no expand callback runs, so this press does not check the
        // new position.
        if (!mActionMenu.isExpanded())
            mActionMenu.expand();
        return true;
    }

    protected void exitActionMode() {
        // Collapsing fires onMenuCollapsed, which does the actual cleanup.
        mActionMenu.collapse();
    }

    /**
     * Checks or clears positions one at a time from 0 to the adapter count; a check only shows
     * while the grid is in multiple-choice mode.
     */
    protected void toggleSelectAll(boolean isSelect) {
        ListAdapter listAdapter = mGridView.getAdapter();

        if (listAdapter == null)
            return;

        int listCount = listAdapter.getCount();

        for (int i = 0; i < listCount; i++) {
            mGridView.setItemChecked(i, isSelect);
        }
    }

    /**
     * Collect gridview selected photo
     *
     * @return Selected photo path array list
     */
    protected ArrayList<String> collectSelection() {
        // The sparse array can hold false entries for positions that were checked and then
        // cleared, so only true values are collected.
        SparseBooleanArray list = mGridView.getCheckedItemPositions();
        ArrayList<String> checkedItems = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            int key = list.keyAt(i);
            if (list.valueAt(i)) {
                // Keys come out in ascending order, so checks at positions 7 and 2 return the
                // names at 2 and then 7.
                String mediaPath = (String) mGridView.getItemAtPosition(key);
                checkedItems.add(mediaPath);
            }
        }
        return checkedItems;
    }

    protected void onActionBarItemClicked(MenuItem item) {
    }

    protected GalleryThumbnailLoader getThumbnailLoader() {
        // Needs setGalleryContent to have run first, since that is where the adapter is created.
        return ((GalleryLoaderAdapter) mGridView.getAdapter()).getImageLoader();
    }

    private void hideActionMenu() {
        // After the fade-out, alpha goes back to 1 while the view turns invisible, so the view is
        // fully opaque the next time it is shown.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mActionMenu, "alpha", 1f, 0f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mActionMenu.setAlpha(1f);
                mActionMenu.setVisibility(View.INVISIBLE);

            }
        });
        animator.start();
    }

    private void showActionMenu() {
        // At the start the alpha is forced to 0 and the view made visible, so the fade begins from
        // transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mActionMenu, "alpha", 0f, 1f).setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mActionMenu.setAlpha(0f);
                mActionMenu.setVisibility(View.VISIBLE);
            }
        });
        animator.start();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FragementBackKeyHandler.Host) {
            mHost = (FragementBackKeyHandler.Host) activity;
            // Registers for back-key presses; onDetach removes the registration.
            mHost.setListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHost != null) {
            mHost.removeListener(this);
        }
        mHost = null;
    }

    /**
     * Returns true to consume the back key. A fragment that is not both visible and marked visible
     * to the user reports the key as handled without acting on it. Otherwise an open menu is
     * collapsed and the press is consumed, and a closed menu lets the press pass on.
     */
    @Override
    public boolean isBackHandled() {

        // only child fragment don't hide can be interrupt
        if (!(isVisible() && getUserVisibleHint())) {
            return true;
        }

        if (mActionMenu.isExpanded()) {
            mActionMenu.collapse();
            return true;
        }
        return false;
    }

    /**
     * Any tab change ends selection mode, whatever page type is reported.
     */
    private TabFragmentHelper.PageChangedListener mPageChangedListener = new TabFragmentHelper.PageChangedListener() {
        @Override
        public void onPageChanged(int pageType) {
            //When change tab, end action mode
            exitActionMode();
        }
    };
}
