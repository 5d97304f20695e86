/*
 * Robolectric tests of three menu features, driven through AppHost. The baby alarm sets an
 * AlarmManager alarm, and firing it rings the clock bell and resets the icon. A long press on the
 * background picks a picture, which is scaled, shown and kept for a new activity. The camera
 * dialog opens the camera app when its package is installed, and otherwise its store page with a
 * toast.
 */
package com.lantedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import com.lantedex.babymonitor.host.Launcher;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlarmPhotoCameraTest extends AppHost {
    private static final String CAMERA_APP = "com.lantedex.ce600cr";

    @Test
    public void alarmFromTheMenuRingsAndResetsTheIcon() {
        connect();
        tap(R.id.Image_baby_alarm);
        assertTrue(shown(R.id.Image_baby_alarm_15) && shown(R.id.Image_baby_alarm_60));
        // Picking 30 minutes must hide the menu, show the 30-minute icon and schedule a trigger 30
        // * 60 * 1000 = 1,800,000 ms ahead. The 5000 ms tolerance covers the time between the tap
        // and the check.
        tap(R.id.Image_baby_alarm_30);
        assertFalse(shown(R.id.LLayout_baby_alarm));
        assertEquals(R.drawable.baby_alarm_on_30m, image(R.id.Image_baby_alarm));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(System.currentTimeMillis() + 30 * 60 * 1000, alarm.triggerAtTime, 5000);

        // Firing delivers the alarm's broadcast, and idling lets AlarmReceiver ring the bell and
        // reset the icon.
        alarms.fireAlarm(alarm);
        Launcher.idle();
        assertEquals(R.drawable.baby_alarm_off, image(R.id.Image_baby_alarm));
        MediaPlayer bell = lastPlayer();
        assertEquals(R.raw.clock_bell, shadowOf(bell).getSourceResId());
        assertTrue(bell.isPlaying());

        // With no alarm set, a tap opens the menu. After three seconds of main-looper time it is
        // hidden again and the icon stays off.
        tap(R.id.Image_baby_alarm);
        assertTrue(shown(R.id.LLayout_baby_alarm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(shown(R.id.LLayout_baby_alarm));
        assertEquals(R.drawable.baby_alarm_off, image(R.id.Image_baby_alarm));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedPhotoIsScaledShownAndKept() {
        connect();
        activity.findViewById(R.id.Image_Back).performLongClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Drawable before = background().getDrawable();
        // A cancelled pick must leave the very same drawable object in place.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertSame(before, background().getDrawable());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1440x600 source must show as 720x300: both sides halved, keeping the 2.4 ratio.
        Bitmap.createBitmap(1440, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertBackground(720, 300);

        // A fresh activity shows the same 720x300 picture, so the picture was stored and loaded
        // again.
        start();
        assertBackground(720, 300);
    }

    private ImageView background() {
        return activity.findViewById(R.id.Image_Back);
    }

    private void assertBackground(int width, int height) {
        Bitmap shown = ((BitmapDrawable) background().getDrawable()).getBitmap();
        assertEquals(width, shown.getWidth());
        assertEquals(height, shown.getHeight());
    }

    @Test
    public void cameraDialogOpensTheCameraAppOrItsStorePage() {
        // No device is needed here, so start runs without connect.
        Launcher.prepare();
        start();
        tap(R.id.Image_cam);
        // The positive button confirms opening the camera. With the package not yet installed, the
        // store page opens and a toast is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals("market://details?id=" + CAMERA_APP, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("may not installed"));

        // Registering the package with a uid makes the app see the camera as installed, so the
        // second confirm starts the camera's activity by class name instead.
        PackageInfo camera = new PackageInfo();
        camera.packageName = CAMERA_APP;
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = CAMERA_APP;
        camera.applicationInfo.uid = 10123;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(camera);
        tap(R.id.Image_cam);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launcher.idle();
        assertEquals("com.tuya.smart.android.demo.base.activity.HomeActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
