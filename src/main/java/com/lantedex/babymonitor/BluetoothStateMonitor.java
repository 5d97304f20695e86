/*
 * Forwards system Bluetooth broadcasts to MainActivity. Adapter state changes map to four calls,
 * one per state, and ACL link changes map to two. Any other action or state does nothing, and that
 * includes the ERROR default when EXTRA_STATE is missing.
 */
package com.lantedex.babymonitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes Bluetooth state changes and ACL link changes on to MainActivity.
 */
public class BluetoothStateMonitor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    SettingModel.MainAct.BluetoothTURNING_ON();
                    break;
                case BluetoothAdapter.STATE_ON:
                    SettingModel.MainAct.BluetoothON();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    SettingModel.MainAct.BluetoothTURNING_OFF();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    SettingModel.MainAct.BluetoothOFF();
                    break;
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            // The device extra is not read, so an ACL change of any remote device reaches
            // MainActivity, not only the monitor's.
            SettingModel.MainAct.onBluetoothConnected();
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            SettingModel.MainAct.onBluetoothDisconnected();
        }
    }
}
