package com.idevicesinc.sweetblue;

import android.bluetooth.le.AdvertiseData;
import android.os.ParcelUuid;

import java.util.Map;
import java.util.UUID;

/**
 * Replacement for SweetBlue's BleAdvertisingPacket (the library is not served here): what the
 * local server advertises. serviceData and manufacturerData may be null.
 */
public class BleAdvertisingPacket {
    public enum Option {
        CONNECTABLE(1);

        private final int bit;

        Option(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    private final UUID[] serviceUuids;
    private final Map<UUID, byte[]> serviceData;
    private final int options;
    private final int manufacturerId;
    private final byte[] manufacturerData;

    public BleAdvertisingPacket(UUID[] serviceUuids, Map<UUID, byte[]> serviceData, int options,
                                int manufacturerId, byte[] manufacturerData) {
        this.serviceUuids = serviceUuids;
        this.serviceData = serviceData;
        this.options = options;
        this.manufacturerId = manufacturerId;
        this.manufacturerData = manufacturerData;
    }

    boolean isConnectable() {
        return (options & Option.CONNECTABLE.bit()) != 0;
    }

    /**
     * Options other than CONNECTABLE do not exist here, so the built data never includes the
     * device name or the TX power level.
     */
    AdvertiseData toNative() {
        AdvertiseData.Builder b = new AdvertiseData.Builder();
        for (UUID u : serviceUuids) b.addServiceUuid(new ParcelUuid(u));
        if (serviceData != null) {
            for (Map.Entry<UUID, byte[]> e : serviceData.entrySet()) {
                b.addServiceData(new ParcelUuid(e.getKey()), e.getValue());
            }
        }
        if (manufacturerData != null) b.addManufacturerData(manufacturerId, manufacturerData);
        return b.build();
    }
}
