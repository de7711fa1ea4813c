package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Replacement for SweetBlue's BleService (the library is not served here): a primary service that
 * the local server hosts.
 */
public class BleService {
    private final UUID uuid;
    private final BleCharacteristic[] characteristics;

    public BleService(UUID uuid, BleCharacteristic... characteristics) {
        this.uuid = uuid;
        this.characteristics = characteristics;
    }

    BluetoothGattService toNative() {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BleCharacteristic c : characteristics) s.addCharacteristic(c.toNative());
        return s;
    }
}
