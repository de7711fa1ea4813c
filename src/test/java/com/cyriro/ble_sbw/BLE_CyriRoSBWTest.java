/*
 * Checks the BLE bridge against Robolectric's Bluetooth shadows by reading the lines Unity would
 * receive from the UnityMessages rule. Each test builds a bridge, then plays the remote side:
 * advertise() feeds a raw advertisement to every running scan, accept() completes the newest GATT
 * connection with one service, and idle() runs what the bridge posted to the main looper, which
 * has to happen before any reply can be checked. The static helpers and the
 * RecordingBluetoothManager shadow are also used by the example that drives all plug-ins.
 */
package com.cyriro.ble_sbw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import com.unity3d.player.UnityMessages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BLE_CyriRoSBWTest.RecordingBluetoothManager.class)
public class BLE_CyriRoSBWTest {
    /**
     * Service and characteristic UUIDs of the drone side, used throughout.
     */
    static final String DRONE_SERVICE = "e6f59d10-8230-4a5c-b22f-c062b1d329e3";
    static final String ID = "e6f59d11-8230-4a5c-b22f-c062b1d329e3";
    static final String TELEMETRY = "e6f59d12-8230-4a5c-b22f-c062b1d329e3";
    static final String CMD = "e6f59d13-8230-4a5c-b22f-c062b1d329e3";
    /**
     * Used both as a guest's service and as its characteristic, and in peripheral mode as the
     * service the bridge advertises.
     */
    static final String GUEST = "ffffffff-ffff-ffff-ffff-ffffffffffff";
    /**
     * MAC of the drone most tests connect to.
     */
    static final String DRONE = "D0:00:00:00:00:01";

