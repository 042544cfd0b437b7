/*
 * Activity base that tracks the Wi-Fi link state in mIsWiFiConnected and calls overridable hooks
 * when it changes. It binds WiFiDaemonService from onCreate to onDestroy to read the initial
 * state, and listens for the three connection broadcasts only while resumed. Every hook runs on
 * the UI thread, and subclasses that override them should call super so the flag stays current. It
 * also owns one reusable progress dialog, which is closed when the link is lost.
 */
package com.dalrorio.airselfie2;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.baidu.mobstat.StatService;
import com.dalrorio.network.IWiFiDaemonAidlInterface;
import com.dalrorio.network.WiFiDaemonService;

public class ConnectionBaseActivity extends AppCompatActivity {
  private static String TAG = "ConnectionBase";
  private ProgressDialog mProgressDialog;
  protected boolean mIsWiFiConnected;
  private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      // Established and lost are forwarded only when they flip the flag, which filters out
      // repeated broadcasts; changed is always forwarded.
      if ("com.dalrorio.broadcast.connection_established".equals(intent.getAction())) {
        if (!mIsWiFiConnected) {
          ConnectionBaseActivity.this.runOnUiThread(new Runnable() {
            @Override public void run() {
              onConnectionEstablished();
            }
          });
        }
      } else if ("com.dalrorio.broadcast.connection_changed".equals(intent.getAction())) {
        ConnectionBaseActivity.this.runOnUiThread(new Runnable() {
          @Override public void run() {
            onConnectionChanged();
          }
        });
      } else if ("com.dalrorio.broadcast.connection_lost".equals(intent.getAction())) {
        if (mIsWiFiConnected) {
          ConnectionBaseActivity.this.runOnUiThread(new Runnable() {
            @Override public void run() {
              onConnectionLost();
            }
          });
        }
      }
    }
  };

  protected void onConnectionEstablished() {
    Log.i(TAG, "onConnectionEstablished");
    mIsWiFiConnected = true;
  }

  protected void onConnectionLost() {
    Log.i(TAG, "onConnectionLost");
    mIsWiFiConnected = false;
    // Closes any showing progress dialog so that it does not stay up after the link is lost.
    dismissProgressDialog();
  }

  protected void onConnectionChanged() {
    Log.i(TAG, "onConnectionChanged");
    mIsWiFiConnected = true;
  }

  private ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder iBinder) {
      // The cast works only when the binder from WiFiDaemonService itself implements
      // IWiFiDaemonAidlInterface.
      mWiFiService = (IWiFiDaemonAidlInterface) iBinder;
      try {
        // If the call throws RemoteException, the flag keeps its previous value, which is false on
        // the first bind.
        mIsWiFiConnected = mWiFiService.isWiFiConnected();
      } catch (RemoteException ignore) {
      }

      ConnectionBaseActivity.this.runOnUiThread(new Runnable() {
        @Override public void run() {
          // onWiFiServiceConnected runs before onConnectionEstablished, so subclass setup in the
          // service hook happens before the established hook.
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

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindService(new Intent(this, WiFiDaemonService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    unbindService(mServiceConnection);
  }

  @Override protected void onPause() {
    super.onPause();
    // Broadcasts sent while paused are not received; the flag is only refreshed by later
    // broadcasts or a new bind.
    unregisterReceiver(mConnectionReceiver);
    StatService.onPause(this);
  }

  @Override protected void onResume() {
    super.onResume();
    IntentFilter intentFilter = new IntentFilter("com.dalrorio.broadcast.connection_established");
    intentFilter.addAction("com.dalrorio.broadcast.connection_lost");
    intentFilter.addAction("com.dalrorio.broadcast.connection_changed");
    registerReceiver(mConnectionReceiver, intentFilter);
    StatService.onResume(this);
  }

  protected void onWiFiServiceConnected() {
  }

  protected void showProgressDialog(String msg) {
    if (mProgressDialog == null) {
      // Created once, non-cancelable and with indeterminate false; later calls reuse it and only
      // swap the message.
      mProgressDialog = ProgressDialog.show(this, null, msg, false, false);
    } else {
      mProgressDialog.setMessage(msg);
      mProgressDialog.show();
    }
  }

  protected void dismissProgressDialog() {
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }
}
