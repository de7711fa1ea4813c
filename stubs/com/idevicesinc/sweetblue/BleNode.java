package com.idevicesinc.sweetblue;

/**
 * Replacement for SweetBlue's BleNode (the library is not served here): what a remote device and
 * the local server share, their manager. Android's Bluetooth callbacks arrive on binder threads;
 * each node hands them to the main thread, where its listeners hear them.
 */
public abstract class BleNode {
    /** The answer that the connection-fail listeners of devices and of the server share. */
    public interface ConnectionFailListener {
        final class Please {
            final boolean retry;

            private Please(boolean retry) {
                this.retry = retry;
            }

            /**
             * Only retryIf exists here; SweetBlue's Please also has retry and doNotRetry.
             */
            public static Please retryIf(boolean condition) {
                return new Please(condition);
            }
        }
    }

    final BleManager manager;

    BleNode(BleManager manager) {
        this.manager = manager;
    }

    void post(Runnable r) {
        manager.handler.post(r);
    }
}
