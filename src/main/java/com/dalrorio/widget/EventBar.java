/*
 * Shows a one-line marquee banner for the most important of a set of active events, and can log
 * them to a flight record and list them in a fragment. addEvent and removeEvent keep the list
 * sorted by EventItem.compareTo and call showEvent for the top item. Events below error level hide
 * themselves after three seconds through a handler message. clear waits for that hide, and its
 * optional exit animation, before blanking the text. The mShowing and mDelayClear flags carry that
 * hand-off between clear, showEvent and the handler.
 */
package com.dalrorio.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dalrorio.airselfie2.R;
import com.dalrorio.utils.FlightRecord;

import java.sql.Time;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EventBar
 */

public class EventBar extends CustomFontTextView
{
    private static final String TAG= "EventBar";
    public static final int NO_ANIMATION= 0;
    public static final int TOP_ANIMATION= 1;
    public static final int BOTTOM_ANIMATION= 2;

    /**
     * Levels also index mLevelColors, so stored events only use 1 to 4, since lower levels are
     * never added.
     */
    public static final int LEVEL_BASE= 0;
    public static final int LEVEL_B_A_R= -1;
    public static final int LEVEL_INFO= LEVEL_BASE+1;
    public static final int LEVEL_WARN= LEVEL_BASE+2;
    public static final int LEVEL_ERROR= LEVEL_BASE+3;
    public static final int LEVEL_FATAL= LEVEL_BASE+4;
    private static int[] mLevelColors= new int[]{
      Color.argb(255, 21, 126, 251),
            Color.argb(255, 21, 126, 251),
            Color.argb(255, 255, 156, 0),
            Color.argb(255, 255, 0, 0),
            Color.argb(255, 255, 0, 0)
    };

    private Animation animationIn;
    private Animation animationOut;

