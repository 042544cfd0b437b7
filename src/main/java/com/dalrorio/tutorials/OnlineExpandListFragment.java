/*
 * Builds an expandable list from a text file in which each valid line gives one group title and
 * its single child text. The constructor sets the inherited isExpandable flag.
 * onSetExpandableListView runs the parent's version, parses the file into two parallel lists and
 * hands them to ExpandableContentAdapter. onConfigExpandableListView adds a handler that collapses
 * a group when one of its children is tapped.
 */
package com.dalrorio.tutorials;

import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A fragment representing an expandable list of items read from a file.
 */
public abstract class OnlineExpandListFragment extends OnlineListFragment {

    private static final String TAG = "OnlineEpdistFragment";
    /**
     * Group i and child i belong together. The two lists are kept at equal length and are not
     * cleared before parsing, so each parse appends to any earlier entries.
     */
    private ArrayList<String> mGroups = new ArrayList<>();
    private ArrayList<String> mChildren = new ArrayList<>();

    public OnlineExpandListFragment() {
        isExpandable = true;
    }

    @Override
    protected void onConfigExpandableListView(ExpandableListView listView){
        super.onConfigExpandableListView(listView);
        listView.setOnChildClickListener(mOnChildClickListener);
    }

    @Override
    protected void onSetExpandableListView(ExpandableListView listView, File file) {
        super.onSetExpandableListView(listView,file);

        parseContent(file);

        listView.setAdapter(new ExpandableContentAdapter(mGroups, mChildren));
    }

    // Each line holds a group and its child separated by "@@@".
    protected void parseContent(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines that yield exactly two pieces are kept: "Intro@@@Body" gives group
                // "Intro" and child "Body", "a@@@b@@@c" gives three pieces and is skipped, and
                // "a@@@" gives one piece, because split drops trailing empty strings, so it is
                // skipped too.
                String[] items = line.split("@@@");
                if (items.length == 2) {
                    mGroups.add(items[0]);
                    mChildren.add(items[1]);
                }
            }
        } catch (IOException e) {
            // A read error is only printed; lines read before it stay in the lists.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

        // Unequal sizes would break the group and child pairing, so both lists are replaced by a
        // single placeholder pair.
        if (mGroups.size() != mChildren.size()) {
            Log.e(TAG, "group size not match with children " + mGroups.size() + "," + mChildren.size());
            mGroups.clear();
            mChildren.clear();
            mGroups.add("Match Error");
            mChildren.add("Match Error");
        }
    }

    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            // Tapping a child collapses its group; returning false leaves the click unconsumed, so
            // the list's default child handling still runs.
            parent.collapseGroup(groupPosition);
            return false;
        }
    };
}
