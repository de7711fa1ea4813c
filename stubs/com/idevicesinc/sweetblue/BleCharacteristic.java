package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * Replacement for SweetBlue's BleCharacteristic (the library is not served here): a characteristic
 * of a service that the local server hosts.
 */
public class BleCharacteristic {
    private final UUID uuid;
    private final int properties;
    private final int permissions;
    private final BleDescriptor[] descriptors;

    public BleCharacteristic(UUID uuid, BleCharacteristicProperty[] properties,
                             BleCharacteristicPermission[] permissions, BleDescriptor... descriptors) {
        this.uuid = uuid;
        int props = 0;
        for (BleCharacteristicProperty p : properties) props |= p.bit;
        int perms = 0;
        for (BleCharacteristicPermission p : permissions) perms |= p.bit;
        this.properties = props;
        this.permissions = perms;
        this.descriptors = descriptors;
    }

    public BleCharacteristic(UUID uuid, BleDescriptor descriptor, BleCharacteristicPermission permission,
                             BleCharacteristicProperty property) {
        this(uuid, new BleCharacteristicProperty[]{property}, new BleCharacteristicPermission[]{permission},
                descriptor);
    }

    BluetoothGattCharacteristic toNative() {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
        for (BleDescriptor d : descriptors) c.addDescriptor(d.toNative());
        return c;
    }
}
