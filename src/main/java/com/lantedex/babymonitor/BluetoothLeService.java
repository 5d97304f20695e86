/*
 * Keeps one GATT link to the monitor device and turns what the device sends into calls on
 * MainActivity and AnimationModel. initialize must find the adapter before Connect. Connect hands
 * mGattCallback to connectGatt. The callback records the link state and starts service discovery,
 * stores the serial characteristic in SettingModel, and decodes each notified value before passing
 * it to Receive. GATT callbacks run off the main thread, so each call into MainActivity is posted
 * to mHandler. isWarning and isPower let a crying or low-battery alert fire once until its
 * clearing message arrives.
 */
package com.lantedex.babymonitor;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Holds the GATT link to the baby monitor device and turns each of its notifications into a call
 * on MainActivity.
 */
public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";

    /**
     * BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING or STATE_CONNECTED.
     */
    public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    /**
     * Armed: the next crying report ("A") notifies. Re-armed by "B" and by BluetoothClosed.
     */
    public boolean isWarning = true;

    /**
     * Armed: the next low battery report ("C") notifies. Re-armed by "D" and by BluetoothClosed.
     */
    public boolean isPower = true;

    /**
     * One binder is returned to every client; LocalBinder.getService hands back this service
     * object itself, so it only works for clients in the same process.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Null until initialize succeeds; Connect checks it.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until the first Connect; setCharacteristicNotification and writeCharacteristic use it
     * without a check, so they must come after Connect.
     */
    private BluetoothGatt mBluetoothGatt;
    // GATT callbacks come on a binder thread; MainActivity's views are touched on the main thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Returns false when the system has no BluetoothManager or the device has no adapter;
     * mBluetoothAdapter then stays null and Connect refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * True only means the connect request was issued. mConnectionState reaches STATE_CONNECTED
     * later, in onConnectionStateChange. With autoConnect false, connectGatt makes a direct
     * attempt.
     */
    public boolean Connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "Connect: no adapter or address");
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mConnectionState = BluetoothProfile.STATE_CONNECTING;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Turns notifications of the characteristic on or off, locally and in the device's client
     * configuration descriptor.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The local flag only routes notifications to mGattCallback. Writing
        // ENABLE_NOTIFICATION_VALUE to the client configuration descriptor makes the device send
        // them. Without that descriptor, only the local flag changes.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(SettingModel.CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String text) {
        // The write is asynchronous; it goes out after this returns.
        characteristic.setValue(text);
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Status_Bluetooth is set here on the binder thread, and not through mHandler.
            // Rx_Characteristic only exists after discovery, so nothing can be sent until
            // onServicesDiscovered runs.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected");
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                SettingModel.AnimationMod.Status_Bluetooth = 0;
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected");
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                // After close this gatt object cannot reconnect, so a new Connect is needed.
                // BluetoothClosed then runs on the main thread.
                gatt.close();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SettingModel.MainAct.BluetoothClosed();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SettingModel.SERIAL_SERVICE);
            // A failed discovery and a device without the serial service both stop here, and
            // Start_Receive is never called.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                Log.w(TAG, "onServicesDiscovered: no serial service, status " + status);
                return;
            }
            SettingModel.Rx_Characteristic = service.getCharacteristic(SettingModel.SERIAL_CHARACTERISTIC);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SettingModel.MainAct.Start_Receive(true);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The value is decoded here, before posting, so the posted task holds its own string
            // even if the characteristic takes a new value meanwhile.
            final String message = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Receive(message);
                }
            });
        }
    };

    /**
     * Handles one message of the device.
     */
    private void Receive(String message) {
        MainActivity main = SettingModel.MainAct;
        AnimationModel animation = SettingModel.AnimationMod;
        // The colon test comes first: "36.5:97.7" goes whole to ReceiveTemperature and never
        // reaches the switch.
        if (message.contains(":")) {
            main.ReceiveTemperature(message);
            return;
        }
        // Messages are matched whole. "AB" arriving in one notification falls to default and is
        // only logged.
        switch (message) {
            case "G":
                main.ReceiveSoundCmd(true);
                break;
            case "H":
                main.ReceiveSoundCmd(false);
                break;
            case "E":
                main.ReceiveNightBulbCmd(true);
                break;
            case "F":
                main.ReceiveNightBulbCmd(false);
                break;
            case "M":
                main.ReceiveMusicWakeCmd(true);
                break;
            case "L":
                main.ReceiveMusicWakeCmd(false);
                break;
            case "J":
                main.ReceiveMusicSleepCmd(true);
                break;
            case "I":
                main.ReceiveMusicSleepCmd(false);
                break;
            case "A": // the baby cries
                // The red colour is set on every "A". Only the first "A" after arming notifies,
                // blinks Image_Main and Image_Heart (Img indices 1 and 2) and sets the playing
                // flag. A second "A" before "B" only repaints.
                MainActivity.SetBabyCryButtonColor(Color.RED);
                if (isWarning) {
                    isWarning = false;
                    main.OpenMessage(0);
                    animation.AnimationStart("Main", main.Image_Main, 1);
                    animation.AnimationStart("Heart", main.Image_Heart, 2);
                    animation.Status_Action = 1;
                    MainActivity.IsPlayingWarningAnim.set(true);
                }
                break;
            case "B": // crying over
                // Runs in full even if no "A" came before; afterwards the next "A" notifies again.
                MainActivity.SetBabyCryButtonColor(Color.BLUE);
                main.StopAlert();
                animation.AnimationStop("Main", main.Image_Main);
                animation.AnimationStop("Heart", main.Image_Heart);
                animation.Status_Action = 0;
                MainActivity.IsPlayingWarningAnim.set(false);
                isWarning = true;
                break;
            case "C": // low battery
                // Same once-only rule as "A", but without a colour change. Index 3 is the Power
                // icon.
                if (isPower) {
                    isPower = false;
                    main.OpenMessage(1);
                    animation.AnimationStart("Power", main.Image_Power, 3);
                    animation.Status_Power = 0;
                }
                break;
            case "D": // battery fine
                animation.AnimationStop("Power", main.Image_Power);
                animation.Status_Power = 1;
                isPower = true;
                break;
            case "K": // one motion pulse
                // "K" carries no data; each one adds exactly one to the shared counter.
                MainActivity.IGCounter.incrementAndGet();
                break;
            default:
                Log.w(TAG, "Unknown message: " + message);
        }
    }
}
