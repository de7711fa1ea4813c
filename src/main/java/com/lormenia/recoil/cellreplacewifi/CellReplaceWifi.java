/*
 * Lets a Unity app stay joined to a game hub Wi-Fi access point while it sends traffic over the
 * cellular network. All state is static and shared: `cm`, `wifi`, the cellular `Network` in `net`,
 * and the two binding callbacks. `AcquireCellularOnlyConnection` asks for a cellular network and
 * stores it in `net`. `SendCellularRequestToURL` then runs GET requests through `net` on a worker
 * thread and reports to a `QueryCallback`, so it needs that earlier call. `BindToCellularData` and
 * `BindToRecoilWifi` route the whole process over one transport, and `UnbindFromCellularData`
 * clears that routing. `ConnectToRecoilWifi` joins a hub network found by SSID prefix.
 */
package com.lormenia.recoil.cellreplacewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;

public class CellReplaceWifi {
    /**
     * Fetched lazily by whichever entry point runs first, then reused by every method and
     * callback.
     */
    static private ConnectivityManager cm = null;
    /**
     * Last scan list, written by the scan receiver in `ConnectToRecoilWifi`.
     */
    static private List<ScanResult> scanResults;
    /**
     * Cellular network handed over by an acquire callback; null until `onAvailable` first fires,
     * and read by `OpenURLConnection` and the query thread.
     */
    static private Network net = null;
    static private int requestID = 0;

    /**
     * Set to true together with `net`; the shown code only ever sets it to true.
     */
    static public Boolean networkReady = false;

    /**
     * Taken from the application context on the first `ConnectToRecoilWifi` call.
     */
    private static WifiManager wifi = null;

    // The requests that BindToCellularData and BindToRecoilWifi filed last.
    private static ConnectivityManager.NetworkCallback cellularBinding = null;
    private static ConnectivityManager.NetworkCallback wifiBinding = null;

