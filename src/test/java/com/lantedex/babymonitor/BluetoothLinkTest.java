/*
 * Tests of the device link through the fake device. They cover connection and notifications,
 * temperature and its unit, control commands and their echoes, once-only crying and battery
 * alerts, motion counting and the sleep chart. They also cover Bluetooth off and on, a declined
 * enable request, ACL drops and reconnection after a lost link. Most start with connect, drive the
 * app with receive and tap, and check views, notifications, media players and the shared static
 * state.
 */
package com.lantedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.widget.TextView;
import com.lantedex.babymonitor.host.Launcher;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

public class BluetoothLinkTest extends AppHost {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /**
     * Linked: sound and temperature shown, message and link icons hidden. Not linked: the reverse.
     */
    private void assertControlsShown(boolean controls) {
        assertEquals(controls, shown(R.id.Image_Sound));
        assertEquals(controls, shown(R.id.Txt_Temp));
        assertEquals(!controls, shown(R.id.Image_Msg));
        assertEquals(!controls, shown(R.id.Image_Bluetooth));
    }

    @Test
    public void findsAndConnectsTheDevice() {
        connect();
        assertTrue(device.isNotifying());
        assertEquals(0, SettingModel.AnimationMod.Status_Bluetooth);
        assertControlsShown(true);
    }

    @Test
    public void temperatureAndItsUnitKeptForTheNextLaunch() {
        connect();
        // Celsius comes before the colon and Fahrenheit after. Tapping the reading switches unit,
        // and the choice outlives the activity, so the next reading "36.0:96.8" shows its
        // Fahrenheit part, "96.8 °F".
        receive("36.5:97.7");
        assertEquals("36.5 °C", text(R.id.Txt_Temp));
        tap(R.id.Txt_Temp);
        assertEquals("97.7 °F", text(R.id.Txt_Temp));

        start();
        Launcher.idle();
        receive("36.0:96.8");
        assertEquals("96.8 °F", text(R.id.Txt_Temp));
    }

    private void assertTapWrites(int button, String letter, int icon) {
        tap(button);
        assertEquals(letter, lastWritten());
        assertEquals(icon, image(button));
    }

    @Test
    public void tapsWriteCommandsAndIconsFollowReports() {
        connect();
        // Sound starts on, so the first tap writes "H" and the second "G". A received "H" turns
        // the icon off without writing, so the next tap writes "G" again.
        assertTapWrites(R.id.Image_Sound, "H", R.drawable.con_sound_off);
        assertTapWrites(R.id.Image_Sound, "G", R.drawable.con_sound_on);
        receive("H");
        assertEquals(R.drawable.con_sound_off, image(R.id.Image_Sound));
        assertTapWrites(R.id.Image_Sound, "G", R.drawable.con_sound_on);

        assertTapWrites(R.id.Image_night_bulb, "F", R.drawable.night_bulb_off);
        assertTapWrites(R.id.Image_night_bulb, "E", R.drawable.night_bulb_on);
        receive("F");
        assertEquals(R.drawable.night_bulb_off, image(R.id.Image_night_bulb));
        assertTapWrites(R.id.Image_night_bulb, "E", R.drawable.night_bulb_on);

        assertTapWrites(R.id.Image_music_sleep, "J", R.drawable.music_sleep_on);
        assertTapWrites(R.id.Image_music_sleep, "I", R.drawable.music_sleep_off);
        // Reports set icons without any tap: "J" turns sleep music on and "M" turns wake music on,
        // so the next wake tap writes "L".
        receive("J");
        assertEquals(R.drawable.music_sleep_on, image(R.id.Image_music_sleep));
        receive("M");
        assertEquals(R.drawable.music_wake_on, image(R.id.Image_music_wake));
        assertTapWrites(R.id.Image_music_wake, "L", R.drawable.music_wake_off);
    }

    @Test
    public void wakeAndSleepMusicExcludeEachOther() {
        connect();
        // Turning one music mode on turns the other's icon off, in both directions.
        assertTapWrites(R.id.Image_music_wake, "M", R.drawable.music_wake_on);
        assertTapWrites(R.id.Image_music_sleep, "J", R.drawable.music_sleep_on);
        assertEquals(R.drawable.music_wake_off, image(R.id.Image_music_wake));
        assertTapWrites(R.id.Image_music_wake, "M", R.drawable.music_wake_on);
        assertEquals(R.drawable.music_sleep_off, image(R.id.Image_music_sleep));
    }

    @Test
    public void cryingNotifiesOnceUntilItIsOver() {
        connect();
        // The first "A" plays the baby sound looping, posts the Emergency notification with id 0,
        // turns the cry icon red and blinks the heart. Once notifications are cleared, a second
        // "A" posts nothing.
        receive("A");
        MediaPlayer cry = lastPlayer();
        assertEquals(R.raw.baby, shadowOf(cry).getSourceResId());
        assertTrue(cry.isPlaying() && cry.isLooping());
        assertEquals("Emergency", notifications().getNotification(0).extras.getString("android.title"));
        assertEquals(R.drawable.cry_r, image(R.id.Image_Cry));
        assertNotNull(activity.findViewById(R.id.Image_Heart).getAnimation());
        activity.getSystemService(NotificationManager.class).cancelAll();
        receive("A");
        assertEquals(0, notifications().size());

        // "B" restores the icon and stops the blinking, the flag and the sound. It also re-arms
        // the alert, so the next "A" posts exactly one notification.
        receive("B");
        assertEquals(R.drawable.cry_b, image(R.id.Image_Cry));
        assertNull(activity.findViewById(R.id.Image_Main).getAnimation());
        assertFalse(MainActivity.IsPlayingWarningAnim.get());
        assertFalse(cry.isPlaying());
        receive("A");
        assertEquals(1, notifications().size());
    }

