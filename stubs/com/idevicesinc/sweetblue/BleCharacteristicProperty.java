package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Replacement for SweetBlue's BleCharacteristicProperty (the library is not served here).
 */
public enum BleCharacteristicProperty {
    READ(BluetoothGattCharacteristic.PROPERTY_READ),
    WRITE(BluetoothGattCharacteristic.PROPERTY_WRITE),
    WRITE_NO_RESPONSE(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE),
    NOTIFY(BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    final int bit;

    BleCharacteristicProperty(int bit) {
        this.bit = bit;
    }
}
