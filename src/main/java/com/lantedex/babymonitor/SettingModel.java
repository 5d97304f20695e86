package com.lantedex.babymonitor;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

/**
 * State shared between MainActivity, BluetoothLeService and the receivers.
 */
public class SettingModel {

    public static MainActivity MainAct = null;

    public static AnimationModel AnimationMod = null;

    /**
     * The device's one characteristic, set by BluetoothLeService once services are discovered.
     * The app writes its commands to it and the device notifies its messages through it.
     */
    public static BluetoothGattCharacteristic Rx_Characteristic = null;

    public static final int TIMER_REQUEST_CODE = 100;

    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