    @Test
    public void lowBatteryNotifiesOnceUntilItIsFine() {
        connect();
        // Low battery uses notification id 1 and blinks Image_Power until "D".
        receive("C");
        assertEquals("Low battery", notifications().getNotification(1).extras.getString("android.title"));
        assertNotNull(activity.findViewById(R.id.Image_Power).getAnimation());
        assertEquals(0, SettingModel.AnimationMod.Status_Power);
        activity.getSystemService(NotificationManager.class).cancelAll();
        receive("C");
        assertEquals(0, notifications().size());

        receive("D");
        assertNull(activity.findViewById(R.id.Image_Power).getAnimation());
        assertEquals(1, SettingModel.AnimationMod.Status_Power);
        receive("C");
        assertEquals(1, notifications().size());
    }

    @Test
    public void motionPulsesAreCountedAndTheSleepButtonShowsTheirShares() {
        connect();
        // IGCounter is static and outlives each test, so the check compares against the value read
        // before.
        int before = MainActivity.IGCounter.get();
        receive("K");
        receive("K");
        assertEquals(before + 2, MainActivity.IGCounter.get());

        // Shares are shown with one decimal and "H": 1.5 as "1.5H", 0.25 as "0.3H", 0 as "0.0H". A
        // second tap hides the chart and its legends.
        MainActivity.Donut_Sleep = 1.5;
        MainActivity.Donut_Wake = 0.5;
        MainActivity.Donut_Active = 0.25;
        MainActivity.Donut_Absent = 0;
        tap(R.id.Image_Sleep);
        assertTrue(shown(R.id.doughnut_chart));
        assertTrue(shown(R.id.DonutLegends));
        assertEquals("1.5H", text(R.id.Sleep_value));
        assertEquals("0.5H", text(R.id.Wake_value));
        assertEquals("0.3H", text(R.id.Active_value));
        assertEquals("0.0H", text(R.id.Absent_value));
        tap(R.id.Image_Sleep);
        assertFalse(shown(R.id.doughnut_chart));
        assertFalse(shown(R.id.DonutLegends));
    }

    @Test
    public void donutLabelsCircleTheChartCentre() {
        connect();
        List<Float> xs = new ArrayList<>();
        List<Float> ys = new ArrayList<>();
        DoughnutChartView chart = activity.findViewById(R.id.doughnut_chart);
        // The chart is laid out at 400x300. drawText is overridden so it only records positions.
        // Four labels must be drawn, and their mean position must lie within 1 px of the centre
        // (200, 150).
        chart.layout(0, 0, 400, 300);
        chart.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                xs.add(x);
                ys.add(y);
            }
        });
        assertEquals(4, xs.size());
        assertEquals(200, (xs.get(0) + xs.get(1) + xs.get(2) + xs.get(3)) / 4, 1);
        assertEquals(150, (ys.get(0) + ys.get(1) + ys.get(2) + ys.get(3)) / 4, 1);
    }

    @Test
    public void recreatedActivityLeavesNoSamplerRunning() throws InterruptedException {
        connect();
        // Destroying the activity must end its sampler thread within 5000 ms.
        Thread sampler = activity.SleepModeThread;
        controller.destroy();
        sampler.join(5000);
        assertFalse(sampler.isAlive());
    }

    @Test
    public void bluetoothOffAndOn() {
        connect();
        receive("36.5:97.7");
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Disabling the adapter and broadcasting STATE_OFF must hide the controls, show the
        // interruption icon and start a request to enable Bluetooth.
        shadowOf(adapter).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Launcher.idle();
        assertControlsShown(false);
        assertEquals(R.drawable.interruption, image(R.id.Image_Msg));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        // STATE_ON must show the connecting icon.
        shadowOf(adapter).setEnabled(true);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Launcher.idle();
        assertEquals(R.drawable.connecting, image(R.id.Image_Msg));
        assertTrue(shown(R.id.Image_Msg));
    }

    @Test
    public void declinedBluetoothRequestIsNotRepeated() {
        // With the adapter off, start asks to enable Bluetooth. The pause and resume around the
        // cancelled result mimic the request screen on top, and no second request may follow.
        Launcher.prepare();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aclLinkDropClearsTheReading() {
        connect();
        receive("36.5:97.7");
        // An ACL drop alone, with no device extra, resets the reading to "0 °C".
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        Launcher.idle();
        assertEquals("0 °C", text(R.id.Txt_Temp));
    }

    @Test
    public void lostLinkIsFoundAgain() {
        connect();
        receive("A");
        device.dropLink();
        // Running one main-looper task runs only the posted BluetoothClosed, before any reconnect:
        // controls are hidden and the crying sound has stopped.
        ShadowLooper.runMainLooperOneTask();
        assertControlsShown(false);
        assertFalse(lastPlayer().isPlaying());

        // Idling lets the app find the device and connect again. A new "A" then notifies once, so
        // the lost link re-armed the crying alert.
        Launcher.idle();
        assertTrue(device.isNotifying());
        assertControlsShown(true);
        activity.getSystemService(NotificationManager.class).cancelAll();
        receive("A");
        assertEquals(1, notifications().size());
    }
}
