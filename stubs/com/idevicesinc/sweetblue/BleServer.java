package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Replacement for SweetBlue's BleServer (the library is not served here), written from
 * BLE_CyriRoSBW's calls: the local GATT server, through Android's BluetoothGattServer and
 * BluetoothLeAdvertiser. A central's read or write request goes to the IncomingListener, whose
 * answer decides the response that is sent; the OutgoingListener hears how that went.
 */
public class BleServer extends BleNode {
    public interface ExchangeListener {
        enum Target { CHARACTERISTIC, DESCRIPTOR }

        enum Type {
            READ, WRITE, PREPARED_WRITE, NOTIFICATION, INDICATION;

            public boolean isNotificationOrIndication() {
                return this == NOTIFICATION || this == INDICATION;
            }
        }
    }

    public interface IncomingListener extends ExchangeListener {
        Please onEvent(IncomingEvent e);

        final class IncomingEvent {
            private final Target target;
            private final Type type;
            private final UUID charUuid;
            private final int offset;
            private final boolean responseNeeded;
            private final byte[] dataReceived;

            IncomingEvent(Target target, Type type, UUID charUuid, int offset, boolean responseNeeded, byte[] dataReceived) {
                this.target = target;
                this.type = type;
                this.charUuid = charUuid;
                this.offset = offset;
                this.responseNeeded = responseNeeded;
                this.dataReceived = dataReceived;
            }

            public Target target() {
                return target;
            }

            public Type type() {
                return type;
            }

            public UUID charUuid() {
                return charUuid;
            }

            public int offset() {
                return offset;
            }

            public boolean responseNeeded() {
                return responseNeeded;
            }

            /** The bytes a write brought; empty for a read. */
            public byte[] data_received() {
                return dataReceived;
            }
        }

        final class Please {
            final boolean respond;
            final byte[] data;

            private Please(boolean respond, byte[] data) {
                this.respond = respond;
                this.data = data;
            }

            public static Please respondWithSuccess() {
                return new Please(true, null);
            }

            public static Please respondWithSuccess(byte[] data) {
                return new Please(true, data);
            }

            public static Please doNotRespond() {
                return new Please(false, null);
            }
        }
    }

    public interface OutgoingListener extends ExchangeListener {
        enum Status { SUCCESS, NO_RESPONSE_ATTEMPTED, FAILED_TO_SEND }

        void onEvent(OutgoingEvent e);

        final class OutgoingEvent {
            private final Type type;
            private final UUID charUuid;
            private final Status status;

            OutgoingEvent(Type type, UUID charUuid, Status status) {
                this.type = type;
                this.charUuid = charUuid;
                this.status = status;
            }

            public boolean wasSuccess() {
                return status == Status.SUCCESS;
            }

            public Type type() {
                return type;
            }

            public Status status() {
                return status;
            }

            @Override
            public String toString() {
                return type + " " + charUuid + " " + status;
            }
        }
    }

    public interface StateListener {
        void onEvent(StateEvent e);

        final class StateEvent {
            private final BleServerState entered;

            StateEvent(BleServerState entered) {
                this.entered = entered;
            }

            public boolean didEnter(BleServerState state) {
                return entered == state;
            }
        }
    }

    public interface ConnectionFailListener extends BleNode.ConnectionFailListener {
        enum Status { NULL, NATIVE_CONNECTION_FAILED }

        Please onEvent(ConnectionFailEvent e);

        final class ConnectionFailEvent {
            private final String macAddress;
            private final Status status;
            private final int gattStatus;

            ConnectionFailEvent(String macAddress, Status status, int gattStatus) {
                this.macAddress = macAddress;
                this.status = status;
                this.gattStatus = gattStatus;
            }

            public Status status() {
                return status;
            }

            @Override
            public String toString() {
                return status + " (GATT status " + gattStatus + ") " + macAddress;
            }
        }
    }

    /** NULL: the service went to Android, which adds it in the background. */
    public interface ServiceAddListener {
        enum Status { NULL, FAILED_IMMEDIATELY }

        final class ServiceAddEvent {
            private final Status status;

            ServiceAddEvent(Status status) {
                this.status = status;
            }

            public boolean wasSuccess() {
                return status == Status.NULL;
            }

            public Status status() {
                return status;
            }

            @Override
            public String toString() {
                return "ServiceAddEvent " + status;
            }
        }
    }

    /**
     * startAdvertising answers NULL when the request went to Android, or a failure; the listener
     * then hears SUCCESS or FAILED, with Android's error code.
     */
    public interface AdvertisingListener {
        enum Status { NULL, SUCCESS, BLE_NOT_ON, FAILED }

        void onEvent(AdvertisingEvent e);

        final class AdvertisingEvent {
            private final Status status;
            private final int errorCode;

            AdvertisingEvent(Status status, int errorCode) {
                this.status = status;
                this.errorCode = errorCode;
            }

            public boolean wasSuccess() {
                return status == Status.SUCCESS;
            }

            public Status status() {
                return status;
            }

            @Override
            public String toString() {
                return "AdvertisingEvent " + status + (status == Status.FAILED ? " error " + errorCode : "");
            }
        }
    }

    private IncomingListener incomingListener;
    private OutgoingListener outgoingListener;
    private StateListener stateListener;
    private ConnectionFailListener failListener;
    private final BluetoothGattServer server;
    private final Set<BluetoothDevice> connected = new LinkedHashSet<>();
    private AdvertiseCallback advertiseCallback;

    BleServer(BleManager manager) {
        super(manager);
        BluetoothManager bluetooth = (BluetoothManager) manager.context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = bluetooth.openGattServer(manager.context, callback);
    }

