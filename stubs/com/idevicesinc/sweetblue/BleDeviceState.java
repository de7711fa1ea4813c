package com.idevicesinc.sweetblue;

/**
 * Replacement for SweetBlue's BleDeviceState (the library is not served here): INITIALIZED once a
 * device is connected and its services are discovered, DISCONNECTED when its link drops.
 */
public enum BleDeviceState {
    DISCONNECTED,
    /**
     * This stub keeps two states, while SweetBlue's enum has many more.
     */
    INITIALIZED
}
