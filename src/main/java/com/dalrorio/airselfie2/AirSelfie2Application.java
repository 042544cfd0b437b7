/*
 * Sets up the process at startup: statistics, the native remotecontrol library, crash handling,
 * folder paths, the imaging SDK, HTTPS defaults and the list of enabled drones. It also asks the
 * system for a network and binds the whole process to it. That network is cellular when the
 * telemetry layer supports device binding, and Wi-Fi otherwise. The binding follows the network as
 * it is gained or lost, and callers can switch it on or off through enableNetworkBinding. A
 * multicast lock is held from onCreate until releaseLock is called. A video cache proxy and the
 * enabled-device array are built on first use and then kept on the application instance.
 */
package com.dalrorio.airselfie2;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.os.StrictMode.VmPolicy;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.baidu.mobstat.StatService;
import com.danikula.videocache.HttpProxyCacheServer;
import com.dalrorio.config.DeviceConfig;
import com.dalrorio.galleryloader.GalleryFileManager;
import com.dalrorio.network.Telemetry;
import com.dalrorio.utils.CommonUtil;
import com.dalrorio.utils.CrashHandler;
import com.dalrorio.utils.FlightRecord;
import com.dalrorio.utils.net.WebCache;
import com.dalrorio.widget.MyToast;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.lasque.tusdk.core.TuSdk;

public class AirSelfie2Application extends Application {
    /**
     * Set once in onCreate from Telemetry, before setNetworkRoute reads it to pick the transport.
     */
    private boolean isSupportDualChannels;
    /**
     * The last network reported available by the request callback, or null after it is lost or
     * before any arrives.
     */
    private Network mNetwork = null;

    public boolean isSupportDualChannels() {
        return isSupportDualChannels;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setNetworkRoute() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            if(isSupportDualChannels) {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                Log.i("TEST", "both channels enabled");
            } else {
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                Log.i("TEST", "only enable wifi");
            }

            final NetworkRequest request = builder.build();
            // The callback keeps the process bound to whatever network the request delivers. On
            // loss it clears mNetwork and passes null, which removes the process-wide binding.
            cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    AirSelfie2Application.this.mNetwork = network;
                    Log.e("TEST", "network available");

                    bindNetwork(cm, network);
                }

