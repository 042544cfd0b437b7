/*
 * Feeds an ExpandableListView with one flat row per OnlineListContent, showing only its title.
 * Every group reports zero children, so no row can open. All child methods return empty answers.
 */
package com.dalrorio.tutorials;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dalrorio.airselfie2.R;

import java.util.List;

/**
 * One group per entry, showing its title, and no children.
 */
class UnexpandableAdapter extends BaseExpandableListAdapter {
    /**
     * The adapter keeps the caller's list, not a copy. Positions index straight into it, so a
     * change to the list shows only once the view is told the data changed.
     */
    private final List<OnlineListContent> mValues;

    UnexpandableAdapter(List<OnlineListContent> items) {
        mValues = items;
    }

    @Override
    public int getGroupCount() {
        return mValues.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // With zero children a group has no rows to expand, so the list never asks getChild or
        // getChildView for anything.
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mValues.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they shift when the list changes. That is why hasStableIds
        // reports false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused as it is, and only the title text is set again. A
        // new row is inflated only when none is offered.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_tutorial_videos_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.id)).setText(mValues.get(groupPosition).title);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