    /**
     * Same request as the public overload, but without the Unity message. Each call files a new
     * request that is not unregistered, so any of them can later overwrite `net`.
     */
    private static void AcquireCellularOnlyConnection(Context context) {
        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // An internet-capable cellular transport is required, so `net` refers to the cellular link
        // even while Wi-Fi is the default route.
        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        cm.requestNetwork(req.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d("BYPASS-WIFI", "Successfully initialized network");
                net = network;
                networkReady = true;
            }
        });
    }

    /**
     * Does not bind the process; only connections opened through `net` use cellular. With
     * `notifyUnity`, `AndroidNetworkInitialized` receives "true" each time the network becomes
     * available.
     */
    public static void AcquireCellularOnlyConnection(Context context, final boolean notifyUnity) {
        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }


        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        cm.requestNetwork(req.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d("BYPASS-WIFI", "Successfully initialized network");
                net = network;
                networkReady = true;

                if (notifyUnity) {
                    UnityPlayer.UnitySendMessage("Singleton_BypassWifiPlugin", "AndroidNetworkInitialized", String.valueOf(true));
                }
            }
        });
    }

    /**
     * Returns a connection routed over `net`, or null when no cellular network has arrived yet;
     * `SendCellularRequestToURL` turns that null into an `IOException`.
     */
    private static URLConnection OpenURLConnection(URL url) throws IOException {
        URLConnection urlconn = null;
        if (net != null) {
            urlconn = net.openConnection(url);
        } else {
            Log.e("BYPASS-WIFI", "Network object is not defined");
        }

        return urlconn;
    }

    /**
     * Reads until `read` returns -1 and holds the whole body in memory. For example, a 2500-byte
     * body might arrive as 1024, 1024 and 452 bytes and yield one 2500-byte array.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        // this dynamically extends to take the bytes you read
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        // this is storage overwritten on each iteration with bytes
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        // we need to know how may bytes were read to write them to the byteBuffer
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }

        // and then we can return your byte array.
        return byteBuffer.toByteArray();
    }

    /**
     * Returns at once; the request and the callback both run on a new worker thread, not on the
     * caller's thread.
     */
    public static void SendCellularRequestToURL(final String address, final QueryCallback callback) {
        Log.d("BYPASS-WIFI", "Sending a request to " + address);

        final Runnable queryRunnable = new Runnable() {
            public void run() {
                try {
                    // Starts with null data and an empty error, so an untouched error means the
                    // body was read.
                    QueryResponseData qData = new QueryResponseData();

                    // A single 5-second wait gives a pending cellular request time to deliver
                    // `net`; there is no further retry.
                    if (net == null) {
                        Log.d("BYPASS-WIFI", "Network is null. Attempting to recreate");
                        Thread.sleep(5000);
                    }

                    if (net == null) {
                        Log.d("BYPASS-WIFI", "Network could not be created. Exiting.");
                        callback.execute(new QueryResponseData(null, "Cellular network could not be created."));
                    } else {
                        URL url = new URL(address);
                        HttpURLConnection conn = (HttpURLConnection) OpenURLConnection(url);
                        // Thrown so the outer catch reports it as an error response with null
                        // data.
                        if (conn == null) {
                            throw new IOException("Failed to initialize HTTP connection");
                        }

                        InputStream input = null;

                        try {
                            conn.setDoInput(true);
                            // Connect and read each wait at most 3 seconds, which bounds how long
                            // the callback can be delayed.
                            conn.setReadTimeout(3000);
                            conn.setConnectTimeout(3000);
                            conn.setRequestMethod("GET");
                            conn.connect();

                            int responseCode = conn.getResponseCode();
                            // Any status other than 200, including other 2xx codes, is treated as
                            // a failure and leaves data null.
                            if (responseCode != HttpURLConnection.HTTP_OK) {
                                qData.error = "HTTP Error Code: " + responseCode;
                                throw new IOException(qData.error);
                            }

                            input = conn.getInputStream();
                            if (input != null) {
                                try {
                                    qData.data = readBytes(input);
                                } catch (IOException error) {
                                    Log.e("BYPASS-WIFI", error.getMessage());
                                    qData.error = error.getMessage();
                                }
                            } else {
                                Log.e("BYPASS-WIFI", "Error acquiring input stream");
                            }
                        } catch (IOException e) {
                            Log.e("BYPASS-WIFI", e.getMessage());
                            qData.error = e.getMessage();
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                        Log.d("BYPASS-WIFI", "Query was successful. Calling callback w/ data.");
                        callback.execute(qData);
                    }
                } catch (Exception e) {
                    callback.execute(new QueryResponseData(null, e.getMessage()));
                }
            }
        };

        // Each call starts its own thread, so concurrent requests run in parallel.
        new Thread(queryRunnable).start();
    }

    /**
     * Routes every socket in the process, not only connections through `net`, over cellular once
     * it appears. The result of the bind is sent to Unity as `AndroidNetworkInitialized`.
     */
    public static void BindToCellularData(final Context context) {
        Log.d("BYPASS-WIFI", "Attempting to initialize new network");

        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Returns without filing a request and without notifying Unity.
            if (cm == null) {
                Log.e("BYPASS-WIFI", "Failed to retrieve connectivity manager");
                return;
            }
        }

        final NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        req.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Each call releases the request that the previous call filed, so one stays, and its
        // onAvailable may fire again later.
        if (cellularBinding != null) {
            cm.unregisterNetworkCallback(cellularBinding);
        }
        cm.requestNetwork(req.build(), cellularBinding = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d("BYPASS-WIFI", "Initialized network");

                boolean result = false;
                // `setProcessDefaultNetwork` is used below API 23 (M) and `bindProcessToNetwork`
                // from 23 on; both report success as a boolean.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result = ConnectivityManager.setProcessDefaultNetwork(network);
                } else {
                    result = cm.bindProcessToNetwork(network);
                }

                // DNS servers are logged only for diagnostics.
                LinkProperties props = cm.getLinkProperties(network);
                for (InetAddress address : props.getDnsServers()) {
                    Log.d("BYPASS-WIFI", address.toString());
                }

                UnityPlayer.UnitySendMessage("Singleton_BypassWifiPlugin", "AndroidNetworkInitialized", String.valueOf(result));
            }
        });

        Log.d("BYPASS-WIFI", "New network request generated. Waiting....");
    }

    /**
     * Passing null restores default routing. The request filed by `BindToCellularData` stays
     * registered, so its callback can bind the process again if it fires later.
     */
    public static void UnbindFromCellularData(final Context context) {
        Log.d("BYPASS-WIFI", "Unbinding from network");

        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }


        boolean result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = ConnectivityManager.setProcessDefaultNetwork(null);
        } else {
            result = cm.bindProcessToNetwork(null);
        }

        UnityPlayer.UnitySendMessage("Singleton_BypassWifiPlugin", "AndroidNetworkDestroyed", String.valueOf(result));
    }

    /**
     * Routes the whole process over a Wi-Fi network, which replaces any cellular binding. The
     * result is only logged; Unity gets no message.
     */
    public static void BindToRecoilWifi(final Context context) {
        Log.d("BYPASS-WIFI", "Attempting to bind to the recoil wifi");

        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkRequest.Builder req = new NetworkRequest.Builder();
        req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (wifiBinding != null) {
            cm.unregisterNetworkCallback(wifiBinding);
        }
        cm.requestNetwork(req.build(), wifiBinding = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                boolean result = false;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    result = ConnectivityManager.setProcessDefaultNetwork(network);
                } else {
                    result = cm.bindProcessToNetwork(network);
                }

                Log.d("BYPASS-WIFI", "Plugin " + (result ? "succeeded" : "failed") + " to bind to the network");
            }
        });
    }

    /**
     * Does nothing if already on a hub network. Otherwise it enables a saved hub configuration, or
     * failing that, scans and adds an open hub network.
     */
    public static void ConnectToRecoilWifi(final Context context) {
        Log.d("BYPASS-WIFI", "Enabling wifi component");
        if (wifi == null) {
            wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Wi-Fi is switched on only when the manager is first fetched; later calls do not
            // switch it on again.
            wifi.setWifiEnabled(true);
        }

        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // `getSSID` reports the name in quotes, so the prefix checked here includes the leading
        // quote.
        if (wifiInfo == null || !wifiInfo.getSSID().startsWith("\"Recoil Game Hub")) {
            List<WifiConfiguration> currentConfigurations = wifi.getConfiguredNetworks();
            // This is null while Wi-Fi is still being switched on, and then no hub is known yet.
            if (currentConfigurations == null) {
                currentConfigurations = Collections.emptyList();
            }
            for (WifiConfiguration w : currentConfigurations) {
                // Configured SSIDs are normally stored in quotes
                if (w.SSID != null && (w.SSID.startsWith("\"Recoil Game Hub") || w.SSID.startsWith("Recoil Game Hub"))) {
                    Log.d("BYPASS-WIFI", "A game hub network is already registered");

                    // Shouldn't need to be a scan since it should already exist

                    wifi.disconnect();
                    wifi.enableNetwork(w.networkId, true);
                    wifi.reconnect();

                    return;
                }
            }

            // Registered each time no saved hub is found. It stays registered through scans with
            // no hub, or when `addNetwork` fails, and is removed only after a hub is added.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("BYPASS-WIFI", "Wifi scan returned results");

                    scanResults = wifi.getScanResults();
                    for (int ii = 0; ii < scanResults.size(); ++ii) {
                        ScanResult curr = scanResults.get(ii);
                        // Scan results carry the bare SSID, so no quote appears in this prefix.
                        if (!curr.SSID.startsWith("Recoil Game Hub")) {
                            continue;
                        }

                        Log.d("BYPASS-WIFI", "Attempting to connect to " + curr.SSID);

                        WifiConfiguration wifiConfig = new WifiConfiguration();
                        // Configurations need the SSID in quotes; `KeyMgmt.NONE` makes this an
                        // open network with no password.
                        wifiConfig.SSID = String.format("\"%s\"", curr.SSID);
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                        int netID = wifi.addNetwork(wifiConfig);
                        // -1 means the system refused the configuration; the receiver keeps
                        // listening for later scans.
                        if (netID == -1) {
                            Log.e("BYPASS-WIFI", "There was an error connecting to the hub wifi");
                        } else {
                            wifi.disconnect();
                            wifi.enableNetwork(netID, true);
                            wifi.reconnect();

                            Log.d("BYPASS-WIFI", "Successfully connected to a network");
                            context.unregisterReceiver(this);
                        }
                        // Only the first hub in each scan list is tried, whether or not adding it
                        // succeeded.
                        break;
                    }
                }
            }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // Triggers the `SCAN_RESULTS_AVAILABLE_ACTION` broadcast that the receiver above waits
            // for.
            wifi.startScan();
        } else {
            Log.d("BYPASS-WIFI", "Already connected to a game hub network");
        }
    }

    /**
     * Called on the worker thread of `SendCellularRequestToURL`.
     */
    public interface QueryCallback {
        void execute(QueryResponseData data);
    }
}
