/*
 * Checks CellReplaceWifi against Robolectric's connectivity and Wi-Fi shadows and a local HTTP
 * server. A test first asks CellReplaceWifi for a network, which registers callbacks with the
 * shadow ConnectivityManager; networkArrives then plays the system's part by handing each callback
 * a LocalNetwork. Requests then go out through it, and their answers come back on another thread
 * into a blocking queue. Unity messages are read from the UnityMessages rule.
 */
package com.lormenia.recoil.cellreplacewifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CellReplaceWifiTest {
    /** The phone's cellular network: opens the URL on this machine. */
    public static class LocalNetwork extends Network {
        public LocalNetwork() {
            super(100);
        }

        @Override
        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Rule public final UnityMessages unity = new UnityMessages();
    private Application app;
    private ConnectivityManager cm;
    private HttpServer server;

    @Before
    public void start() throws IOException {
        // A new process: Robolectric keeps the class's static fields from test to test.
        for (String field : new String[]{"cm", "net", "wifi", "cellularBinding", "wifiBinding"}) ReflectionHelpers.setStaticField(CellReplaceWifi.class, field, null);
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        server = hub("/hub", "hub ready");
    }

    /** The game hub on this machine: answers a GET of path with body. */
    public static HttpServer hub(String path, String body) throws IOException {
        // Port 0 lets the system pick a free port, read back through getAddress; backlog 0 takes
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer matches contexts by path prefix and answers other paths with 404 by itself,
        // which notFoundGivesTheHttpCodeAndNoData relies on.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes();
            // The exact length goes out as Content-Length; an empty body would need -1, since 0
            // asks for a chunked response.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Network networkArrives() {
        Network network = new LocalNetwork();
        // Gives the shadow link properties for this network, so a query for them returns an object
        // rather than null.
        shadowOf(cm).setLinkProperties(network, new LinkProperties());
        // Calls onAvailable on the test thread for every registered callback, so whatever they do
        // synchronously is done when this returns.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        return network;
    }

    private QueryResponseData get(String path) throws InterruptedException {
        return get(server.getAddress().getPort(), path);
    }

    private static QueryResponseData get(int port, String path) throws InterruptedException {
        BlockingQueue<QueryResponseData> answers = new LinkedBlockingQueue<>();
        CellReplaceWifi.SendCellularRequestToURL("http://127.0.0.1:" + port + path, answers::add);
        // Waits up to ten seconds and gives null on timeout, which makes the caller's field access
        // throw.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestOverTheCellularNetworkReturnsTheBody() throws InterruptedException {
        CellReplaceWifi.AcquireCellularOnlyConnection(app, true);
        networkArrives();
        assertTrue(unity.lines().contains("Singleton_BypassWifiPlugin.AndroidNetworkInitialized(true)"));
        QueryResponseData answer = get("/hub");
        assertArrayEquals("hub ready".getBytes(), answer.data);
        assertEquals("", answer.error);
    }

    @Test
    public void notFoundGivesTheHttpCodeAndNoData() throws InterruptedException {
        CellReplaceWifi.AcquireCellularOnlyConnection(app, true);
        networkArrives();
        QueryResponseData answer = get("/missing");
        assertNull(answer.data);
        // No context exists at /missing, so HttpServer answers 404, and the test expects that code
        // in the error text with null data.
        assertEquals("HTTP Error Code: 404", answer.error);
    }

    @Test
    public void connectionDroppedDuringTheBodyGivesAnError() throws Exception {
        CellReplaceWifi.AcquireCellularOnlyConnection(app, true);
        networkArrives();
        // A raw socket lets the test send a broken response that HttpServer would never produce;
        // backlog 1 is enough for the single request.
        try (ServerSocket hub = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = hub.accept()) {
                    // Announces one chunk of 0x64 = 100 bytes but sends only the 3 bytes of hub
                    // before the socket closes, so reading the body meets end of stream mid-chunk.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n64\r\nhub".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            assertNotEquals("", get(hub.getLocalPort(), "/hub").error);
        }
    }

    @Test
    public void bindingAgainReplacesTheRequest() {
        CellReplaceWifi.BindToCellularData(app);
        CellReplaceWifi.BindToCellularData(app);
        CellReplaceWifi.BindToRecoilWifi(app);
        CellReplaceWifi.BindToRecoilWifi(app);
        // Four calls, two of each kind, must leave two callbacks: a repeated call of one kind is
        // expected to replace its earlier request.
        assertEquals(2, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void bindAndUnbindTheProcess() {
        CellReplaceWifi.BindToCellularData(app);
        Network network = networkArrives();
        assertEquals(network, cm.getBoundNetworkForProcess());
        assertTrue(unity.lines().contains("Singleton_BypassWifiPlugin.AndroidNetworkInitialized(true)"));
        CellReplaceWifi.UnbindFromCellularData(app);
        assertNull(cm.getBoundNetworkForProcess());
        assertTrue(unity.lines().contains("Singleton_BypassWifiPlugin.AndroidNetworkDestroyed(true)"));
    }

    @Test
    public void bindToRecoilWifiBindsTheWifiNetwork() {
        CellReplaceWifi.BindToRecoilWifi(app);
        assertEquals(networkArrives(), cm.getBoundNetworkForProcess());
    }

    @Test
    public void connectEnablesTheConfiguredHub() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration hub = new WifiConfiguration();
        // Configured SSIDs carry quotes, as Android stores them; the scan result below has none.
        hub.SSID = "\"Recoil Game Hub 2\"";
        int id = wifi.addNetwork(hub);
        CellReplaceWifi.ConnectToRecoilWifi(app);
        // In the shadow the last enabled network is a pair of network id and attempt-connect flag;
        // first is the id.
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /** Unity asks to join the hub, and the scan that follows hears "Recoil Game Hub 5". */
    private WifiManager connectAndScanTheHub() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        CellReplaceWifi.ConnectToRecoilWifi(app);
        ScanResult result = new ScanResult();
        result.SSID = "Recoil Game Hub 5";
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Broadcast receivers run on the main looper, so it is idled before the test reads the
        // configured networks.
        shadowOf(Looper.getMainLooper()).idle();
        return wifi;
    }

    @Test
    public void connectAddsTheHubFromTheScanAsAnOpenNetwork() {
        WifiManager wifi = connectAndScanTheHub();
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Recoil Game Hub 5\"", added.SSID);
        // Key management NONE makes the added configuration an open network.
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    /** Wi-Fi is still being switched on, and knows no configured networks yet. */
    @Implements(WifiManager.class)
    public static class WifiSwitchingOn extends ShadowWifiManager {
        @Implementation
        @Override
        protected List<WifiConfiguration> getConfiguredNetworks() {
            // @Config on the test below installs this shadow for that test only.
            return null;
        }
    }

    @Test
    @Config(shadows = WifiSwitchingOn.class)
    public void connectWhileWifiIsSwitchingOnScansForTheHub() {
        WifiManager wifi = connectAndScanTheHub();
        // second is the attempt-connect flag passed when the network was enabled.
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
    }
}
