/*
 * Gives pages one shared object for the Bluetooth adapter. registerBluetoothReceiver attaches its
 * single receiver for adapter state changes to a context, each broadcast then calls whichever
 * callback is set at that moment, and unregisterBluetoothReceiver detaches the receiver.
 * getBlueToothState asks the default adapter directly, and gotoSystem opens the system Bluetooth
 * settings.
 */
package com.dratalia.inspections.weex.Utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

/** The adapter's state for pages: whether it is on, its changes, and the system's settings. */
public class BluetoothUtils {
    private static final BluetoothUtils INSTANCE = new BluetoothUtils();
    /**
     * Only one callback is kept; setting another replaces it, and null silences the receiver.
     */
    private BluetoothChangeCallback callback;

    public interface BluetoothChangeCallback {
        void bluetoothChange();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new state in the intent is not passed on, so a callback has to ask
            // getBlueToothState.
            if (callback != null) callback.bluetoothChange();
        }
    };

    public static BluetoothUtils getInstance() {
        return INSTANCE;
    }

    public void setBluetoothCallback(BluetoothChangeCallback callback) {
        this.callback = callback;
    }

    public void registerBluetoothReceiver(Context context) {
        context.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public void unregisterBluetoothReceiver(Context context) {
        // Unregistering a receiver that is not registered with that context throws
        // IllegalArgumentException; catching it lets a second call pass quietly.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered with this context
        }
    }

    /** Whether the adapter is on. */
    public boolean getBlueToothState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth has no default adapter and is reported as off.
        return adapter != null && adapter.isEnabled();
    }

    public void gotoSystem(Context context) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        // When started from a context that is not an Activity, the intent needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
