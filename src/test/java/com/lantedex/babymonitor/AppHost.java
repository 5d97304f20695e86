package com.lantedex.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import com.lantedex.babymonitor.host.BabyMonitorDevice;
import com.lantedex.babymonitor.host.Launcher;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does; the tests drive it through its views and the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    MainActivity activity;
    BabyMonitorDevice device;

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Starts the app with the device advertising, and lets it connect. */
    void connect() {
        Launcher.prepare();
        start();
        device = new BabyMonitorDevice(activity, Launcher.DEVICE_ADDRESS);
        device.advertise();
        Launcher.idle();
    }

    void receive(String message) {
        device.send(message);
        Launcher.idle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        Launcher.idle();
    }

    String lastWritten() {
        return device.written.get(device.written.size() - 1);
    }

    int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }
}
