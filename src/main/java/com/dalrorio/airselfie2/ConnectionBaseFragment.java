/*
 * Fragment version of the connection base: it tracks the Wi-Fi link state in mIsWiFiConnected and
 * calls overridable hooks. It registers the broadcast receiver and binds WiFiDaemonService from
 * onAttach until onDetach, so it hears broadcasts even while paused. Hooks run through mHandler,
 * and page start and end are reported to StatService on resume and pause under the concrete class
 * name.
 */
package com.dalrorio.airselfie2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.IWiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBaseFragment extends Fragment {
  private static String TAG = "ConnectionFragment";
  /**
   * Created with the no-argument constructor, so it posts to the looper of the thread that
   * constructs the fragment.
   */
  private Handler mHandler = new Handler();

  protected boolean mIsWiFiConnected;

  private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
        // Established and lost are forwarded only when they flip the flag; changed is always
        // forwarded.
        if (!mIsWiFiConnected) {
          mHandler.post(new Runnable() {
            @Override public void run() {
              onConnectionEstablished();
            }
          });
        }
      } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
        mHandler.post(new Runnable() {
          @Override public void run() {
            onConnectionChanged();
          }
        });
      } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
        if (mIsWiFiConnected) {
          mHandler.post(new Runnable() {
            @Override public void run() {
              onConnectionLost();
            }
          });
        }
      }
    }
  };

  protected void onConnectionEstablished() {
    mIsWiFiConnected = true;
    Log.i(TAG, "onConnectionEstablished");
  }

  /**
   * Unlike the activity version, losing the link closes no dialog here.
   */
  protected void onConnectionLost() {
    mIsWiFiConnected = false;
    Log.i(TAG, "onConnectionLost");
  }

  protected void onConnectionChanged() {
    mIsWiFiConnected = true;
    Log.i(TAG, "onConnectionChanged");
  }

  private ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder iBinder) {
      mWiFiService = (IWiFiDaemonAidlInterface) iBinder;
      try {
        // A RemoteException leaves the flag unchanged, which is false on the first bind; the
        // result is then replayed through the hooks on mHandler.
        mIsWiFiConnected = mWiFiService.isWiFiConnected();
      } catch (RemoteException ignore) {
      }

      mHandler.post(new Runnable() {
        @Override public void run() {
          onWiFiServiceConnected();
          if (mIsWiFiConnected) {
            onConnectionEstablished();
          }
        }
      });
    }

    @Override public void onServiceDisconnected(ComponentName componentName) {
      mWiFiService = null;
    }
  };
  private IWiFiDaemonAidlInterface mWiFiService;

  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    IntentFilter intentFilter = new IntentFilter("com.dalrorio.broadcast.connection_established");
    intentFilter.addAction("com.dalrorio.broadcast.connection_lost");
    intentFilter.addAction("com.dalrorio.broadcast.connection_changed");
    // Registration and binding both use the attaching activity, and onDetach undoes them through
    // getActivity().
    activity.registerReceiver(mConnectionReceiver, intentFilter);
    activity.bindService(new Intent(activity, WiFiDaemonService.class), mServiceConnection, Activity.BIND_AUTO_CREATE);
  }

  @Override public void onDetach() {
    super.onDetach();
    if (getActivity() != null) {
      getActivity().unregisterReceiver(mConnectionReceiver);
      getActivity().unbindService(mServiceConnection);
    } else {
      // With no activity, neither the receiver nor the service binding is released.
      Log.e("AlphaDebug", "cannot get activity");
    }
  }

  @Override public void onResume() {
    super.onResume();
    // The simple class name is used as the page name, so each subclass is reported as its own
    // page.
    StatService.onPageStart(getActivity(), getClass().getSimpleName());
  }

  @Override public void onPause() {
    super.onPause();
    StatService.onPageEnd(getActivity(), getClass().getSimpleName());
  }

  protected void onWiFiServiceConnected() {
  }
}
