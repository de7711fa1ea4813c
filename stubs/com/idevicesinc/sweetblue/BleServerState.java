package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothProfile;

/**
 * Replacement for SweetBlue's BleServerState (the library is not served here): the state of a
 * central's link to the local server.
 */
public enum BleServerState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED;

    static BleServerState of(int profileState) {
        switch (profileState) {
            case BluetoothProfile.STATE_CONNECTED: return CONNECTED;
            case BluetoothProfile.STATE_CONNECTING: return CONNECTING;
            default: return DISCONNECTED;
        }
    }
}
