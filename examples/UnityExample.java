/*
 * Runs every plug-in in turn inside one Robolectric test, calling each as Unity's scripts would
 * and then playing the device's side: location fixes, sensor events, microphone data, discovery
 * and DFU broadcasts, BLE scan results and GATT answers, network callbacks and Wi-Fi scans. All
 * sections share the one player activity built first and the same Robolectric environment, so they
 * run in order and hand on the Bluetooth bridge singleton and connectivity state. Work that
 * plug-ins post to the main looper happens only when BLE_CyriRoSBWTest.idle() runs, so nearly
 * every simulated event is followed by it. show prints what each call returned.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyriro.ble_sbw.BLE_CyriRoSBW;
import com.cyriro.ble_sbw.BLE_CyriRoSBWTest;
import com.cyriro.otaplugin.OTA;
import com.lormenia.recoil.ILLGPSAndroid;
import com.lormenia.recoil.cellreplacewifi.CellReplaceWifi;
import com.lormenia.recoil.cellreplacewifi.CellReplaceWifiTest;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Plays Unity's part: starts the player activity and makes the calls that Unity's scripts make on
 * each plug-in, with Robolectric as the phone and its devices. The UnityPlayer stand-in prints each
 * message that Unity would receive; this prints the return values.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLE_CyriRoSBWTest.RecordingBluetoothManager.class)
public class UnityExample {
    /**
     * Built once in unityPlaysItsPart and used as the Context for every plug-in, so every section
     * depends on it being set first.
     */
    private UnityPlayerActivity activity;
    /**
     * Network callbacks that networkArrives has already answered. The shadow ConnectivityManager
     * keeps every callback ever registered, so without this set each later arrival would call
     * onAvailable again on earlier requests, for example handing the Wi-Fi network to the earlier
     * cellular request.
     */
    private final Set<ConnectivityManager.NetworkCallback> served = new HashSet<>();

    /** The network that a plug-in's latest request asked for arrives. */
    private void networkArrives(ConnectivityManager cm, Network network) {
        // Link properties are recorded before any callback runs, so a plug-in that asks for them
        // inside onAvailable finds an entry for this network.
        shadowOf(cm).setLinkProperties(network, new LinkProperties());
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            // Set.add returns false for a callback already answered, so each callback gets
            // onAvailable once, from the first arrival after it registered.
            if (served.add(cb)) cb.onAvailable(network);
        }
    }

    /**
     * Prints one call and its return value, indented under the section heading; a null result
     * prints as "null".
     */
    private static void show(String call, Object result) {
        System.out.println("  " + call + " -> " + result);
    }

    @Test
    public void unityPlaysItsPart() throws Exception {
        // setup() takes the activity through create, start and resume before any plug-in is
        // called.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The sections share one environment and run in this order; ble() reaches its GATT server
        // through the shadow named in @Config.
        gps();
        voip();
        ota();
        ble();
        cellular();
    }

    private void gps() {
        System.out.println("== GPS and compass");
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor has to exist before _StartGPS so that
        // getDefaultSensor(TYPE_ORIENTATION) returns it, both for the plug-in and for the event
        // sent below.
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        // Called before _StartGPS to show what Unity reads while there is no fix yet.
        show("getSpeed()", ILLGPSAndroid.getSpeed());
        ILLGPSAndroid._StartGPS(activity);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        fix.setAccuracy(5f);
        // Location speed is in metres per second, so this fix moves at 10 m/s.
        fix.setSpeed(10f);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Location delivery is posted to the main looper; idle() lets the plug-in's listener run
        // and pass the fix to Unity.
        BLE_CyriRoSBWTest.idle();
        // The first value of an orientation event is the azimuth, so this event reports a heading
        // of 90 degrees.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ORIENTATION), new float[]{90f, 0f, 0f}).build());
        show("getSpeed()", ILLGPSAndroid.getSpeed());
        ILLGPSAndroid._StopGPS();
        System.out.println("  _StopGPS(), then another fix: nothing more reaches Unity");
        // Only the latitude changes, so any message Unity got from this fix would be easy to tell
        // from the first one.
        fix.setLatitude(48.8);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        BLE_CyriRoSBWTest.idle();
    }

    private void voip() throws InterruptedException {
        // Every microphone read is filled completely with 0x42 and reports the full size, so
        // recording never waits and each captured byte has that value.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                Arrays.fill(buffer, offset, offset + size, (byte) 0x42);
                return size;
            }
        });
        // Counts down once per chunk the speaker plays, two expected over both plug-ins; a missing
        // chunk only makes the await below return after five seconds, since its result is ignored.
        CountDownLatch played = new CountDownLatch(2);
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            System.out.println("  speaker plays " + Arrays.toString(data));
            played.countDown();
        });

        System.out.println("== Voice chat (com.lormenia.recoil.voip)");
        com.lormenia.recoil.voip.StartRecording();
        // Gives the recording thread time to read from the source before the samples are fetched.
        Thread.sleep(300);
        byte[] heard = com.lormenia.recoil.voip.GetMicrophoneSamples();
        // A null result is printed as null; otherwise the length and the first byte are shown.
        show("GetMicrophoneSamples()", heard == null ? null : heard.length + " bytes, first " + heard[0]);
        com.lormenia.recoil.voip.StartVoipPlayback();
        com.lormenia.recoil.voip.AddSamples(new byte[]{1, 2, 3, 4});
        // The first plug-in gets a fixed 300 ms to play; the second one waits on the latch
        // instead.
        Thread.sleep(300);
        com.lormenia.recoil.voip.StopVOIP();

        System.out.println("== Voice chat (com.solvofen.recoil.voip)");
        com.solvofen.recoil.voip.StartRecording();
        Thread.sleep(300);
        heard = com.solvofen.recoil.voip.GetMicrophoneSamples();
        show("GetMicrophoneSamples()", heard == null ? null : heard.length + " bytes, first " + heard[0]);
        com.solvofen.recoil.voip.StartVoipPlayback();
        com.solvofen.recoil.voip.AddSamples(new byte[]{5, 6, 7, 8});
        played.await(5, TimeUnit.SECONDS);
        com.solvofen.recoil.voip.StopVOIP();
    }

    private void ota() {
        System.out.println("== Controller firmware (OTA)");
        // InitPlugin comes before any other call, as OTATest's setup also requires.
        OTA ota = new OTA(activity);
        show("InitPlugin()", ota.InitPlugin());
        ota.SetFirmwarePath("/sdcard/Recoil/");
        // The name ends in a dot because the plug-in appends the extension; following OTATest,
        // this path and name give the DFU file path /sdcard/Recoil/fw_srg1_0204.zip.
        ota.SetFirmwareFileName("fw_srg1_0204.");
        show("ScanForDevices(\"SRG1_BL\")", ota.ScanForDevices("SRG1_BL"));
        BluetoothDevice controller = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:01");
        // The device already carries the name scanned for, and in OTATest finding a device under
        // such a bootloader name leads straight to starting the DFU service.
        shadowOf(controller).setName("SRG1_BL");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, controller));
        BLE_CyriRoSBWTest.idle();
        // Robolectric records started services instead of running them, so this Intent shows what
        // the DFU service would be given.
        Intent dfu = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("  started " + dfu.getComponent().getClassName() + " for "
                + dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS) + " with " + dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // Progress goes through the same local broadcast the DFU library sends; as in OTATest, 50
        // reads back as GetPercentDone 0.5 and PROGRESS_COMPLETED moves the state to finished.
        for (int progress : new int[]{DfuBaseService.PROGRESS_STARTING, 50, DfuBaseService.PROGRESS_COMPLETED}) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:FF:EE:00:00:01").putExtra(DfuBaseService.EXTRA_DATA, progress));
            BLE_CyriRoSBWTest.idle();
            show("DFU progress " + progress + ": GetState(), GetPercentDone()", ota.GetState() + ", " + ota.GetPercentDone());
        }
        // Sticky, so the battery intent is still there when the plug-in asks for it afterwards;
        // level 80 of scale 100 gives GetBatteryPct 0.8, as 45 of 100 gives 0.45 in OTATest.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        show("GetBatteryPct()", ota.GetBatteryPct());
        show("IsBatteryCharging()", ota.IsBatteryCharging());
    }

    private void ble() {
        System.out.println("== BLE bridge, central");
        // The same UUIDs as the constants in BLE_CyriRoSBWTest, so this section runs the exchange
        // that test checks.
        String service = "e6f59d10-8230-4a5c-b22f-c062b1d329e3";
        String id = "e6f59d11-8230-4a5c-b22f-c062b1d329e3";
        String telemetry = "e6f59d12-8230-4a5c-b22f-c062b1d329e3";
        String cmd = "e6f59d13-8230-4a5c-b22f-c062b1d329e3";
        String guest = "ffffffff-ffff-ffff-ffff-ffffffffffff";
        BLE_CyriRoSBW ble = BLE_CyriRoSBW.instance();
        ble.setContext(activity);
        // The first flag selects the central role; the peripheral section below passes false,
        // true.
        ble.initialize(true, false);
        // The scan must already run when advertise is called, because advertise only reaches scan
        // callbacks registered at that moment.
        ble.scanForPeripheralsWithServices(service);
        BluetoothDevice drone = BLE_CyriRoSBWTest.advertise("D0:00:00:00:00:01", "SRG1_Drone", service);
        // Heard by the running scan even though its service differs; connectGuests below finds it,
        // as in BLE_CyriRoSBWTest.
        BluetoothDevice guestDevice = BLE_CyriRoSBWTest.advertise("E0:00:00:00:00:01", "Guest1", guest);
        // The first argument is the request id that comes back in Unity's messages, here
        // ConnectedPeripheral with id 0.
        ble.connectToPeripheral(0, "D0:00:00:00:00:01");
        BluetoothGattCharacteristic idChr = BLE_CyriRoSBWTest.characteristic(id, BluetoothGattCharacteristic.PROPERTY_READ);
        // The value is set before the read so that the read returns it.
        idChr.setValue(new byte[]{7});
        BluetoothGattCharacteristic telemetryChr = BLE_CyriRoSBWTest.characteristic(telemetry, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGatt gatt = BLE_CyriRoSBWTest.accept(drone, service, idChr, telemetryChr,
                BLE_CyriRoSBWTest.characteristic(cmd, BluetoothGattCharacteristic.PROPERTY_WRITE));
        // The result goes to Unity as data starting with the id as two digits, 01 here, then the
        // value in Base64.
        ble.readCharacteristic(1, "D0:00:00:00:00:01", service, id);
        // The payload goes in as Base64 text; the bridge writes the bytes to the command
        // characteristic and reports DidWriteCharacteristic under id 2.
        ble.writeCharacteristic(2, "D0:00:00:00:00:01", service, cmd, "AQID", 3, true);
        BLE_CyriRoSBWTest.idle();
        System.out.println("  the drone received " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        // The shadow GATT only enables notification on characteristics allowed here, so this has
        // to come before subscribeCharacteristic.
        shadowOf(gatt).allowCharacteristicNotification(telemetryChr);
        ble.subscribeCharacteristic(3, "D0:00:00:00:00:01", service, telemetry);
        BLE_CyriRoSBWTest.idle();
        System.out.println("  the drone notifies [9, 9]");
        // The callback is called directly rather than through the looper; the bridge forwards the
        // bytes to Unity under the subscription's id, 03.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, telemetryChr, new byte[]{9, 9});
        // Guests take ids from 4 upward in BLE_CyriRoSBWTest, so this guest should connect as 4.
        ble.connectGuests(1);
        BLE_CyriRoSBWTest.accept(guestDevice, guest, BLE_CyriRoSBWTest.characteristic(guest, BluetoothGattCharacteristic.PROPERTY_READ));
        // Leaves the central role before the same singleton is initialized as a peripheral.
        ble.deinitialize();

        System.out.println("== BLE bridge, peripheral");
        ble.initialize(false, true);
        ble.startAdvertising();
        // The advertising result is posted to the looper and reaches Unity only here.
        BLE_CyriRoSBWTest.idle();
        // Set by RecordingBluetoothManager when the bridge opened its GATT server.
        BluetoothGattServer server = BLE_CyriRoSBWTest.RecordingBluetoothManager.server;
        System.out.println("  a central writes [5, 6] to the guest characteristic");
        // Writes to the first characteristic of the first service, which BLE_CyriRoSBWTest treats
        // as the guest characteristic; the bridge keeps the bytes and reports them to Unity.
        shadowOf(server).notifyOnCharacteristicWriteRequest(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E0:00:00:00:00:02"),
                1, server.getServices().get(0).getCharacteristics().get(0), false, true, 0, new byte[]{5, 6});
        BLE_CyriRoSBWTest.idle();
        ble.stopAdvertising();
        // Advertising stops before the server it serves is closed.
        ble.closeServer();
    }

    private void cellular() throws Exception {
        System.out.println("== Cellular beside Wi-Fi");
        // HTTP server from CellReplaceWifiTest; its port is read from getAddress when the URL is
        // built below.
        HttpServer hub = CellReplaceWifiTest.hub("/status", "{\"hub\":\"ready\"}");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network cellular = new CellReplaceWifiTest.LocalNetwork();
        // The cellular request stays unanswered until networkArrives hands it the network.
        CellReplaceWifi.AcquireCellularOnlyConnection(activity, true);
        networkArrives(cm, cellular);
        CountDownLatch answered = new CountDownLatch(1);
        // Unity hands in its callback as a proxy (AndroidJavaProxy) and reads the answer's fields.
        Object callback = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CellReplaceWifi.QueryCallback.class},
                (proxy, method, args) -> {
                    // getField only finds public fields; setAccessible is still needed when the
                    // answer's class itself is not public, or get would be refused.
                    Field data = args[0].getClass().getField("data");
                    Field error = args[0].getClass().getField("error");
                    data.setAccessible(true);
                    error.setAccessible(true);
                    System.out.println("  QueryCallback.execute: data " + new String((byte[]) data.get(args[0]))
                            + ", error \"" + error.get(args[0]) + "\"");
                    answered.countDown();
                    // The proxy returns null for whatever method is called on it.
                    return null;
                });
        CellReplaceWifi.SendCellularRequestToURL("http://127.0.0.1:" + hub.getAddress().getPort() + "/status",
                (CellReplaceWifi.QueryCallback) callback);
        // Waits at most ten seconds for the answer; the server stops right after, whether or not
        // it came.
        answered.await(10, TimeUnit.SECONDS);
        hub.stop(0);

        CellReplaceWifi.BindToCellularData(activity);
        // A second arrival of the same network; thanks to served, only the bind request made since
        // the last arrival is answered.
        networkArrives(cm, cellular);
        // Identity comparison: true only if the plug-in bound the process to this exact Network
        // object.
        show("bound to the cellular network", cm.getBoundNetworkForProcess() == cellular);
        CellReplaceWifi.UnbindFromCellularData(activity);
        CellReplaceWifi.BindToRecoilWifi(activity);
        // A new Network object, so the check below tells the Wi-Fi binding apart from the cellular
        // one.
        Network wifiNetwork = new CellReplaceWifiTest.LocalNetwork();
        networkArrives(cm, wifiNetwork);
        show("bound to the Wi-Fi network", cm.getBoundNetworkForProcess() == wifiNetwork);

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        CellReplaceWifi.ConnectToRecoilWifi(activity);
        ScanResult hubResult = new ScanResult();
        hubResult.SSID = "Recoil Game Hub 1";
        // The scan result is in place before the broadcast, so the plug-in's receiver finds the
        // hub when it reads scan results.
        shadowOf(wifi).setScanResults(Collections.singletonList(hubResult));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The broadcast's receiver runs on the main looper, so the network is only configured
        // after idle().
        BLE_CyriRoSBWTest.idle();
        // Shows the SSID of the first configured network, the one the plug-in added after seeing
        // the scan.
        show("ConnectToRecoilWifi: enabled network", wifi.getConfiguredNetworks().get(0).SSID);
    }
}