    /**
     * mShowing is true from showEvent until the hide finishes; mDelayClear asks the hide to blank
     * the text when it ends.
     */
    private static final int MSG_INVISIBLE= 1;
    private boolean mShowing= false;
    private boolean mDelayClear= false;
    /**
     * Built with the no-argument constructor, so messages run on the looper of the thread that
     * creates the view.
     */
    private Handler mHandler= new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if( msg.what==MSG_INVISIBLE )
            {
                Log.i(TAG, "### MSG_INVISIBLE");
                // With an exit animation, hiding and the deferred clear wait for onAnimationEnd;
                // otherwise they happen at once.
                if( animationOut!=null )
                {
                    animationOut.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            setVisibility(View.INVISIBLE);
                            mShowing= false;
                            if( mDelayClear )
                            {
                                mDelayClear= false;
                                clear();    // setText
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {

                        }
                    });
                    startAnimation(animationOut);
                }
                else
                {
                    setVisibility(View.INVISIBLE);
                    mShowing= false;
                    if( mDelayClear )
                    {
                        mDelayClear= false;
                        clear();    // setText
                    }
                }
            }
        }
    };

    /**
     * The last non-B_A_R event shown, used so showEvent skips redisplaying an equal event.
     */
    private EventItem mLastEvent;
    /**
     * Kept sorted with the highest level first and, within a level, the newest first, so index 0
     * is what the bar shows.
     */
    private ArrayList<EventItem> mEvents= new ArrayList<EventItem>();
    private FlightRecord mFlightRecord;
    public EventBar(Context context) {
        super(context);
        init();
    }

    public EventBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EventBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // A marquee only scrolls while the view is selected; a repeat limit of -1 makes it scroll
        // forever.
        setSelected(true);  // enable maqee or ellipsize
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setMarqueeSpeed(250);
        // animation if needed, and no animation by default
        animationIn= null;
        animationOut= null;
    }

    /**
     * Writes a line of the event text, four spaces and the action, such as "Low battery    added";
     * it does nothing until a record is set.
     */
    private void recordEvent(EventItem event, String action)
    {
        if( isInEditMode() )
            return;

        if( mFlightRecord!=null )
        {
            String line= event.text+"    "+action;
            mFlightRecord.record(FlightRecord.EVENTS_FILE, line);
        }
    }

    public void setFlightRecord(FlightRecord record)
    {
        if( isInEditMode() )
            return;

        // Only the first record is taken until releaseFlightRecord; events already active are
        // replayed with an empty action.
        if( mFlightRecord==null )
        {
            mFlightRecord= record;
            for( EventItem item: mEvents )
            {
                recordEvent(item, "");
            }
        }
    }

    public void releaseFlightRecord()
    {
        if( isInEditMode() )
            return;

        mFlightRecord= null;
    }

    /**
     * Duplicates count by text and level only, so the same message at the same level is rejected
     * even with a new timestamp.
     */
    public void addEvent(EventItem event)
    {
        if( findItem(event, false) )
        {
            Log.w(TAG, "already exists:"+event.toString());
            return;
        }
        // Levels below info are dropped, and B_A_R events are shown but never stored or recorded.
        if( ignoreEventByLevel(event, LEVEL_INFO) )
            return;
        recordEvent(event, "added");
        // 显示优先级最高者
        if( mEvents.size()==0 )
        {
            mEvents.add(event);
            showEvent(event);
        }
        else
        {
            // Remember the old top so the bar only changes when the new event sorts first: adding
            // a warning while an error is shown leaves the error visible.
            final EventItem topEvent= mEvents.get(0);
            mEvents.add(event);
            Collections.sort(mEvents);
            if( !topEvent.equals(mEvents.get(0)) )
            {
                showEvent(mEvents.get(0));
            }
        }
        if( mListInside!=null )
            mListInside.notifyDataChanged();
    }

    public void removeEvent(EventItem event)
    {
        if( !findItem(event, true) )
        {
            Log.w(TAG, "Event:"+event.toString()+" not exists");
            return;
        }
        recordEvent(event, "removed");
        // The new top is shown; if it equals the event already displayed, showEvent does nothing.
        if( mEvents.size()!=0)
        {
            showEvent(mEvents.get(0));
        }
        else
        {
            clear();
        }
        if( mListInside!=null )
            mListInside.notifyDataChanged();
    }

    /**
     * Clears the display before emptying the list; a showing bar hides through the handler and
     * then blanks.
     */
    public void removeAllEvents()
    {
        clear();
        mEvents.clear();
        if( mListInside!=null )
            mListInside.notifyDataChanged();
    }

    /**
     * Linear search by equals; when deleting, only the first match is removed, at the index where
     * the loop stopped.
     */
    private boolean findItem(EventItem event, boolean delete)
    {
        boolean found= false;
        int i;
        for( i=0;i<mEvents.size();i++ )
        {
            final EventItem it= mEvents.get(i);
            if( it.equals(event) )
            {
                found= true;
                break;
            }
        }
        if( delete && found )
            mEvents.remove(i);
        return found;
    }

    private boolean ignoreEventByLevel(EventItem event, int levelEnable)
    {
        if( event==null )
            return true;
        // A B_A_R event is displayed right away and reported as ignored, so addEvent adds nothing
        // to the list.
        if( event.level== LEVEL_B_A_R)
        {
            Log.i(TAG, "## LEVEL_B_A_R  "+event.text);
            showEvent(event);
            return true;
        }
        // For example, with levelEnable 1, level 0 returns true and level 1 returns false.
        return event.level < levelEnable;
    }

    @Override
    public void debug()
    {
        Log.d(TAG, "-------------Debug START--------------------");
        for( EventItem item: mEvents )
        {
            Log.d(TAG, "debug:"+item.toString());
        }
        Log.d(TAG, "-------------Debug END--------------------");
    }

    public ArrayList<EventItem> getEvents()
    {
        return mEvents;
    }

    /**
     * Keeps the fragment so later list changes can ask it to refresh; deleteListFragment drops
     * that link.
     */
    public ListFragment newListFragment()
    {
        mListInside= ListFragment.newInstance(mEvents);
        return mListInside;
    }
    private ListFragment mListInside;
    public void deleteListFragment()
    {
        mListInside= null;
    }

    private void clear()
    {
        // While visible, the hide is sent at once, and the text is blanked only after any exit
        // animation ends.
        if( mShowing )
        {
            mDelayClear= true;
            if( mHandler.hasMessages(MSG_INVISIBLE) )
                mHandler.removeMessages(MSG_INVISIBLE);
            mHandler.sendEmptyMessage(MSG_INVISIBLE);
        }
        else
        {
            // Resetting the last event lets the next showEvent display even an event equal to the
            // one just cleared.
            mLastEvent= null;
            setText("");
        }
    }

    private void showEvent(EventItem event)
    {
        // Returning here keeps the current auto-hide timer and animation untouched for a repeated
        // event.
        final boolean sameEvent= mLastEvent!=null && mLastEvent.equals(event);
        if( sameEvent )
        {
            return;
        }
        // A B_A_R banner does not replace mLastEvent, so the stored event it covered can be shown
        // again later.
        if( event.level!=LEVEL_B_A_R)
            mLastEvent= event;
        // A clear still pending from removing the previous event must not hide this one.
        mDelayClear= false;
        mHandler.removeMessages(MSG_INVISIBLE);
        Log.i(TAG, "## showEvent  "+event.text+", "+event.level);
        setVisibility(VISIBLE);
        setText(event.text);
        if( animationIn!=null )
        {
            startAnimation(animationIn);
        }
        mShowing= true;
        // Error and fatal events stay up until cleared or replaced; lower levels, B_A_R included,
        // hide after 3000 ms.
        if( event.level<LEVEL_ERROR )
        {
            if( mHandler.hasMessages(MSG_INVISIBLE) )
            {
                mHandler.removeMessages(MSG_INVISIBLE);
            }
            mHandler.sendEmptyMessageDelayed(MSG_INVISIBLE, 3000);
        }
    }

    /**
     * Unknown types leave the current animations as they are.
     */
    public void setAnimation(int type)
    {
        switch(type)
        {
            case NO_ANIMATION:
                animationIn= null;
                animationOut= null;
                break;
            case TOP_ANIMATION:
                animationIn= AnimationUtils.loadAnimation(getContext(), R.anim.top_dialog_in);
                animationOut= AnimationUtils.loadAnimation(getContext(), R.anim.top_dialog_exit);
                break;
            case BOTTOM_ANIMATION:
                animationIn= AnimationUtils.loadAnimation(getContext(), R.anim.bottom_dialog_in);
                animationOut= AnimationUtils.loadAnimation(getContext(), R.anim.bottom_dialog_exit);
                break;
            default:
                break;
        }
    }

    /**
     * EventItem
     */
    public static class EventItem implements Comparable<EventItem>, Parcelable
    {
        /**
         * Fields are package-private so the list adapter can read them directly.
         */
        String text;
        int level;
        long timestamp;

        public EventItem(String text, int level)
        {
            this.text= text;
            this.level= level;
            // The creation time breaks ties between equal levels and is what the list shows.
            this.timestamp= System.currentTimeMillis();
        }

        /**
         * Reads fields in the same order writeToParcel writes them: text, level, timestamp.
         */
        protected EventItem(Parcel in)
        {
            text= in.readString();
            level= in.readInt();
            timestamp= in.readLong();
        }

        public static final Creator<EventItem> CREATOR= new Creator<EventItem>()
        {
            @Override
            public EventItem createFromParcel(Parcel in)
            {
                return new EventItem(in);
            }

            @Override
            public EventItem[] newArray(int size)
            {
                return new EventItem[size];
            }
        };

        /**
         * Timestamp is ignored, so equality is looser than compareTo, which also orders by time.
         */
        @Override
        public boolean equals(Object o)
        {
            if( o instanceof EventItem )
            {
                EventItem another= (EventItem)o;
                return this.text.equals(another.text) && this.level==another.level;
            }
            return false;
        }

        @Override
        public String toString()
        {
            return "EventItem{" +
                    "text='" + text + '\'' +
                    ", level=" + level +
                    '}';
        }

        /**
         * Sorts descending: level 3 comes before level 2, and at the same level a timestamp of 80
         * comes before 50.
         */
        @Override
        public int compareTo(@NonNull EventItem another)
        {
            if( level>another.level )
                return -1;
            else if( level<another.level )
                return 1;
            else if( timestamp>another.timestamp)
                return -1;
            else if( timestamp<another.timestamp)   // 越旧
                return 1;
            return 0;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(text);
            dest.writeInt(level);
            dest.writeLong(timestamp);
        }
    }

    /**
     * Lists the events passed to newInstance, carried as a parcelable list in its arguments under
     * "list".
     */
    public static class ListFragment extends Fragment
    {
        private ListView mList;

        public static ListFragment newInstance(ArrayList<EventItem> events)
        {
            final ListFragment f= new ListFragment();
            final Bundle args= new Bundle();
            args.putParcelableArrayList("list", events);
            f.setArguments(args);
            return f;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
        {
            View view= inflater.inflate(R.layout.fragment_event_list, container, false);
            mList= view.findViewById(R.id.event_list);
            Bundle bundle= getArguments();
            if( bundle!=null )
            {
                // The list is read back under the same key that newInstance used.
                ArrayList<EventItem> events= bundle.getParcelableArrayList("list");
                if( events!=null )
                {
                    mList.setAdapter(new ListAdapter(getActivity(), R.layout.event_list_item, events));
                }
            }
            return view;
        }

        /**
         * Called by EventBar after each change to its events.
         */
        void notifyDataChanged()
        {
            // Before onCreateView there is no list yet; it shows the events when it is made.
            if( mList==null )
                return;
            final android.widget.ListAdapter adapter= mList.getAdapter();
            if( adapter instanceof BaseAdapter)
            {
                ((BaseAdapter)adapter).notifyDataSetChanged();
            }
        }

        /**
         * Inflates the given row layout, which must contain text1 and text2, and fills it from an
         * EventItem.
         */
        static class ListAdapter extends ArrayAdapter<EventItem>
        {
            private int mResource;
            private LayoutInflater mInflater;

            ListAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<EventItem> objects) {
                super(context, resource, objects);
                mResource= resource;
                mInflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            @NonNull
            @Override
            public View getView( int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                View view;
                // Reuses a recycled row when the list offers one, inflating only when there is
                // none.
                if( convertView == null )
                {
                    view= mInflater.inflate(mResource, parent, false);
                }
                else
                {
                    view= convertView;
                }
                TextView textName= view.findViewById(android.R.id.text1);
                TextView textTime= view.findViewById(android.R.id.text2);
                EventItem item= getItem(position);
                if( item!=null )
                {
                    textName.setText(item.text);
                    // The colour comes from mLevelColors by level, so warnings are orange and
                    // errors and fatal events red.
                    textName.setTextColor(mLevelColors[item.level]);
                    // java.sql.Time prints the timestamp as hh:mm:ss.
                    textTime.setText(new Time(item.timestamp).toString());
                }
                return view;
            }
        }
    }
}
