package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Replacement for SweetBlue's BleCharacteristicPermission (the library is not served here).
 */
public enum BleCharacteristicPermission {
    READ(BluetoothGattCharacteristic.PERMISSION_READ),
    WRITE(BluetoothGattCharacteristic.PERMISSION_WRITE);

    final int bit;

    BleCharacteristicPermission(int bit) {
        this.bit = bit;
    }
}