    /** Keeps the GATT server that the bridge opens, so that a central's requests can be played. */
    @Implements(BluetoothManager.class)
    public static class RecordingBluetoothManager extends ShadowBluetoothManager {
        /**
         * Public and static so code outside the shadow can reach the server; each openGattServer
         * call replaces it, so it holds only the newest server.
         */
        public static BluetoothGattServer server;

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport) {
            // Returns the shadow's normal server unchanged and keeps a reference on the way.
            return server = super.openGattServer(context, callback, transport);
        }
    }

    /**
     * Collects every message Unity would receive as one line of text, so the checks can match
     * whole lines.
     */
    @Rule public final UnityMessages unity = new UnityMessages();
    BLE_CyriRoSBW ble;

    @Before
    public void unityStarts() {
        new BLE_CyriRoSBW();
        ble = BLE_CyriRoSBW.instance();
        // The context is set before any test calls initialize.
        ble.setContext(RuntimeEnvironment.getApplication());
    }

    public static void idle() {
        // Runs every task due on the main looper; bridge callbacks posted there reach Unity only
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean said(String message) {
        // Matches a whole line, so said("Initialized") is true only for the exact line
        // BluetoothLEReceiver.OnBluetoothMessage(Initialized).
        return unity.lines().contains("BluetoothLEReceiver.OnBluetoothMessage(" + message + ")");
    }

    boolean sent(String data) {
        // Data lines carry the request id as two digits followed by Base64, for example 01 and
        // then the encoded read value.
        return unity.lines().contains("BluetoothLEReceiver.OnBluetoothData(" + data + ")");
    }

    /**
     * Central role with a scan filtered on the drone service, the start most tests share.
     */
    void central() {
        ble.initialize(true, false);
        assertTrue(said("Initialized"));
        ble.scanForPeripheralsWithServices(DRONE_SERVICE);
    }

    /** A device nearby advertises this name and service, and the scan hears it. */
    public static BluetoothDevice advertise(String mac, String name, String service) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        // Each advertising structure starts with its length counting the type byte: a 10-byte name
        // such as SRG1_Drone gives 11, followed by type 0x09, the complete local name.
        ad.write(n.length + 1);
        ad.write(0x09);
        ad.write(n, 0, n.length);
        if (service != null) {
            UUID u = UUID.fromString(service);
            // 17 is one type byte plus a 16-byte UUID; type 0x07 is the complete list of 128-bit
            // service UUIDs.
            ad.write(17);
            ad.write(0x07);
            // 128-bit UUIDs go into advertisements little-endian, so the least significant half is
            // written first, each half in reversed byte order.
            ad.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(u.getLeastSignificantBits()).putLong(u.getMostSignificantBits()).array(), 0, 16);
        }
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        // RSSI -50 and timestamp 0; the -50 reappears in the DiscoveredPeripheral message.
        ScanResult r = new ScanResult(d, ScanRecord.parseFromBytes(ad.toByteArray()), -50, 0L);
        // Only callbacks registered at this moment hear the result, so a scan must already be
        // running; with none, the device is returned but never reported.
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r);
        }
        return d;
    }

    public static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        // Every characteristic made here gets the descriptor a subscription writes its enable
        // value to, so subscribing works on any of them.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        return c;
    }

    /** The peripheral accepts the connection and offers these characteristics in one service. */
    public static BluetoothGatt accept(BluetoothDevice d, String service, BluetoothGattCharacteristic... chars) {
        // Runs the bridge's queued connect first, so the device already has the GATT that this
        // method answers.
        idle();
        // The newest GATT is taken because a device connected again gets another one, and only the
        // latest belongs to the current connection.
        BluetoothGatt gatt = shadowOf(d).getBluetoothGatts().get(shadowOf(d).getBluetoothGatts().size() - 1);
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : chars) s.addCharacteristic(c);
        shadowOf(gatt).addDiscoverableService(s);
        // A successful connect starts the bridge's service discovery, which finds the service
        // added above.
        shadowOf(d).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Lets discovery and the ConnectedPeripheral message run before the caller checks them.
        idle();
        return gatt;
    }

    @Test
    public void scanReportsDronesAndIgnoresPro1() {
        central();
        advertise(DRONE, "SRG1_Drone", DRONE_SERVICE);
        advertise("D0:00:00:00:00:02", "Pro1_Drone", DRONE_SERVICE);
        // The name arrives lowercased and the RSSI is the -50 that advertise gives.
        assertTrue(said("DiscoveredPeripheral~8~" + DRONE + "~srg1_drone~-50~" + DRONE_SERVICE));
        // A device named Pro1_Drone is never reported, even though it advertises the drone
        // service.
        assertFalse(unity.lines().stream().anyMatch(l -> l.contains("D0:00:00:00:00:02")));
    }

    @Test
    public void connectReadWriteAndSubscribe() {
        central();
        BluetoothDevice d = advertise(DRONE, "SRG1_Drone", DRONE_SERVICE);
        BluetoothGattCharacteristic id = characteristic(ID, BluetoothGattCharacteristic.PROPERTY_READ);
        id.setValue(new byte[]{7});
        BluetoothGattCharacteristic telemetry = characteristic(TELEMETRY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        ble.connectToPeripheral(0, DRONE);
        BluetoothGatt gatt = accept(d, DRONE_SERVICE, id, telemetry, characteristic(CMD, BluetoothGattCharacteristic.PROPERTY_WRITE));
        assertTrue(said("ConnectedPeripheral~0~" + DRONE));

        ble.readCharacteristic(1, DRONE, DRONE_SERVICE, ID);
        idle();
        // Request id 1 is zero-padded to 01 before the Base64 of the value 7.
        assertTrue(sent("01" + Base64.Encode(new byte[]{7})));

        ble.writeCharacteristic(2, DRONE, DRONE_SERVICE, CMD, Base64.Encode(new byte[]{1, 2, 3}), 3, true);
        idle();
        // The shadow keeps the bytes of the last write, which shows the Base64 payload arrived as
        // {1, 2, 3}.
        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(said("DidWriteCharacteristic~2~" + CMD));

        shadowOf(gatt).allowCharacteristicNotification(telemetry);
        ble.subscribeCharacteristic(3, DRONE, DRONE_SERVICE, TELEMETRY);
        idle();
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, telemetry, new byte[]{9, 9});
        idle();
        // The notification reaches Unity as data under the subscription's id, 03.
        assertTrue(sent("03" + Base64.Encode(new byte[]{9, 9})));
    }

    @Test
    public void connectToUnknownMacIsUndiscovered() {
        central();
        ble.connectToPeripheral(2, "D0:00:00:00:00:09");
        // A MAC the scan never heard is answered with UndiscoverDevice under the caller's id.
        assertTrue(said("UndiscoverDevice~2~D0:00:00:00:00:09"));
    }

    @Test
    public void connectGuestsConnectsEachGuestOnceUnderItsOwnId() {
        central();
        BluetoothDevice[] guests = new BluetoothDevice[3];
        for (int i = 0; i < 3; i++) guests[i] = advertise("E0:00:00:00:00:0" + (i + 1), "Guest" + i, GUEST);
        for (int i = 0; i < 3; i++) {
            // Each call connects one more guest; ids run 4, 5, 6 in connection order.
            ble.connectGuests(3);
            accept(guests[i], GUEST, characteristic(GUEST, BluetoothGattCharacteristic.PROPERTY_READ));
            assertTrue(said("ConnectedPeripheral~" + (4 + i) + "~" + guests[i].getAddress()));
        }
        // A further call with every guest already connected; the check below shows the second
        // guest is still tracked under id 5.
        ble.connectGuests(3);
        shadowOf(guests[1]).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(said("DisconnectedPeripheral~5~" + guests[1].getAddress()));
    }

    @Test
    public void guestThatFailedToConnectIsForgottenByTheNextInitialize() {
        central();
        String guest = advertise("E0:00:00:00:00:01", "Guest", GUEST).getAddress();
        ble.connectToPeripheral(4, guest);
        idle();
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(guest))
                .simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(said("FailedConnect~4~" + guest));
        // Initializing again forgets discovered guests, so the same MAC is now unknown.
        ble.initialize(true, false);
        ble.connectToPeripheral(4, guest);
        assertTrue(said("UndiscoverDevice~4~" + guest));
    }

    @Test
    public void subscribeAnsweredAfterTheGuestIsForgottenIsDropped() {
        central();
        BluetoothDevice d = advertise("E0:00:00:00:00:01", "Guest", GUEST);
        ble.connectGuests(1);
        BluetoothGattCharacteristic chr = characteristic(GUEST, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGatt gatt = accept(d, GUEST, chr);
        shadowOf(gatt).allowCharacteristicNotification(chr);
        ble.subscribeCharacteristic(3, d.getAddress(), GUEST, GUEST);
        // The subscribe answer is still queued on the looper, so it arrives after the guest is
        // forgotten and no DidUpdateNotificationStateForCharacteristic line may reach Unity.
        ble.clearGuestConnections();
        idle();
        assertFalse(unity.lines().stream().anyMatch(l -> l.contains("DidUpdateNotificationStateForCharacteristic")));
    }

    @Test
    public void peripheralAdvertisesGuestServiceAndKeepsWhatCentralsWrite() {
        // Peripheral role: no scan, but a GATT server and advertising instead.
        ble.initialize(false, true);
        assertTrue(said("Initialized"));
        ble.startAdvertising();
        idle();
        assertTrue(said("StartedAdvertising"));
        List<ParcelUuid> advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
                .getLastAdvertisingData().getServiceUuids();
        assertEquals(ParcelUuid.fromString(GUEST), advertised.get(0));

        BluetoothGattServer server = RecordingBluetoothManager.server;
        // The first characteristic of the server's first service, which this test relies on being
        // the guest characteristic.
        BluetoothGattCharacteristic guestChr = server.getServices().get(0).getCharacteristics().get(0);
        BluetoothDevice centralDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("E0:00:00:00:00:01");
        shadowOf(server).notifyOnCharacteristicWriteRequest(centralDevice, 1, guestChr, false, true, 0, new byte[]{5, 6});
        idle();
        // The bridge keeps a write in a 20-byte value: the two written bytes, then eighteen zeros,
        // reported whole in Base64.
        byte[] kept = new byte[20];
        kept[0] = 5;
        kept[1] = 6;
        assertTrue(said("PeripheralReceivedWriteData~" + GUEST + "~" + Base64.Encode(kept)));

        // Drops the write's response, so get(0) below is the read's.
        shadowOf(server).clearResponses();
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(centralDevice, 2, 0, guestChr);
        idle();
        // A read answers with the same 20 bytes the write left.
        assertArrayEquals(kept, shadowOf(server).getResponses().get(0));

        ble.deinitialize();
        ble.initialize(false, true);
        ble.startAdvertising();
        idle();
        // After deinitialize and initialize again the test keeps writing through the server it
        // captured first.
        shadowOf(server).notifyOnCharacteristicWriteRequest(centralDevice, 3, guestChr, false, true, 0, new byte[]{5, 6});
        idle();
        String written = "BluetoothLEReceiver.OnBluetoothMessage(PeripheralReceivedWriteData~" + GUEST + "~" + Base64.Encode(kept) + ")";
        // Exactly two such lines: one per write, the second from the re-initialized bridge with
        // the same kept value.
        assertEquals(2, unity.lines().stream().filter(written::equals).count());
    }

    @Test
    public void base64RoundTripsWithPaddingAndLineBreaks() {
        byte[] one = {(byte) 0xFB};
        // One byte becomes two characters and two padding signs; two bytes end with one padding
        // sign.
        assertEquals("+w==", Base64.Encode(one));
        assertArrayEquals(one, Base64.Instance.Decode("+w=="));
        byte[] two = {0x4D, 0x61};
        assertEquals("TWE=", Base64.Encode(two));
        byte[] long60 = new byte[60];
        // Multiples of 7 make the bytes differ from one another.
        for (int i = 0; i < long60.length; i++) long60[i] = (byte) (i * 7);
        String encoded = Base64.Encode(long60);
        // 60 bytes give 80 characters, long enough for the encoder to break the line with CRLF,
        // which decoding then skips.
        assertTrue(encoded.contains("\r\n"));
        assertArrayEquals(long60, Base64.Instance.Decode(encoded));
    }
}
