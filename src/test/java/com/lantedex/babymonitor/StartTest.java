/*
 * Robolectric tests of MainActivity at launch. Each test first runs Launcher.prepare, which grants
 * permissions, turns Bluetooth on and binds BluetoothLeService, and then starts the activity. The
 * tests check the screen shown with no device linked, the answer to the fine-location request, and
 * the double-back exit.
 */
package com.lantedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import com.lantedex.babymonitor.host.Launcher;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppHost {

    @Test
    public void startShowsTheDisconnectedScreen() {
        // prepare must run before start, so that the activity finds the granted permissions and
        // the bound service when it starts.
        Launcher.prepare();
        start();
        assertTrue(shown(R.id.Image_Bluetooth));
        // A non-null animation means the Bluetooth icon is moving while no device is linked.
        assertNotNull(activity.findViewById(R.id.Image_Bluetooth).getAnimation());
        assertTrue(shown(R.id.Image_Msg));
        assertEquals(R.drawable.interruption, image(R.id.Image_Msg));
        for (int control : new int[] {R.id.Txt_Temp, R.id.Image_Sound, R.id.Image_night_bulb,
                R.id.Image_music_wake, R.id.Image_music_sleep, R.id.Image_cam, R.id.Image_baby_alarm,
                R.id.Image_Cry, R.id.Image_Sleep}) {
            assertFalse(shown(control));
        }
    }

    @Test
    public void deniedFineLocationFinishesTheApp() {
        // Both answers run through one loop: GRANTED must leave the activity running, and DENIED
        // must finish it. Each pass redoes prepare, the denial and start.
        for (int answer : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Launcher.prepare();
            // prepare grants fine location, so it is taken back here to make the activity ask for
            // it.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            start();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(request.requestedPermissions));
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
            assertEquals(answer == PackageManager.PERMISSION_DENIED, activity.isFinishing());
        }
    }

    @Test
    public void backTwiceMovesTheAppToTheBack() {
        Launcher.prepare();
        start();
        // Each press is a full down and up pair. The first pair only shows the toast, and the
        // second moves the task to the back.
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertEquals("Double click to Exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
