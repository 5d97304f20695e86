/*
 * Base for the Robolectric tests. It records each MediaPlayer the app creates and builds
 * MainActivity through its lifecycle. Its helpers tap views, push device messages and read back
 * written commands, icon resource ids and visibility. Each helper that changes something ends with
 * Launcher.idle, so the effects are visible to the next assertion.
 */
package com.lantedex.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageView;
import com.lantedex.babymonitor.host.BabyMonitorDevice;
import com.lantedex.babymonitor.host.Launcher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app as the launcher does; the tests drive it through its views and the device. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    BabyMonitorDevice device;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void recordPlayers() {
        // Set before each test; players belongs to the test instance, so lastPlayer fails if the
        // app created no player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The media player that the app created last. */
    MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    void start() {
        // setup drives the activity through create, start and resume. Each call replaces
        // controller and activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Starts the app with the device advertising, and lets it connect. */
    void connect() {
        Launcher.prepare();
        start();
        // The device is tied to the new activity and the address the launcher expects.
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
        // Fails if the app has written nothing to the device.
        return device.written.get(device.written.size() - 1);
    }

    int image(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }
}
