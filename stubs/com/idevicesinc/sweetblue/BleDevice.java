package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.idevicesinc.sweetblue.utils.FutureData;
import com.idevicesinc.sweetblue.utils.Interval;
import com.idevicesinc.sweetblue.utils.Uuids;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Replacement for SweetBlue's BleDevice (the library is not served here), written from
 * BLE_CyriRoSBW's calls: a peripheral found by a scan, reached through Android's BluetoothGatt.
 * connect() connects, discovers the services and enters INITIALIZED; it enters DISCONNECTED when
 * the link drops or disconnect() is called. Android's GATT runs one operation at a time, so reads,
 * writes and notification changes wait in a queue, and fail at once while the device is not
 * INITIALIZED.
 */
public class BleDevice extends BleNode {
    public interface ReadWriteListener {
        /**
         * Only READ, WRITE, ENABLING_NOTIFICATION, DISABLING_NOTIFICATION and NOTIFICATION are
         * ever reported here; WRITE_NO_RESPONSE, INDICATION, POLL and the rest are never produced.
         */
        enum Type {
            NULL, READ, POLL, NOTIFICATION, INDICATION, PSUEDO_NOTIFICATION, WRITE, WRITE_NO_RESPONSE,
            WRITE_SIGNED, ENABLING_NOTIFICATION, DISABLING_NOTIFICATION
        }

        void onEvent(ReadWriteEvent e);

        /**
         * Unlike SweetBlue's event, this one has no status, so a failure gives only wasSuccess()
         * false and null data, whether the device was not initialized, the characteristic was not
         * found or the GATT call failed.
         */
        final class ReadWriteEvent {
            private final BleDevice device;
            private final Type type;
            private final UUID serviceUuid;
            private final UUID charUuid;
            private final byte[] data;
            private final boolean success;

            ReadWriteEvent(BleDevice device, Type type, UUID serviceUuid, UUID charUuid, byte[] data, boolean success) {
                this.device = device;
                this.type = type;
                this.serviceUuid = serviceUuid;
                this.charUuid = charUuid;
                this.data = data;
                this.success = success;
            }

            public boolean wasSuccess() {
                return success;
            }

            public Type type() {
                return type;
            }

            public UUID serviceUuid() {
                return serviceUuid;
            }

            public UUID charUuid() {
                return charUuid;
            }

            public String macAddress() {
                return device.macAddress;
            }

            /** The bytes read, written or notified. */
            public byte[] data() {
                return data;
            }
        }
    }

    public interface StateListener {
        void onEvent(StateEvent e);

        final class StateEvent {
            private final BleDevice device;
            private final BleDeviceState entered;

            StateEvent(BleDevice device, BleDeviceState entered) {
                this.device = device;
                this.entered = entered;
            }

            public BleDevice device() {
                return device;
            }

            public String macAddress() {
                return device.macAddress;
            }

            public boolean didEnter(BleDeviceState state) {
                return entered == state;
            }

            @Override
            public String toString() {
                return device.macAddress + " entered " + entered;
            }
        }
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {
        /**
         * Only NULL_DEVICE, DISCOVERING_SERVICES_FAILED and NATIVE_CONNECTION_FAILED are ever
         * reported here.
         */
        enum Status {
            NULL, ALREADY_CONNECTING_OR_CONNECTED, AUTHENTICATION_FAILED, BLE_TURNING_OFF, BONDING_FAILED,
            DISCOVERING_SERVICES_FAILED, EXPLICIT_DISCONNECT, INITIALIZATION_FAILED, NATIVE_CONNECTION_FAILED,
            NULL_DEVICE, ROGUE_DISCONNECT
        }

        Please onEvent(ConnectionFailEvent e);

        final class ConnectionFailEvent {
            private final BleDevice device;
            private final Status status;
            private final int gattStatus;

            ConnectionFailEvent(BleDevice device, Status status, int gattStatus) {
                this.device = device;
                this.status = status;
                this.gattStatus = gattStatus;
            }

            public Status status() {
                return status;
            }

            public String macAddress() {
                return device.macAddress;
            }

            @Override
            public String toString() {
                return status + " (GATT status " + gattStatus + ") " + device.macAddress;
            }
        }
    }

