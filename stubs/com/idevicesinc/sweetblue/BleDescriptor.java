package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * Replacement for SweetBlue's BleDescriptor (the library is not served here): a descriptor of a
 * service that the local server hosts. One may serve several characteristics, so each gets its
 * own Android descriptor.
 */
public class BleDescriptor {
    private final UUID uuid;
    private final int permissions;

    public BleDescriptor(UUID uuid, BleDescriptorPermission... permissions) {
        this.uuid = uuid;
        int bits = 0;
        for (BleDescriptorPermission p : permissions) bits |= p.bit;
        this.permissions = bits;
    }

    BluetoothGattDescriptor toNative() {
        return new BluetoothGattDescriptor(uuid, permissions);
    }
}
