package com.idevicesinc.sweetblue.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.idevicesinc.sweetblue.BleManager;

/**
 * Replacement for SweetBlue's BluetoothEnabler (the library is not served here), written from
 * BLE_CyriRoSBW's calls: start() turns Bluetooth on if it is off and reports each stage to the
 * filter; the last event isDone() and carries the manager. It is an interface that the default
 * filter implements, so that the filter's subclasses can name BluetoothEnablerFilter by its simple
 * name.
 */
public interface BluetoothEnabler {
    interface BluetoothEnablerFilter {
        enum Stage { START, BLUETOOTH_ON, DONE }

        Please onEvent(BluetoothEnablerEvent e);

        final class BluetoothEnablerEvent {
            private final Stage previous;
            private final Stage next;
            private final BleManager manager;

            BluetoothEnablerEvent(Stage previous, Stage next, BleManager manager) {
                this.previous = previous;
                this.next = next;
                this.manager = manager;
            }

            public Stage previousStage() {
                return previous;
            }

            public Stage nextStage() {
                return next;
            }

            public boolean isDone() {
                return next == Stage.DONE;
            }

            public BleManager bleManager() {
                return manager;
            }
        }

        /** The filter's answer: go on to the next stage. */
        final class Please {
            private static final Please NEXT = new Please();

            private Please() {
            }

            public static Please doNext() {
                return NEXT;
            }
        }
    }

    class DefaultBluetoothEnablerFilter implements BluetoothEnabler, BluetoothEnablerFilter {
        @Override
        public Please onEvent(BluetoothEnablerEvent e) {
            return Please.doNext();
        }
    }

    /**
     * Each answer the filter returns is dropped here, so every stage runs no matter what it says;
     * SweetBlue's enabler acts on that answer to choose its next step.
     */
    static void start(final Context context, final DefaultBluetoothEnablerFilter filter) {
        final BleManager manager = BleManager.get(context);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.START, BluetoothEnablerFilter.Stage.DONE, manager));
            return;
        }
        filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.START, BluetoothEnablerFilter.Stage.BLUETOOTH_ON, manager));
        BroadcastReceiver whenOn = new BroadcastReceiver() {
            private boolean done;

            @Override
            public void onReceive(Context c, Intent intent) {
                if (done || !adapter.isEnabled()) return;
                done = true;
                context.unregisterReceiver(this);
                filter.onEvent(new BluetoothEnablerFilter.BluetoothEnablerEvent(BluetoothEnablerFilter.Stage.BLUETOOTH_ON, BluetoothEnablerFilter.Stage.DONE, manager));
            }
        };
        context.registerReceiver(whenOn, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        adapter.enable();
        // Android turns the adapter on in the background and then broadcasts; where it is on
        // already, the check is made now.
        whenOn.onReceive(context, null);
    }
}