    /** One queued GATT operation. */
    private final class Op {
        final ReadWriteListener.Type type;
        final UUID serviceUuid;
        final UUID charUuid;
        final FutureData data;
        final ReadWriteListener listener;
        BluetoothGattCharacteristic characteristic;
        byte[] sent;

        Op(ReadWriteListener.Type type, UUID serviceUuid, UUID charUuid, FutureData data, ReadWriteListener listener) {
            this.type = type;
            this.serviceUuid = serviceUuid;
            this.charUuid = charUuid;
            this.data = data;
            this.listener = listener;
        }

        void finish(boolean success, byte[] bytes) {
            UUID service = characteristic != null ? characteristic.getService().getUuid() : serviceUuid;
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(BleDevice.this, type, service, charUuid, bytes, success));
        }
    }

    final String macAddress;
    private final BluetoothDevice device;
    private String nameNormalized = "";
    private UUID[] advertisedServices = new UUID[0];
    private int rssi;

    /** Set from connect() until the link is gone. */
    private BluetoothGatt gatt;
    private BleDeviceState state = BleDeviceState.DISCONNECTED;
    private StateListener stateListener;
    private ConnectionFailListener failListener;
    private final Queue<Op> queue = new ArrayDeque<>();
    private Op current;
    private final Map<String, ReadWriteListener> notifyListeners = new HashMap<>();

    BleDevice(BleManager manager, BluetoothDevice device) {
        super(manager);
        this.device = device;
        this.macAddress = device.getAddress();
    }

    synchronized void update(String nameNormalized, List<UUID> advertisedServices, int rssi) {
        this.nameNormalized = nameNormalized;
        this.advertisedServices = advertisedServices.toArray(new UUID[0]);
        this.rssi = rssi;
    }

    public synchronized String getName_normalized() {
        return nameNormalized;
    }

