package com.idevicesinc.sweetblue.utils;

import java.util.UUID;

/**
 * Replacement for SweetBlue's Uuids (the library is not served here): the standard UUIDs in use.
 */
public final class Uuids {
    /** The descriptor through which a central turns a characteristic's notifications on and off. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Uuids() {
    }
}
