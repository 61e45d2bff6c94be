/*
 * Passes the adapter's on/off state broadcasts to the client as the raw state integer.
 */
package com.cyvivan.sdk.ble.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyvivan.sdk.DrataliaBleApiClient;

/**
 * Hands the adapter's state broadcasts on to the client.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {
    private final DrataliaBleApiClient client;

    public BluetoothStateReceiver(DrataliaBleApiClient client) {
        this.client = client;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and a client built as null receives nothing; a broadcast
        // without the state extra arrives as BluetoothAdapter.ERROR.
        if (client != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            client.onBleAdapterStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
