/*
 * Sends tab-switch commands and page-change notifications between components as broadcasts that
 * carry a "position" extra. The static send methods work anywhere a Context is available. An
 * instance registers its receivers through the listen methods, which store the callback that the
 * matching receiver calls when a broadcast arrives. Each listen call should be paired with the
 * matching stop call on the same Context, which unregisters that receiver.
 */
package com.dalrorio.airselfie2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class TabFragmentHelper
{
    public interface TabSwitcher
    {
        void switchTab(int position);
    }

    public interface PageChangedListener
    {
        void onPageChanged(int position);
    }

    private static final String TAB_SWITCH_BROADCAST =
            "com.dalrorio.broadcast.tab_switch";

    private static final String PAGE_CHANGED_BROADCAST =
            "com.dalrorio.broadcast.page_chanegd";

    private TabSwitcher mTabSwitcher;
    private PageChangedListener mPageChangedListener;

    /**
     * Broadcasts a request to switch to the given tab position, which reaches any receiver
     * registered through listenTabSwitch.
     */
    public static void sendSwitchTabCommand(Context context, int position)
    {
        Intent intent = new Intent(TAB_SWITCH_BROADCAST);
        intent.putExtra("position", position);
        context.sendBroadcast(intent);
    }

    public static void sendPageChangedNotification(Context context, int position)
    {
        Intent intent = new Intent(PAGE_CHANGED_BROADCAST);
        intent.putExtra("position",position);
        context.sendBroadcast(intent);
    }

    /**
     * A null switcher is rejected here because the receiver calls it without checking.
     */
    public void listenTabSwitch(Context context, TabSwitcher switcher)
    {
        if (switcher == null)
        {
            throw new NullPointerException("TabSwitcher must be set");
        }

        mTabSwitcher = switcher;

        IntentFilter filter = new IntentFilter(TAB_SWITCH_BROADCAST);

        context.registerReceiver(mTabSwitchReceiver, filter);
    }

    public void stopTabSwitchListener(Context context)
    {
        context.unregisterReceiver(mTabSwitchReceiver);
    }

    public void listenPageChanged(Context context, PageChangedListener listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("listener must be set");
        }

        mPageChangedListener = listener;

        IntentFilter filter = new IntentFilter(PAGE_CHANGED_BROADCAST);

        context.registerReceiver(mPageChangedReceiver, filter);
    }

    public void stopPageChangedListener(Context context)
    {
        context.unregisterReceiver(mPageChangedReceiver);
    }

    private BroadcastReceiver mTabSwitchReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TAB_SWITCH_BROADCAST.equals(action))
            {
                // A broadcast without the extra gives -1, and that value is passed to the switcher
                // unchanged.
                int position = intent.getIntExtra("position", -1);
                mTabSwitcher.switchTab(position);
            }
        }
    };

    private BroadcastReceiver mPageChangedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PAGE_CHANGED_BROADCAST.equals(action))
            {
                // Here too, a missing position extra gives -1, which is passed to the listener.
                int position = intent.getIntExtra("position",-1);
                mPageChangedListener.onPageChanged(position);
            }
        }
    };
}
