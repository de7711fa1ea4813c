package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for SweetBlue's BleManager (the library is not served here), written from
 * BLE_CyriRoSBW's calls: it scans through Android's BluetoothLeScanner, keeps a BleDevice for each
 * scan result that the ScanFilter acknowledges, and opens the local GATT server.
 */
public class BleManager {
    public interface DiscoveryListener {
        enum LifeCycle { DISCOVERED, REDISCOVERED, UNDISCOVERED }

        void onEvent(DiscoveryEvent e);

        final class DiscoveryEvent {
            private final BleDevice device;
            private final LifeCycle lifeCycle;

            DiscoveryEvent(BleDevice device, LifeCycle lifeCycle) {
                this.device = device;
                this.lifeCycle = lifeCycle;
            }

            public BleDevice device() {
                return device;
            }

            public String macAddress() {
                return device.macAddress;
            }

            public boolean was(LifeCycle lifeCycle) {
                return this.lifeCycle == lifeCycle;
            }

            @Override
            public String toString() {
                return lifeCycle + " " + device.macAddress + " " + device.getName_normalized();
            }
        }
    }

    private static final String TAG = "BleManager";
    private static BleManager sInstance;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    BleManagerConfig config = new BleManagerConfig();
    private final Map<String, BleDevice> devices = new HashMap<>();
    private ScanCallback scanCallback;
    private BleServer server;

    private BleManager(Context context) {
        this.context = context;
    }

    /** The manager of this application, made on first use. */
    public static synchronized BleManager get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.context != app) sInstance = new BleManager(app);
        return sInstance;
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    void log(String message) {
        if (config.loggingEnabled) Log.d(TAG, message);
    }

    public void setConfig(BleManagerConfig config) {
        this.config = config;
    }

    public synchronized void startScan(final BleManagerConfig.ScanFilter filter, final DiscoveryListener listener) {
        stopScan();
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "No LE scanner: Bluetooth is off");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onResult(callbackType, result, filter, listener);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult r : results) onResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r, filter, listener);
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "Scan failed: " + errorCode);
            }
        };
        // A startScan call without ScanSettings reports only CALLBACK_TYPE_ALL_MATCHES, so no
        // MATCH_LOST result arrives. UNDISCOVERED is therefore never sent here, whereas SweetBlue
        // itself undiscovers devices that stop advertising.
        scanner.startScan(scanCallback);
    }

    private synchronized void onResult(int callbackType, ScanResult result, BleManagerConfig.ScanFilter filter,
                                       DiscoveryListener listener) {
        String mac = result.getDevice().getAddress();
        if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
            BleDevice lost = devices.remove(mac);
            if (lost != null) listener.onEvent(new DiscoveryListener.DiscoveryEvent(lost, DiscoveryListener.LifeCycle.UNDISCOVERED));
            return;
        }
        ScanRecord record = result.getScanRecord();
        String name = record != null && record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
        String normalized = name == null ? "" : name.toLowerCase(Locale.US);
        List<UUID> services = new ArrayList<>();
        if (record != null && record.getServiceUuids() != null) {
            for (ParcelUuid u : record.getServiceUuids()) services.add(u.getUuid());
        }
        log("Scanned " + mac + " " + normalized + " " + services);
        if (!filter.onEvent(new BleManagerConfig.ScanFilter.ScanEvent(normalized, mac, services, result.getRssi())).acknowledged) {
            return;
        }
        BleDevice device = devices.get(mac);
        DiscoveryListener.LifeCycle lifeCycle = DiscoveryListener.LifeCycle.REDISCOVERED;
        if (device == null) {
            device = new BleDevice(this, result.getDevice());
            devices.put(mac, device);
            lifeCycle = DiscoveryListener.LifeCycle.DISCOVERED;
        }
        device.update(normalized, services, result.getRssi());
        listener.onEvent(new DiscoveryListener.DiscoveryEvent(device, lifeCycle));
    }

    public synchronized void stopScan() {
        if (scanCallback == null) return;
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    /** Stops scanning, drops every device's connection and forgets the devices. */
    public synchronized void reset() {
        stopScan();
        for (BleDevice d : devices.values()) d.disconnect();
        devices.clear();
    }

    public synchronized BleServer getServer(BleServer.IncomingListener listener) {
        if (server == null) server = new BleServer(this);
        server.setListener_Incoming(listener);
        return server;
    }
}
