/*
 * Shows each OnlineListContent title as a row in a RecyclerView and reports row clicks to an
 * optional listener. The adapter keeps the caller's list by reference and reads it for the count
 * and for each bind, so changes to that list only appear after the usual notify calls. Each
 * ViewHolder remembers the item last bound to it, and the click handler reads that field at click
 * time rather than capturing a position.
 */
package com.dalrorio.tutorials;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrorio.airselfie2.R;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of {@link OnlineListContent} titles.
 */
class OnLineItemRecyclerViewAdapter extends RecyclerView.Adapter<OnLineItemRecyclerViewAdapter.ViewHolder> {

    private final List<OnlineListContent> mValues;
    private final OnListFragmentInteractionListener mListener;

    OnLineItemRecyclerViewAdapter(List<OnlineListContent> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params are resolved.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_tutorial_videos_item, parent, false);
        // Resolving the theme's selectableItemBackground into a resource id gives each row the
        // platform's pressed and focus feedback.
        TypedValue outValue = new TypedValue();
        parent.getContext().getTheme().resolveAttribute(androidx.appcompat.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.mTitle.setText(mValues.get(position).title);

        // A new listener is set on every bind; because it reads holder.mItem, a recycled row
        // reports the item it shows now, not the one it first showed.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, clicks are simply ignored.
                if (mListener != null) {
                    // Notify the listener that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView mTitle;
        OnlineListContent mItem;

        ViewHolder(View view) {
            super(view);
            mView = view;
            mTitle = view.findViewById(R.id.id);
        }

    }

    /**
     * Receives the item selected in the list.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(OnlineListContent item);
    }
}
