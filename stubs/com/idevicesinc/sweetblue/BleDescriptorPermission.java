package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattDescriptor;

/**
 * Replacement for SweetBlue's BleDescriptorPermission (the library is not served here).
 */
public enum BleDescriptorPermission {
    READ(BluetoothGattDescriptor.PERMISSION_READ),
    WRITE(BluetoothGattDescriptor.PERMISSION_WRITE);

    final int bit;

    BleDescriptorPermission(int bit) {
        this.bit = bit;
    }
}
