package com.idevicesinc.sweetblue;

import android.bluetooth.le.AdvertiseSettings;

import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Replacement for SweetBlue's BleAdvertisingSettings (the library is not served here): how the
 * local server advertises. A timeout of Interval.ZERO advertises until stopped.
 */
public class BleAdvertisingSettings {
    public enum BleAdvertisingMode {
        AUTO(AdvertiseSettings.ADVERTISE_MODE_BALANCED);

        final int mode;

        BleAdvertisingMode(int mode) {
            this.mode = mode;
        }
    }

    public enum BleTransmissionPower {
        MEDIUM(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);

        final int level;

        BleTransmissionPower(int level) {
            this.level = level;
        }
    }

    private final BleAdvertisingMode mode;
    private final BleTransmissionPower power;
    private final Interval timeout;

    public BleAdvertisingSettings(BleAdvertisingMode mode, BleTransmissionPower power, Interval timeout) {
        this.mode = mode;
        this.power = power;
        this.timeout = timeout;
    }

    AdvertiseSettings toNative(boolean connectable) {
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(mode.mode)
                .setTxPowerLevel(power.level)
                .setTimeout((int) timeout.millis())
                .setConnectable(connectable)
                .build();
    }
}
