/*
 * Tracks whether the device's Wi-Fi link is up for a preference screen and turns that into hook
 * calls that subclasses override. On attach it registers a receiver for three connection
 * broadcasts and binds WiFiDaemonService, and onDetach undoes both. The receiver and the service
 * connection never call the hooks directly but post them to mHandler. The base hooks are what keep
 * mIsWiFiConnected current, so subclasses that override them must call super. Page start and end
 * are reported to StatService on resume and pause.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.preference.PreferenceFragmentCompat;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.IWiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBasePreferenceFragment extends PreferenceFragmentCompat {
    private static String TAG = "ConnectionPrefFragment";

    /**
     * Written by the base hooks and by onServiceConnected; the receiver reads it to drop an
     * established broadcast while already connected and a lost broadcast while already
     * disconnected.
     */
    protected boolean mIsWiFiConnected;
    private IWiFiDaemonAidlInterface mWiFiService;
    /**
     * Created without a looper, so it posts to the looper of the thread that builds the fragment,
     * and every hook runs there.
     */
    private Handler mHandler = new Handler();

    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
                if(!mIsWiFiConnected) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectionEstablished();
                        }
                    });
                }
            }else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
                // Changed is forwarded whatever the current state, unlike the other two actions.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onConnectionChanged();
                    }
                });
            } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
                if(mIsWiFiConnected) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onConnectionLost();
                        }
                    });
                }
            }
        }
    };

    /**
     * Runs once the binding delivers, before the initial established hook; empty here so
     * subclasses can enable service-dependent UI.
     */
    protected void onWiFiServiceConnected(){

    }

    protected void onConnectionEstablished(){
        mIsWiFiConnected = true;
        Log.i(TAG, "onConnectionEstablished");
    }

    protected void onConnectionLost(){
        mIsWiFiConnected = false;
        Log.i(TAG, "onConnectionLost");
    }

    /**
     * Treats a change as a live link, so a later established broadcast is ignored until a lost one
     * arrives.
     */
    protected void onConnectionChanged(){
        mIsWiFiConnected = true;
        Log.i(TAG, "onConnectionChanged");
    }


    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mWiFiService = (IWiFiDaemonAidlInterface) binder;
            try {
                // Seeds the state from the service; if the remote call throws, the previous value
                // stays.
                mIsWiFiConnected = mWiFiService.isWiFiConnected();
            } catch (RemoteException e) {

            }
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onWiFiServiceConnected();
                    // Fires the established hook for a link that was already up when the binding
                    // arrived.
                    if(mIsWiFiConnected) {
                        onConnectionEstablished();
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is dropped; mIsWiFiConnected keeps its last value.
            mWiFiService = null;
        }
    };

    @Override
    public void onCreatePreferences(Bundle bundle, String key) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        IntentFilter filter = new IntentFilter("com.dalrorio.broadcast.connection_established");
        filter.addAction("com.dalrorio.broadcast.connection_lost");
        filter.addAction("com.dalrorio.broadcast.connection_changed");
        activity.registerReceiver(mConnectionReceiver, filter);
        activity.bindService(new Intent(activity, WiFiDaemonService.class), mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Unregistering and unbinding go through the current activity; without one, the error is
        // logged and both stay registered.
        if(getActivity()!=null) {
            getActivity().unregisterReceiver(mConnectionReceiver);
            getActivity().unbindService(mServiceConnection);
        }else{
            Log.e("AlphaDebug", "cannot get activity");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        StatService.onPageStart(getActivity(), getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPageEnd(getActivity(), getClass().getSimpleName());

    }

}
