/*
 * The start: Robolectric is the app's host here, and this launcher does the host's part and no
 * more. It grants the permissions, turns the bluetooth_le feature and Bluetooth on, gives the media player the
 * two sounds, lets bindService hand over the BluetoothLeService that it creates as Android would,
 * starts MainActivity from the launcher entry, lets the stand-in device advertise and send each
 * message given in -Dmessages (comma-separated), then writes target/screen.png and prints which
 * controls show and the temperature text.
 */
package com.lantedex.babymonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.lantedex.babymonitor.BluetoothLeService;
import com.lantedex.babymonitor.MainActivity;
import com.lantedex.babymonitor.R;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static final String DEVICE_ADDRESS = "00:11:22:33:44:55";

    private static final String[] CONTROLS = {"Image_Bluetooth", "Image_Msg", "Txt_Temp", "Image_Sound",
            "Image_night_bulb", "Image_music_wake", "Image_music_sleep", "Image_cam", "Image_baby_alarm",
            "Image_Cry", "Image_Sleep", "doughnut_chart", "DonutLegends"};

    /** The host's part, before the app starts: the user granted every permission that it asks for. */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        for (int sound : new int[] {R.raw.baby, R.raw.clock_bell}) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // As on Android, unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /** Runs the main looper's due work, as Android's main thread would. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws IOException {
        prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BabyMonitorDevice device = new BabyMonitorDevice(activity, DEVICE_ADDRESS);
        device.advertise();
        idle();
        for (String message : System.getProperty("messages", "").split(",")) {
            if (!message.isEmpty()) {
                System.out.println("device sends " + message + ": " + (device.send(message) ? "sent" : "not linked"));
                idle();
            }
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder shown = new StringBuilder();
        for (String control : CONTROLS) {
            if (activity.findViewById(activity.getResources().getIdentifier(control, "id", activity.getPackageName())).isShown()) {
                shown.append(' ').append(control);
            }
        }
        System.out.println("screen picture: target/screen.png");
        System.out.println("shown:" + shown);
        System.out.println("temperature: " + ((TextView) activity.findViewById(R.id.Txt_Temp)).getText());
    }
}