    public synchronized UUID[] getAdvertisedServices() {
        return advertisedServices;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setListener_ConnectionFail(ConnectionFailListener listener) {
        failListener = listener;
    }

    /** Does nothing while a connection is already under way or up. */
    public synchronized void connect(StateListener listener) {
        stateListener = listener;
        if (gatt != null) return;
        manager.log("Connecting " + macAddress);
        int transport = manager.config.useLeTransportForBonding ? BluetoothDevice.TRANSPORT_LE : BluetoothDevice.TRANSPORT_AUTO;
        gatt = device.connectGatt(manager.context, false, callback, transport);
        if (gatt == null) failed(ConnectionFailListener.Status.NULL_DEVICE, BluetoothGatt.GATT_FAILURE);
    }

    public synchronized void disconnect() {
        if (gatt == null) return;
        closeGatt();
        enter(BleDeviceState.DISCONNECTED);
    }

    public void read(UUID serviceUuid, UUID charUuid, ReadWriteListener listener) {
        enqueue(new Op(ReadWriteListener.Type.READ, serviceUuid, charUuid, null, listener));
    }

    /** Reads the first characteristic with this UUID in any service. */
    public void read(UUID charUuid, ReadWriteListener listener) {
        read(null, charUuid, listener);
    }

    public void write(UUID serviceUuid, UUID charUuid, FutureData data, ReadWriteListener listener) {
        enqueue(new Op(ReadWriteListener.Type.WRITE, serviceUuid, charUuid, data, listener));
    }

    /**
     * Turns notifications on and writes the client configuration descriptor; after that each
     * notification reaches the listener as it comes, so the interval is not used for polling.
     */
    public void enableNotify(UUID serviceUuid, UUID charUuid, Interval forceReadTimeout, ReadWriteListener listener) {
        enqueue(new Op(ReadWriteListener.Type.ENABLING_NOTIFICATION, serviceUuid, charUuid, null, listener));
    }

    public void disableNotify(UUID serviceUuid, UUID charUuid, ReadWriteListener listener) {
        enqueue(new Op(ReadWriteListener.Type.DISABLING_NOTIFICATION, serviceUuid, charUuid, null, listener));
    }

    private synchronized void enqueue(Op op) {
        if (state != BleDeviceState.INITIALIZED) {
            op.finish(false, null);
            return;
        }
        queue.add(op);
        next();
    }

    private void next() {
        while (current == null && state == BleDeviceState.INITIALIZED && !queue.isEmpty()) {
            Op op = queue.remove();
            if (send(op)) current = op;
            else op.finish(false, null);
        }
    }

    private boolean send(Op op) {
        BluetoothGattCharacteristic c = find(op.serviceUuid, op.charUuid);
        if (c == null) return false;
        op.characteristic = c;
        switch (op.type) {
            case READ:
                return gatt.readCharacteristic(c);
            case WRITE:
                op.sent = op.data.getData();
                c.setValue(op.sent);
                return gatt.writeCharacteristic(c);
            default:
                boolean enable = op.type == ReadWriteListener.Type.ENABLING_NOTIFICATION;
                BluetoothGattDescriptor d = c.getDescriptor(Uuids.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID);
                if (d == null || !gatt.setCharacteristicNotification(c, enable)) return false;
                // The descriptor always gets the notification value and never the indication one,
                // and onChanged types every event as NOTIFICATION.
                d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(d);
        }
    }

    private BluetoothGattCharacteristic find(UUID serviceUuid, UUID charUuid) {
        if (serviceUuid != null) {
            BluetoothGattService s = gatt.getService(serviceUuid);
            return s == null ? null : s.getCharacteristic(charUuid);
        }
        for (BluetoothGattService s : gatt.getServices()) {
            BluetoothGattCharacteristic c = s.getCharacteristic(charUuid);
            if (c != null) return c;
        }
        return null;
    }

    private static String key(BluetoothGattCharacteristic c) {
        return c.getService().getUuid() + "/" + c.getUuid();
    }

    /**
     * Only INITIALIZED and DISCONNECTED are ever entered, so listeners see none of the connecting
     * or service-discovery states that SweetBlue reports; a failed connection sets DISCONNECTED in
     * closeGatt without any StateEvent.
     */
    private void enter(BleDeviceState entered) {
        state = entered;
        manager.log(macAddress + " entered " + entered);
        if (stateListener != null) stateListener.onEvent(new StateListener.StateEvent(this, entered));
    }

    /** Drops the link and fails the operations still waiting. */
    private void closeGatt() {
        gatt.disconnect();
        gatt.close();
        gatt = null;
        state = BleDeviceState.DISCONNECTED;
        notifyListeners.clear();
        if (current != null) current.finish(false, null);
        current = null;
        while (!queue.isEmpty()) queue.remove().finish(false, null);
    }

    private void failed(ConnectionFailListener.Status status, int gattStatus) {
        if (gatt != null) closeGatt();
        ConnectionFailListener listener = failListener;
        if (listener != null && listener.onEvent(new ConnectionFailListener.ConnectionFailEvent(this, status, gattStatus)).retry) {
            connect(stateListener);
        }
    }

    private synchronized void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (g != gatt) return;
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            if (!g.discoverServices()) failed(ConnectionFailListener.Status.DISCOVERING_SERVICES_FAILED, status);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (state == BleDeviceState.INITIALIZED) disconnect();
            else failed(ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED, status);
        }
    }

    private synchronized void onServicesDiscovered(BluetoothGatt g, int status) {
        if (g != gatt) return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            failed(ConnectionFailListener.Status.DISCOVERING_SERVICES_FAILED, status);
            return;
        }
        enter(BleDeviceState.INITIALIZED);
        next();
    }

    private synchronized void onCompleted(BluetoothGatt g, int status, byte[] value) {
        if (g != gatt || current == null) return;
        Op op = current;
        current = null;
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (success && op.type == ReadWriteListener.Type.ENABLING_NOTIFICATION) {
            notifyListeners.put(key(op.characteristic), op.listener);
        } else if (success && op.type == ReadWriteListener.Type.DISABLING_NOTIFICATION) {
            notifyListeners.remove(key(op.characteristic));
        }
        op.finish(success, op.type == ReadWriteListener.Type.WRITE ? op.sent : value);
        next();
    }

    private synchronized void onChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
        if (g != gatt) return;
        ReadWriteListener listener = notifyListeners.get(key(c));
        if (listener != null) {
            listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, ReadWriteListener.Type.NOTIFICATION,
                    c.getService().getUuid(), c.getUuid(), value, true));
        }
    }

    /** Android 13 and later call the forms that carry the value; earlier ones the others. */
    @SuppressWarnings("deprecation")
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(() -> BleDevice.this.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> BleDevice.this.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            post(() -> onCompleted(g, status, value));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(() -> onCompleted(g, status, null));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            post(() -> onCompleted(g, status, null));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            post(() -> onChanged(g, c, value));
        }
    };
}