                @Override
                public void onLost(Network network) {
                    AirSelfie2Application.this.mNetwork = null;
                    bindNetwork(cm, null);
                }
            });
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void bindNetwork(ConnectivityManager cm, @Nullable Network network) {
        int sdkVersion = Build.VERSION.SDK_INT;
        // Below Android M only the static setProcessDefaultNetwork exists. From M on,
        // bindProcessToNetwork on the manager is used. In both cases null clears the binding.
        if (sdkVersion < Build.VERSION_CODES.M) {
            ConnectivityManager.setProcessDefaultNetwork(network);
        } else {
            cm.bindProcessToNetwork(network);
        }
    }

    /**
     * Passing true rebinds to the last available network. If none has arrived, mNetwork is null,
     * so this also just clears the binding.
     */
    public void enableNetworkBinding(boolean enabled) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm != null) {
            if(enabled){
                bindNetwork(cm, mNetwork);
            } else {
                bindNetwork(cm, null);
            }
        }
    }

    /**
     * Static so releaseLock can reach it without an application instance. It is created and
     * acquired in onCreate.
     */
    static WifiManager.MulticastLock wifiLock;

    public static void releaseLock(){
        // isHeld guards against releasing twice or before onCreate ran.
        if(wifiLock != null && wifiLock.isHeld()){
            wifiLock.release();
        }
    }

    @Override
    public void onCreate() {
        StatService.setDebugOn(BuildConfig.DEBUG);
        StatService.setAppKey("YOUR_BAIDU_STAT_APP_KEY");
        StatService.setStartType(true);
        StatService.autoTrace(this);

        super.onCreate();
        System.loadLibrary("remotecontrol");

        // Must come before setNetworkRoute, which reads this flag to decide between cellular and
        // Wi-Fi.
        isSupportDualChannels = Telemetry.isBindDeviceSuppeorted();
        setNetworkRoute();

        Context context = getApplicationContext();
        WifiManager manager =  (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        wifiLock =manager.createMulticastLock("localWifi");
        wifiLock.acquire();

        CrashHandler catchExcep = CrashHandler.getInstance();
        catchExcep.setFolderPath("AirSelfie2");
        catchExcep.init(getApplicationContext(), new CrashHandler.CrashCallback() {
            @Override
            public void onCrash() {
                CommonUtil.showToastDontStack(getApplicationContext(),
                        R.string.hint_crash, MyToast.LEVEL_ERRO);
            }
        });

        // One folder name from resources roots the gallery files, the web cache, and the flight
        // records below.
        String customFolderName = getResources().getString(R.string.custom_name);

        CommonUtil.init(new CommonUtil.Config(R.array.elan_wifi, BuildConfig.BUILD_TYPE, BuildConfig.BUILD_STAMP));
        GalleryFileManager.init(customFolderName);
        // The web cache root is the external storage path plus the folder name and a trailing
        // slash. newProxy later reads its video cache directory from this same instance.
        WebCache.getInstance(this).setRootPath(Environment.getExternalStorageDirectory().getPath() + "/" + customFolderName + "/");

        // tuSdk init
        TuSdk.enableDebugLog(true);
        TuSdk.init(this.getApplicationContext(), "YOUR_TUSDK_APP_KEY");

        FlightRecord.init(customFolderName);

        keepPlatformHttpsChecks();

        StatService.setOn(this, 16);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            VmPolicy.Builder vmPolicy = new VmPolicy.Builder();
            StrictMode.setVmPolicy(vmPolicy.build());
            vmPolicy.detectFileUriExposure();
        }

        getDeviceInfos();
    }

    private DeviceConfig.DeviceInfo[] mDevicesInfos;
    /**
     * Keeps only devices whose id appears in the enable_drone array, in the order of the full
     * device list. The custom name array is indexed by device id. Example: with enable_drone {0,
     * 2} and three custom names, device 2 gets name index 2 and device 1 is dropped. An id listed
     * twice adds the same device twice.
     */
    private void getDeviceInfos() {
        ArrayList<DeviceConfig.DeviceInfo> enabledDrones = new ArrayList<>();
        DeviceConfig.DeviceInfo[] allDevices = DeviceConfig.getDevicesList();
        int[] enabledDids = getResources().getIntArray(R.array.enable_drone);
        String[] dronesCustomNames = getResources().getStringArray(R.array.drone_custom_name);

        //get enabled device info
        for (DeviceConfig.DeviceInfo info: allDevices) {
            for (int did: enabledDids) {
                if(did == info.id) {
                    // The bounds check lets the names array be shorter than the highest id; such
                    // devices keep their default name.
                    if(did < dronesCustomNames.length && dronesCustomNames[did] != null) {
                        info.name = dronesCustomNames[did];
                    }
                    enabledDrones.add(info);
                }
            }
        }

        mDevicesInfos = new DeviceConfig.DeviceInfo[enabledDrones.size()];
        for (int i=0; i < enabledDrones.size(); i++) {
            mDevicesInfos[i] = enabledDrones.get(i);
        }
    }

    public DeviceConfig.DeviceInfo[] getDeviceInfoList() {
        if(mDevicesInfos == null) {
            getDeviceInfos();
        }
        return mDevicesInfos;
    }

    @Nullable
    public DeviceConfig.DeviceInfo getCurrentDeviceInfo() {
        if(mDevicesInfos == null) {
            getDeviceInfos();
        }
        DeviceConfig.DeviceInfo deviceInfo = DeviceConfig.getCurrentDeviceInfo(this);
        if(deviceInfo == null) return null;
        for (DeviceConfig.DeviceInfo info: mDevicesInfos) {
            if(info.id == deviceInfo.id) {
                return info;
            }
        }
        return null;
    }

    // video download & cache
    private HttpProxyCacheServer proxy;

    /**
     * The first call builds the proxy and stores it on the application; later calls return the
     * same one. The cast needs a context whose application is this class.
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        AirSelfie2Application app = (AirSelfie2Application) context.getApplicationContext();
        return app.proxy == null ? (app.proxy = app.newProxy()) : app.proxy;
    }

    private HttpProxyCacheServer newProxy() {
        WebCache cache = WebCache.getInstance(this);
        return new HttpProxyCacheServer.Builder(this)
                .cacheDirectory(cache.getVideoCacheDir())
                .build();
    }

    /**
     * Installs process-wide HttpsURLConnection defaults: an SSL socket factory whose trust manager
     * passes every call to the platform's default X509 trust manager, and a hostname verifier that
     * passes to the previous default verifier. Exceptions are caught so startup goes on.
     */
    private void keepPlatformHttpsChecks() {
        try {
            // https: certificates are checked by the platform's default trust manager
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust store; the first
            // trust manager it returns is taken as the X509 one.
            tmf.init((KeyStore) null);
            final X509TrustManager platformTrust = (X509TrustManager) tmf.getTrustManagers()[0];
            final TrustManager[] trustCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return platformTrust.getAcceptedIssuers();
                }

                @Override
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    platformTrust.checkClientTrusted(chain, authType);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    platformTrust.checkServerTrusted(chain, authType);
                }
            }
            };

            final SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustCerts, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            // Host name verifier that keeps the platform's default check
            final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HostnameVerifier hostsChecked = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return platformVerifier.verify(hostname, session);
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(hostsChecked);
        } catch (Exception e) {
        }
    }
}