    public void setListener_Incoming(IncomingListener listener) {
        incomingListener = listener;
    }

    public void setListener_Outgoing(OutgoingListener listener) {
        outgoingListener = listener;
    }

    public void setListener_State(StateListener listener) {
        stateListener = listener;
    }

    public void setListener_ConnectionFail(ConnectionFailListener listener) {
        failListener = listener;
    }

    public ServiceAddListener.ServiceAddEvent addService(BleService service) {
        // Android reports the real outcome in onServiceAdded, which the callback below does not
        // handle, so NULL here only means the request was accepted. Android also expects that
        // callback before the next addService; SweetBlue queues additions for this, and this stub
        // does not.
        boolean sent = server.addService(service.toNative());
        return new ServiceAddListener.ServiceAddEvent(sent ? ServiceAddListener.Status.NULL : ServiceAddListener.Status.FAILED_IMMEDIATELY);
    }

    public void removeAllServices() {
        server.clearServices();
    }

    public synchronized AdvertisingListener.AdvertisingEvent startAdvertising(BleAdvertisingPacket packet,
            BleAdvertisingSettings settings, final AdvertisingListener listener) {
        BluetoothLeAdvertiser advertiser = manager.adapter().getBluetoothLeAdvertiser();
        if (advertiser == null) return new AdvertisingListener.AdvertisingEvent(AdvertisingListener.Status.BLE_NOT_ON, 0);
        stopAdvertising();
        advertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                post(() -> listener.onEvent(new AdvertisingListener.AdvertisingEvent(AdvertisingListener.Status.SUCCESS, 0)));
            }

            @Override
            public void onStartFailure(int errorCode) {
                post(() -> listener.onEvent(new AdvertisingListener.AdvertisingEvent(AdvertisingListener.Status.FAILED, errorCode)));
            }
        };
        advertiser.startAdvertising(settings.toNative(packet.isConnectable()), packet.toNative(), advertiseCallback);
        return new AdvertisingListener.AdvertisingEvent(AdvertisingListener.Status.NULL, 0);
    }

    public synchronized void stopAdvertising() {
        if (advertiseCallback == null) return;
        BluetoothLeAdvertiser advertiser = manager.adapter().getBluetoothLeAdvertiser();
        if (advertiser != null) advertiser.stopAdvertising(advertiseCallback);
        advertiseCallback = null;
    }

    /** Drops every central's connection. */
    public synchronized void disconnect() {
        for (BluetoothDevice d : connected) server.cancelConnection(d);
        connected.clear();
    }

    private synchronized void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) connected.add(device);
        else connected.remove(device);
        if (status != BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED && failListener != null) {
            ConnectionFailListener.Status failed = ConnectionFailListener.Status.NATIVE_CONNECTION_FAILED;
            if (failListener.onEvent(new ConnectionFailListener.ConnectionFailEvent(device.getAddress(), failed, status)).retry) {
                server.connect(device, false);
            }
            return;
        }
        // The event gives only the new state and not which central caused it; SweetBlue's server
        // state event also carries the device's MAC address.
        if (stateListener != null) stateListener.onEvent(new StateListener.StateEvent(BleServerState.of(newState)));
    }

    /** Asks the IncomingListener, then sends the response it chose. */
    private void onRequest(BluetoothDevice device, int requestId, int offset, IncomingListener.IncomingEvent e) {
        IncomingListener.Please please = incomingListener == null ? IncomingListener.Please.doNotRespond() : incomingListener.onEvent(e);
        OutgoingListener.Status status = OutgoingListener.Status.NO_RESPONSE_ATTEMPTED;
        if (please.respond) {
            // Every response carries GATT_SUCCESS; SweetBlue's Please can also answer with an
            // error status, which this stub cannot do.
            boolean sent = server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, please.data);
            status = sent ? OutgoingListener.Status.SUCCESS : OutgoingListener.Status.FAILED_TO_SEND;
        }
        if (outgoingListener != null) outgoingListener.onEvent(new OutgoingListener.OutgoingEvent(e.type(), e.charUuid(), status));
    }

    private static ExchangeListener.Type writeType(boolean preparedWrite) {
        return preparedWrite ? ExchangeListener.Type.PREPARED_WRITE : ExchangeListener.Type.WRITE;
    }

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            post(() -> BleServer.this.onConnectionStateChange(device, status, newState));
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic c) {
            post(() -> onRequest(device, requestId, offset, new IncomingListener.IncomingEvent(ExchangeListener.Target.CHARACTERISTIC,
                    ExchangeListener.Type.READ, c.getUuid(), offset, true, new byte[0])));
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic c,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            post(() -> onRequest(device, requestId, offset, new IncomingListener.IncomingEvent(ExchangeListener.Target.CHARACTERISTIC,
                    writeType(preparedWrite), c.getUuid(), offset, responseNeeded, value)));
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor d) {
            // The descriptor's own UUID is dropped and the owning characteristic's UUID is passed
            // as charUuid, whereas SweetBlue's event also gives the descriptor UUID.
            post(() -> onRequest(device, requestId, offset, new IncomingListener.IncomingEvent(ExchangeListener.Target.DESCRIPTOR,
                    ExchangeListener.Type.READ, d.getCharacteristic().getUuid(), offset, true, new byte[0])));
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor d,
                                             boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            post(() -> onRequest(device, requestId, offset, new IncomingListener.IncomingEvent(ExchangeListener.Target.DESCRIPTOR,
                    writeType(preparedWrite), d.getCharacteristic().getUuid(), offset, responseNeeded, value)));
        }
    };
}
