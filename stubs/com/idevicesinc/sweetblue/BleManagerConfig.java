package com.idevicesinc.sweetblue;

import java.util.List;
import java.util.UUID;

/**
 * Replacement for SweetBlue's BleManagerConfig (the library is not served here): the manager's
 * settings, and the filter that decides which scanned devices it keeps. This replacement scans
 * with Bluetooth LE alone and keeps no device across a reset, so revertToClassicDiscoveryIfNeeded
 * and retainDeviceWhenBleTurnsOff are held as set.
 */
public class BleManagerConfig {
    public boolean retainDeviceWhenBleTurnsOff = true;
    /** Connects over LE rather than letting Android choose the transport. */
    public boolean useLeTransportForBonding = false;
    /** Logs the manager's scan results and each device's connection changes. */
    public boolean loggingEnabled = false;
    public boolean revertToClassicDiscoveryIfNeeded = true;

    public interface ScanFilter {
        Please onEvent(ScanEvent e);

        final class ScanEvent {
            private final String nameNormalized;
            private final String macAddress;
            private final List<UUID> advertisedServices;
            private final int rssi;

            ScanEvent(String nameNormalized, String macAddress, List<UUID> advertisedServices, int rssi) {
                this.nameNormalized = nameNormalized;
                this.macAddress = macAddress;
                this.advertisedServices = advertisedServices;
                this.rssi = rssi;
            }

            /** The advertised name in lower case, "" when the device gives none. */
            public String name_normalized() {
                return nameNormalized;
            }

            public String macAddress() {
                return macAddress;
            }

            public List<UUID> advertisedServices() {
                return advertisedServices;
            }

            public int rssi() {
                return rssi;
            }
        }

        final class Please {
            final boolean acknowledged;

            private Please(boolean acknowledged) {
                this.acknowledged = acknowledged;
            }

            /**
             * Only acknowledgeIf exists in this stub; SweetBlue's Please also offers plain
             * acknowledge and ignore factories.
             */
            public static Please acknowledgeIf(boolean condition) {
                return new Please(condition);
            }
        }
    }
}
