/*
 * Tests OTA by playing the phone's side with Robolectric: ACTION_FOUND broadcasts bring named
 * devices into range, shadow GATT connections offer characteristics, local DFU broadcasts report a
 * flash, and a sticky battery broadcast gives the charge. Each test starts from an OTA whose
 * InitPlugin succeeded, then follows a controller from its normal name to its bootloader name and
 * checks what was written to it, which DFU service Intent was started, and what the state, error,
 * version and percentage getters return.
 */
package com.cyriro.otaplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Collections;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

@RunWith(RobolectricTestRunner.class)
public class OTATest {
    private Application app;
    private OTA ota;

    @Before
    public void init() {
        app = RuntimeEnvironment.getApplication();
        ota = new OTA(app);
        // InitPlugin must succeed before any other call, so every test starts from here.
        assertTrue(ota.InitPlugin());
    }

    /** A controller comes into range under this name during a scan. */
    private BluetoothDevice found(String mac, String name) {
        // A controller reappearing in bootloader mode is played by calling found again with the
        // same MAC and a new name.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(d).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
        // The plug-in's receiver runs on the main looper, so it has handled the broadcast once
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** The controller accepts the connection and offers one service with these characteristics. */
    private ShadowBluetoothGatt connect(BluetoothDevice d, BluetoothGattCharacteristic... chars) {
        // Only the first GATT is used, so each test connects a device once.
        BluetoothGatt gatt = shadowOf(d).getBluetoothGatts().get(0);
        // The service UUID is random, so these tests rely only on characteristic UUIDs to lead OTA
        // to what it uses.
        BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return shadowOf(gatt);
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        // Unlike the BLE test's helper this adds no descriptor; the test that needs one adds it
        // itself.
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
    }

    @Test
    public void recoilControllerIsSentToItsBootloaderAndThenFlashedWithTheZip() {
        ota.SetFirmwarePath("/storage/emulated/0/Recoil/");
        ota.SetFirmwareFileName("recoil_1_9.");
        ota.ScanForDevices("SRG1_Blaster");
        BluetoothDevice d = found("C0:00:00:00:00:01", "SRG1_Blaster");
        ShadowBluetoothGatt gatt = connect(d,
                characteristic("e6f59d13-8230-4a5c-b22f-c062b1d329e3", BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic("e6f59d11-8230-4a5c-b22f-c062b1d329e3", BluetoothGattCharacteristic.PROPERTY_READ));
        byte[] sent = gatt.getLatestWrittenBytes();
        // A 20-byte command whose first byte is 0x11 goes to the controller on connect.
        assertEquals(20, sent.length);
        assertEquals(0x11, sent[0]);

        // The same MAC returns under the bootloader name, which is what starts DfuService.
        found("C0:00:00:00:00:01", "SRG1_BL");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DfuService.class.getName(), started.getComponent().getClassName());
        assertEquals("C0:00:00:00:00:01", started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The path and file name are joined and zip is appended after the trailing dot.
        assertEquals("/storage/emulated/0/Recoil/recoil_1_9.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void controllerInNormalModeIsSentToItsBootloader() {
        // Scans by number rather than by name.
        ota.ScanForDevices(0);
        BluetoothDevice d = found("C0:00:00:00:00:02", "VRSE_Controller");
        ShadowBluetoothGatt gatt = connect(d,
                characteristic("77ae0002-719e-b8be-e611-dc493e2e5058", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
                characteristic("77ae0003-719e-b8be-e611-dc493e2e5058", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        // A controller in normal mode is sent the two bytes {9, 1} on connect.
        assertArrayEquals(new byte[]{9, 1}, gatt.getLatestWrittenBytes());

        found("C0:00:00:00:00:02", "VRSE_BL");
        // This test sets no path or file name, so this name comes from OTA itself.
        assertEquals("fw_vrse_01762_pd_14756_dfu.zip",
                shadowOf(app).getNextStartedService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void bondedControllerGetsTheFlashCommand() {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:05");
        shadowOf(d).setName("SRG1_Blaster");
        // Already bonded, so the controller is connected without any ACTION_FOUND broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
        ota.ScanForDevices("SRG1_Blaster");
        ShadowBluetoothGatt gatt = connect(d,
                characteristic("e6f59d13-8230-4a5c-b22f-c062b1d329e3", BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic("e6f59d11-8230-4a5c-b22f-c062b1d329e3", BluetoothGattCharacteristic.PROPERTY_READ));
        assertEquals(0x11, gatt.getLatestWrittenBytes()[0]);
    }

    @Test
    public void updateBeforeAnyBootloaderIsFoundGivesDeviceNotFound() {
        ota.ScanForDevices(0);
        // With no bootloader found yet, UpdateFirmware returns false and sets deviceNotFound.
        assertFalse(ota.UpdateFirmware("VRSE_BL", "C0:00:00:00:00:06", "fw.", 0));
        assertEquals(OTA.ErrorCode.deviceNotFound.ordinal(), ota.GetErrorCode());
    }

    @Test
    public void vrseVersionCheckTurnsNotificationsOnAndReadsTheVersionFromThem() {
        ota.RequestFirmwareVersion("VRSE_Controller");
        BluetoothDevice d = found("C0:00:00:00:00:07", "VRSE_Controller");
        BluetoothGattCharacteristic version = characteristic("77ae0003-719e-b8be-e611-dc493e2e5058",
                BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        version.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        ShadowBluetoothGatt gatt = connect(d, characteristic("77ae0002-719e-b8be-e611-dc493e2e5058",
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE), version);
        // Turning notifications on writes ENABLE_NOTIFICATION_VALUE to the descriptor, the latest
        // write seen.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, gatt.getLatestWrittenBytes());

        // The version comes from the last two bytes, high byte first: 0x01 * 256 + 0x03 = 259.
        version.setValue(new byte[]{4, 6, 0, 0, 0x01, 0x03});
        // The two-argument callback, so OTA reads the value from the characteristic itself.
        gatt.getGattCallback().onCharacteristicChanged(shadowOf(d).getBluetoothGatts().get(0), version);
        assertEquals(259, ota.GetFirmwareVersion());
        assertEquals(OTA.State.State_checkFimwareVersionHaveResult.ordinal(), ota.GetState());
    }

    @Test
    public void dfuProgressAndCompletionMoveStateAndPercent() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:00:00:00:00:03")
                .putExtra(DfuBaseService.EXTRA_DATA, 42));
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 42 reads back as the fraction 0.42.
        assertEquals(0.42f, ota.GetPercentDone(), 1e-6);

        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, "C0:00:00:00:00:03")
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTA.State.State_firmwareUpdateFinished.ordinal(), ota.GetState());
    }

    @Test
    public void recoilVersionReadGivesFirmwareVersion() {
        ota.RequestFirmwareVersion("SRG1_7");
        BluetoothDevice d = found("C0:00:00:00:00:04", "SRG1_7");
        BluetoothGattCharacteristic version = characteristic("e6f59d11-8230-4a5c-b22f-c062b1d329e3",
                BluetoothGattCharacteristic.PROPERTY_READ);
        // Read high byte first: 0x01 * 256 + 0x02 = 258.
        version.setValue(new byte[]{0x01, 0x02});
        connect(d, version);
        assertEquals(258, ota.GetFirmwareVersion());
        assertEquals(OTA.State.State_checkFimwareVersionHaveResult.ordinal(), ota.GetState());
    }

    private void discovery(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanCancellingARunningDiscoveryStillFindsControllers() {
        ota.ScanForDevices(0);
        // The second scan cancels the first discovery, whose FINISHED broadcast arrives before the
        // new STARTED one and must not end the scan.
        ota.ScanForDevices(0);
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        BluetoothDevice d = found("C0:00:00:00:00:08", "VRSE_Controller");
        // The found controller is connected exactly once.
        assertEquals(1, shadowOf(d).getBluetoothGatts().size());
        assertEquals(OTA.ErrorCode.none.ordinal(), ota.GetErrorCode());
    }

    @Test
    public void scanEndingWithoutBootloaderGivesDeviceNotFound() {
        ota.ScanForDevices(0);
        discovery(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // Discovery starts and finishes without any bootloader being found.
        discovery(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertEquals(OTA.ErrorCode.deviceNotFound.ordinal(), ota.GetErrorCode());
        assertEquals(OTA.State.State_scanForDevicesFinished.ordinal(), ota.GetState());
    }

    @Test
    public void batteryLevelAndCharging() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Level 45 of scale 100 gives 0.45, and CHARGING status makes IsBatteryCharging true.
        assertEquals(0.45f, ota.GetBatteryPct(), 1e-6);
        assertTrue(ota.IsBatteryCharging());
    }
}
