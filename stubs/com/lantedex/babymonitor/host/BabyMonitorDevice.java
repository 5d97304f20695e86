/*
 * Stand-in for the "BabyMonitor" Bluetooth LE device, which can't be had here. It plays the device
 * on Robolectric's Bluetooth: advertises under its name, offers its serial service and
 * characteristic when the app connects, records each text that the app writes, notifies each text
 * that it is given once the app has turned notifications on, and can drop the link. It holds no
 * messages of its own.
 */
package com.lantedex.babymonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class BabyMonitorDevice {
    public static final String NAME = "BabyMonitor";
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Each text that the app wrote, oldest first. */
    public final List<String> written = new ArrayList<>();

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service =
            new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic characteristic =
            new BluetoothGattCharacteristic(
                    CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
    private BluetoothGatt link;
    private BluetoothGattCallback app;
    private boolean notifying;

    public BabyMonitorDevice(Context context, String address) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(NAME);
        characteristic.addDescriptor(
                new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Advertises: the running scans find the device now, scans started later find it too. */
    public void advertise() {
        ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Sends one text as a notification; false while the app has notifications off. */
    public boolean send(String text) {
        if (link == null || !notifying) {
            return false;
        }
        byte[] value = text.getBytes(StandardCharsets.UTF_8);
        characteristic.setValue(value);
        app.onCharacteristicChanged(link, characteristic, value);
        return true;
    }

    public boolean isNotifying() {
        return link != null && notifying;
    }

    /** Drops the link, as when the device is switched off or goes out of range. */
    public void dropLink() {
        BluetoothGatt gatt = link;
        link = null;
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The app opened GATT to the device: offer the service and report the link a moment later. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Peer());
        link = gatt;
        notifying = false;
        new Handler(Looper.getMainLooper())
                .post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sits between the link and the app's callback and sees what the app writes. */
    private class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            written.add(new String(c.getValue(), StandardCharsets.UTF_8));
            app.onCharacteristicWrite(gatt, c, status);
        }
    }
}
