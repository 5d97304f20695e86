/*
 * Drives the main screen of a baby monitor app: it scans for a BLE peripheral by its advertised
 * name, binds BluetoothLeService to connect to it, and switches the screen between a disconnected
 * view and a panel of control buttons. The connection runs in this order: onResume starts the
 * scan, onScanResult stores the address and calls ConnectDevice, and onServiceConnected then
 * connects; after a drop, BluetoothClosed scans again. Public methods such as Start_Receive,
 * ReceiveTemperature, OpenMessage and the Receive*Cmd family update the screen from incoming data.
 * Taps go through onClick, which writes one-letter commands to SettingModel.Rx_Characteristic. A
 * background thread reads the static IGCounter every 15 seconds to build sleep, wake, active and
 * absent hours for a doughnut chart, and static fields plus SettingModel.MainAct let other classes
 * reach this activity.
 */
package com.lantedex.babymonitor;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the OnClickListener for every tagged control, so a single onClick serves them all; the
 * integer tag set in onCreate picks the branch.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to the running activity in onCreate, and null before the first onCreate.
     */
    public static MainActivity mInstance = null;
    
    public static View MainView = null;
    static ImageView Image_Msg;
    static ImageView Image_TempMeter;
    static ImageView Image_Back;
    ImageView Image_Main;
    ImageView Image_Heart;
    ImageView Image_cam;
    ImageView Image_sound;
    ImageView Image_night_bulb;
    ImageView Image_baby_alarm;
    ImageView Image_music_wake;
    ImageView Image_music_sleep;
    
    ImageView Image_baby_alarm_15;
    ImageView Image_baby_alarm_30;
    ImageView Image_baby_alarm_45;
    ImageView Image_baby_alarm_60;

    public static AtomicBoolean IsPlayingWarningAnim = new AtomicBoolean(false);
    /**
     * Read every 15 s by the sampler thread started in onCreate. Only the change between two reads
     * is used, never the absolute value.
     */
    public static AtomicInteger IGCounter = new AtomicInteger(0);
    static ImageView Image_Cry;
    static ImageView Image_Sleep;
    static LinearLayout DonutLegends;
    ImageView Image_Power;
    /**
     * Picture height in pixels, computed once in onCreate from the screen width and reused when a
     * new photo is picked.
     */
    public static int PictureHeight = 0;

    /**
     * Saves and restores the background bitmap under IMAGE_BACK_KEY.
     */
    public static com.lantedex.babymonitor.PreferenceManager MyPreference = null;

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    static final String DEBUG_TAG = "[BabyMonitor]";

    private static final int PERMISSION_REQUEST_CODE = 23;

    TextView Txt_Temp;

    private final int REQUEST_CODE_PHOTO = 66;

    private int Screen_Height;
    private int Screen_Width;

    LinearLayout LLayout_Temp;
    LinearLayout LLayout_Baby_Alarm;
    static LinearLayout Bluetooth_Area;
    static LinearLayout Four_Buttons_Area;
    /**
     * Holds the last temperature pair shown, Celsius at index 0 and Fahrenheit at index 1, so a
     * unit switch can redraw the text without waiting for a new reading.
     */
    public String[] strs = new String[]{"0", "0"};

    private TempeUnit tempeUnit;

    /**
     * A scan result connects only if its advertised name equals this string exactly, case
     * included.
     */
    private String ConnectDevice = "BabyMonitor";

    /**
     * Slots 0 to 3 hold the Bluetooth, main, heart and power images, in that order.
     * BluetoothClosed pairs Animation_Name[i] with Img[i] for i from 1 up, so this order must
     * match SettingModel.AnimationMod.Animation_Name, and that array may hold at most four names.
     */
    private ImageView[] Img = new ImageView[4];

    ImageView Image_Bluetooth;

    Button Btn_Disconnect;
    Button Btn_OpenBluetooth;

    private int REQUEST_ENABLE_BT = 1;
    /**
     * Set in onActivityResult when the user refuses to enable Bluetooth. The next onResume clears
     * it and skips the enable prompt that one time, so the prompt does not reopen at once.
     */
    private boolean mEnableBtDeclined = false;
    private boolean mScanning;
    private MediaPlayer BabyS = null;
    private MediaPlayer AlarmS = null;

    private final int PERMISSION_REQUEST_COARSE_LOCATION = 2817;
    
    TextView Sleep_value;
    TextView Wake_value;
    TextView Active_value;
    TextView Absent_value;

    private BluetoothStateMonitor bleListenerReceiver = null;
    private boolean is_exit = false;
    /**
     * True while the alarm submenu is open. autoCloseAlarmMenu checks it, so a menu that a tap has
     * already closed is left alone.
     */
    private boolean is_alarm_menu = false;
    private Handler mHandler = new Handler();
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothLeScanner mLEScanner;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice Device;
    /**
     * Must be written before the service is bound, because onServiceConnected passes it to
     * Connect.
     */
    private static String mDeviceAddress;
    private String cameraAppName = "CE600CR";
    private String sParam = "com.lantedex.ce600cr";
    boolean IsConnected = false;


    Notification Notification_Warn;
    Notification Notification_Power;

    NotificationManager Manager_Warn;
    NotificationManager Manager_Power;

    AnimationModel AnimationMod;
    private ArrayAdapter<String> Adapter;

    public static float IMAGE_BACK_POS_FACTOR = 5.5f;

    /**
     * Static and set in onServiceConnected. It stays null until then, which is why the command
     * setters check it first.
     */
    private static BluetoothLeService mBluetoothLeService;
    DoughnutChartView DonutChart;
    public static String IMAGE_BACK_KEY = "back_image";
    /**
     * While true, the chart refresh loop started from the sleep button keeps reposting itself;
     * SetButtonsVisibility(false) clears it.
     */
    public static boolean IsSleepMode = false;
    private static float SleepButtonPosX = 0;
    private static float SleepButtonPosY = 0;
    Thread SleepModeThread = null;
    /**
     * Used twice: as the gap between chart refreshes and, as 5 × 60 / 15 = 20 samples, as the gap
     * between hour recomputations in the sampler.
     */
    private int SleepModeDisplayInterval = 5;  //minutes

    /**
     * Count of 15-second samples in each class. The sampler thread adds to these only while
     * connected and never resets them.
     */
    public static int sampleDonut_Sleep = 0;
    public static int sampleDonut_Wake = 0;
    public static int sampleDonut_Active = 0;
    public static int sampleDonut_Absent = 0;

    /**
     * Hours per class, written by the sampler thread and read by the chart refresh on the main
     * thread.
     */
    public static double Donut_Sleep = 0;
    public static double Donut_Active = 0;
    public static double Donut_Wake = 0;
    public static double Donut_Absent = 0;

    /**
     * Mirror the device's on/off states so each toggle knows which command to send; the
     * Receive*Cmd methods set them from the device without sending anything back.
     */
    private boolean mNightBulbEn;
    private boolean mSoundEn;
    private boolean mMusicWakeEn;
    private boolean mMusicSleepEn;

    int Code_PERMISSION = 0;

    public enum TempeUnit {
        CELSIUS,
        FAHRENHEIT
    }
    
    /**
     * Accepts the first result whose name matches ConnectDevice, then stops scanning and hands
     * over to the service binding.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            BluetoothDevice btDevice = result.getDevice();
            String deviceName = btDevice.getName();
            // Devices that advertise no name are skipped.
            if(deviceName != null){
                Log.d(DEBUG_TAG, btDevice.getName());
                if(btDevice.getName().equals(ConnectDevice)) {
                    Device = btDevice;

                    // The address must be stored before ConnectDevice, since the bind ends in
                    // onServiceConnected, which connects to mDeviceAddress.
                    mDeviceAddress = Device.getAddress();

                    // Stopping the scan before binding means later results for the same device
                    // cannot start a second bind.
                    scanLeDevice(false);
                    //stop discovery immediately.
                    mBluetoothAdapter.cancelDiscovery();

                    ConnectDevice();
                }
            }
       }
        // Batch results are only logged; only onScanResult can start a connection.
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult sr : results) {
                Log.d(DEBUG_TAG, "ScanResult - Results " + sr.toString());
            }
        }
        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    };

    /**
     * Binding this connection in ConnectDevice leads to onServiceConnected, which initializes the
     * service and connects to the stored address.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i("Bluetooth", "Connect Start");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize Bluetooth, the activity finishes instead of staying
            // on without a link.
            if (!mBluetoothLeService.initialize()) {
                Log.e("Bluetooth", "Unable to initialize Bluetooth");
                finish();
                return;
            }
            mBluetoothLeService.Connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping the static reference makes the setters' null checks skip any writes until
            // the next bind.
            mBluetoothLeService = null;
            unbindService(mServiceConnection);
        }
    };

    /**
     * If the phone has no BLE support, the activity finishes. If Bluetooth is off, the user is
     * asked to turn it on. In both cases isBluetoothEnabled then runs, so while the enable dialog
     * is open the screen shows the disconnected view.
     */
    public void isBluetoothOpen(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth not support！", Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            if ((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled()) {
                Toast.makeText(this, "Turn ON Bluetooth please！", Toast.LENGTH_SHORT).show();
                final Intent enableBtIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        isBluetoothEnabled();
    }

    /**
     * Returns whether the adapter exists and is on, and syncs the screen to the result. When it is
     * off or missing, the method shows the interruption message, hides the controls, resets the
     * temperature to 0 and stops both sounds. When it is on, the method shows the controls only if
     * IsConnected is set.
     */
    private boolean isBluetoothEnabled() {
        Log.d(DEBUG_TAG, "Check isBluetoothEnabled : ");

        if((mBluetoothAdapter == null) || !mBluetoothAdapter.isEnabled())               // Bluetooth missing or disabled
        {
            Log.d(DEBUG_TAG, "\tCheck Bluetooth is null or disabled");
            Toast.makeText(getApplication(), "Bluetooth not available", Toast.LENGTH_LONG).show();
            Image_Msg.setImageResource(R.drawable.interruption);
            SetButtonsVisibility(false);
            refreshTempeText("0", "0");
            StopAlert();
            StopAlarmAlert();
            return false;
        }

        if((mBluetoothAdapter != null) && mBluetoothAdapter.isEnabled()) {
            if(mBluetoothAdapter.isEnabled()) {
                Log.d(DEBUG_TAG,"\tCheck Bluetooth is enabled");
                if(IsConnected){
                    SetButtonsVisibility(true);
                }
                return true;
            }
            else{
                return false;
            }
        }
        return false;
    }

    /**
     * Needs mLEScanner, which only onResume assigns, so this must run after a resume that found
     * Bluetooth on. Each call ends with isBluetoothEnabled to refresh the screen.
     */
    private void scanLeDevice(final boolean Enable) {

        if (Enable) {
            mScanning = true;
            mLEScanner.startScan(mScanCallback);
        }
        else
        {
            mScanning = false;
            mLEScanner.stopScan(mScanCallback);
        }
        isBluetoothEnabled();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the connection itself continues
     * in onServiceConnected.
     */
    private void ConnectDevice()
    {

        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        MainActivity.this.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Shows the connecting message and hides the controls until BluetoothConnected runs.
     */
    public void BluetoothConnecting() {
        Image_Msg.setImageResource(R.drawable.connecting);
        SetButtonsVisibility(false);
    }

    /**
     * Marking the link up here is what lets isBluetoothEnabled show the controls afterwards.
     */
    public void BluetoothConnected() {
        IsConnected = true;
        SetButtonsVisibility(true);
    }

    /**
     * Handles a lost link. It unbinds the service, then either asks for Bluetooth to be turned on
     * (onResume rescans after the dialog) or starts a new scan at once. It then resets the
     * animations, alerts and status values and shows the disconnected view. mBluetoothLeService is
     * used after unbindService, so this relies on the static reference still being set.
     */
    public void BluetoothClosed() {
        System.out.println("BluetoothClosed");
        IsConnected = false;

        unbindService(mServiceConnection);

        //BLE Reconnect
        if(!mBluetoothAdapter.isEnabled())
        {
            final Intent enableBtIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            //After bluetooth on, reconnect by onResume()
            mBluetoothAdapter.isEnabled();
        }
        else
        {
            scanLeDevice(true);
        }

        // Starting at index 1 stops every animation except the Bluetooth icon in slot 0, which
        // stays animated while the app waits to reconnect.
        for (int i = 1; i < SettingModel.AnimationMod.Animation_Name.length; i++)
        {
            SettingModel.AnimationMod.AnimationStop(SettingModel.AnimationMod.Animation_Name[i], Img[i]);
        }
        StopAlert();

        // These service flags and the SettingModel status values are set to fixed values here so
        // that the next connection starts from them.
        mBluetoothLeService.isWarning = true;
        mBluetoothLeService.isPower = true;

        SettingModel.AnimationMod.Status_Bluetooth = 1;
        SettingModel.AnimationMod.Status_Action = 0;
        SettingModel.AnimationMod.Status_Power = 1;

        mBluetoothAdapter.startDiscovery();

        isBluetoothEnabled();

        Image_Msg.setImageResource(R.drawable.interruption);
        SetButtonsVisibility(false);
        refreshTempeText("0", "0");
        StopAlert();
        StopAlarmAlert();
    }

    /**
     * With true, it turns on notifications for Rx_Characteristic, but only if the characteristic
     * has the NOTIFY property bit. It then marks the link connected and shows the temperature row.
     * With false, it does nothing.
     */
    public void Start_Receive(boolean Enable) {

        if (Enable)
        {
            int Prop = SettingModel.Rx_Characteristic.getProperties();
            // For example, properties 0x12 (READ | NOTIFY) give 0x12 & 0x10 = 0x10 > 0, so
            // notifications are enabled; 0x02 gives 0 and they are skipped.
            if (( Prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0)
            {
                mBluetoothLeService.setCharacteristicNotification(SettingModel.Rx_Characteristic, true);
            }
            isBluetoothEnabled();
            BluetoothConnected();

            //refresh temperature by receiving from Bluetooth
            LLayout_Temp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Channel 0 is the emergency warning and also starts the looping cry sound; channel 1 is low
     * battery. Any other id does nothing. Each channel's id doubles as its notification id.
     */
    public void OpenMessage(int ChId) {
        switch (ChId){
            case 0:
                // Cancelling first and then notifying again with the same id makes the system
                // alert afresh each time, instead of quietly updating a notification already
                // shown.
                Manager_Warn.cancel(ChId);
                StartAlert();
                Manager_Warn.notify(ChId, Notification_Warn);
                break;
            case 1:
                Manager_Power.cancel(ChId);
                Manager_Power.notify(ChId, Notification_Power);
                break;
        }
    }

    /**
     * Expects the form "celsius:fahrenheit". For example, "36.5:97.7" gives strs = ["36.5",
     * "97.7"]. With no colon, the split has one element and strs[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    public void ReceiveTemperature(String strValue) {
        Log.d(DEBUG_TAG,"ReceiveTemperature " + strValue);
        strs = strValue.split(":");
        refreshTempeText(strs[0], strs[1]);
    }

    /**
     * Stores both values in strs so that a later unit switch in onClick can redraw with them, then
     * shows only the one for tempeUnit.
     */
    public void refreshTempeText(String c, String f) {
        strs[0] = c;
        strs[1] = f;
        LLayout_Temp.setVisibility(View.VISIBLE);
        Log.d(DEBUG_TAG, "c: " + c + ", f: " + f);
        if(tempeUnit == TempeUnit.CELSIUS){
            Txt_Temp.setText(c + " °C");
        }else {
            Txt_Temp.setText(f + " °F");
        }
    }

    /**
     * This method and the three below set an icon and its flag from a state the device reports;
     * they write nothing back to the device.
     */
    public void ReceiveSoundCmd(boolean cmd) {
        Log.d(DEBUG_TAG, "ReceiveSoundCmd " + cmd);
        if(cmd){
           Image_sound.setImageResource(R.drawable.con_sound_on);
            mSoundEn = true;
        }else {
            Image_sound.setImageResource(R.drawable.con_sound_off);
            mSoundEn = false;
        }
    }
    public void ReceiveNightBulbCmd(boolean cmd) {
        Log.d(DEBUG_TAG, "MainActivity ReceiveNightBulbCmd: " + cmd);
        if(cmd){
            Image_night_bulb.setImageResource(R.drawable.night_bulb_on);
            mNightBulbEn = true;
        }else {
            Image_night_bulb.setImageResource(R.drawable.night_bulb_off);
            mNightBulbEn = false;
        }
    }
    public void ReceiveMusicWakeCmd(boolean cmd) {
        Log.d(DEBUG_TAG, "ReceiveMusicWakeCmd" + cmd);
        if(cmd){
           Image_music_wake.setImageResource(R.drawable.music_wake_on);
            mMusicWakeEn = true;
        }else {
            Image_music_wake.setImageResource(R.drawable.music_wake_off);
            mMusicWakeEn = false;
        }
    }
    public void ReceiveMusicSleepCmd(boolean cmd) {
        Log.d(DEBUG_TAG, "ReceiveMusicSleepCmd" + cmd);
        if(cmd){
           Image_music_sleep.setImageResource(R.drawable.music_sleep_on);
            mMusicSleepEn = true;
        }else {
            Image_music_sleep.setImageResource(R.drawable.music_sleep_off);
            mMusicSleepEn = false;
        }
    }

    public void StartAlert() {
        // A stopped MediaPlayer cannot start again without prepare(), so a fresh player is created
        // each time and the old one released. Looping keeps it sounding until StopAlert.
        if (!BabyS.isPlaying() && (BabyS != null)) {
            BabyS.release();
            BabyS =  MediaPlayer.create(this, R.raw.baby);
            BabyS.setLooping(true);
            BabyS.start();
        }
    }

    /**
     * Stopping leaves the player in the stopped state, and the next StartAlert replaces it.
     */
    public void StopAlert() {
        if (BabyS != null) {
            if (BabyS.isPlaying()) {
                BabyS.stop();
            }
        }
    }

    public void StartAlarmAlert() {
        // Same pattern as StartAlert, but the clock bell plays only once.
        if (!AlarmS.isPlaying() && (AlarmS != null)) {
            AlarmS.release();
            AlarmS =  MediaPlayer.create(this, R.raw.clock_bell);
            AlarmS.setLooping(false);
            AlarmS.start();
        }

    }

    public void StopAlarmAlert() {
        if (AlarmS!= null) {
            if (AlarmS.isPlaying()) {
                AlarmS.stop();
            }
        }
    }

    public void BluetoothTURNING_ON()
    {
    }

    /**
     * Bluetooth coming on leads only to the connecting view; the scan itself starts from onResume.
     */
    public void BluetoothON()
    {
        BluetoothConnecting();
    }

    public void BluetoothTURNING_OFF()
    {
    }

    /**
     * Goes through isBluetoothOpen, which prompts to turn Bluetooth on again and shows the
     * disconnected view, then clears the temperature and any sounds.
     */
    public void BluetoothOFF()
    {
        isBluetoothOpen();

        refreshTempeText("0", "0");
        StopAlert();
        StopAlarmAlert();
    }

    public void onBluetoothConnected(){
        // Night bulb defaults on.
        ReceiveNightBulbCmd(true);
        // Temperature shows 0 until the first reading arrives, and any alert left from before the
        // connection is silenced.
        refreshTempeText("0", "0");
        StopAlert();
        StopAlarmAlert();
    }
    /**
     * Clearing IsConnected makes the sampler thread stop counting samples and keeps
     * isBluetoothEnabled from showing the controls.
     */
    public void onBluetoothDisconnected(){
        refreshTempeText("0", "0");
        StopAlert();
        StopAlarmAlert();
        IsConnected = false;
    }


    /**
     * Converts by the display density, truncating. For example, 80 dp at density 2.75 gives 220
     * px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int) (dp * displayMetrics.density);
    }
    /**
     * Converts the other way, also truncating: 221 px at density 2.75 gives 80 dp.
     */
    private int pxToDp(int px)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return (int)(px / displayMetrics.density);
    }

    /**
     * Moves the task to the background instead of finishing, so the activity, its sampler thread
     * and the service binding stay alive.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }
    /**
     * Finds the views, builds the notifications and sound players, restores the unit and the
     * background photo, and lays out the picture and Bluetooth areas from the screen size. It then
     * asks for permissions, registers the Bluetooth state receiver and starts the sleep sampler
     * thread. Scanning does not start here; onResume, which runs next, does that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Other classes reach the activity through this static field and SettingModel.MainAct, so
        // both are set before anything can call back.
        mInstance = this;

        MainView = findViewById(android.R.id.content);
        MainView.setBackgroundColor(Color.WHITE);

        Txt_Temp = (TextView)findViewById(R.id.Txt_Temp);

        // Filling Img in this fixed order is what BluetoothClosed relies on when it stops
        // animations by index.
        Img[0] = Image_Bluetooth = (ImageView)findViewById(R.id.Image_Bluetooth);
        Img[1] = Image_Main=(ImageView)findViewById(R.id.Image_Main);
        Img[2] = Image_Heart=(ImageView)findViewById(R.id.Image_Heart);
        Img[3] = Image_Power=(ImageView)findViewById(R.id.Image_Power);

        LLayout_Temp = (LinearLayout) findViewById(R.id.LLayout_Temp);

        Image_cam = (ImageView) findViewById(R.id.Image_cam);
        Image_sound = (ImageView) findViewById(R.id.Image_Sound);
        Image_night_bulb = (ImageView) findViewById(R.id.Image_night_bulb);

        LLayout_Baby_Alarm = (LinearLayout) findViewById(R.id.LLayout_baby_alarm);
        Image_baby_alarm = (ImageView) findViewById(R.id.Image_baby_alarm);

        Image_music_wake = (ImageView) findViewById(R.id.Image_music_wake);
        Image_music_sleep = (ImageView) findViewById(R.id.Image_music_sleep);


        Image_baby_alarm_15 = (ImageView) findViewById(R.id.Image_baby_alarm_15);
        Image_baby_alarm_30 = (ImageView) findViewById(R.id.Image_baby_alarm_30);
        Image_baby_alarm_45 = (ImageView) findViewById(R.id.Image_baby_alarm_45);
        Image_baby_alarm_60 = (ImageView) findViewById(R.id.Image_baby_alarm_60);

        Image_Cry = (ImageView) findViewById(R.id.Image_Cry);
        Image_Sleep = (ImageView) findViewById(R.id.Image_Sleep);
        Image_Back = (ImageView) findViewById(R.id.Image_Back);
        Image_Msg = (ImageView) findViewById(R.id.Image_Msg);
        Image_TempMeter = (ImageView) findViewById(R.id.Image_TempMeter);

        Sleep_value = (TextView)findViewById(R.id.Sleep_value);
        Wake_value = (TextView)findViewById(R.id.Wake_value);
        Active_value = (TextView)findViewById(R.id.Active_value);
        Absent_value = (TextView)findViewById(R.id.Absent_value);

        Bluetooth_Area = (LinearLayout) findViewById(R.id.Bluetooth_Area);
        Four_Buttons_Area = (LinearLayout) findViewById(R.id.Four_Buttons_Area);
        DonutChart = (DoughnutChartView) findViewById(R.id.doughnut_chart);
        DonutLegends = (LinearLayout) findViewById(R.id.DonutLegends);

        // SettingModel holds the activity and the AnimationModel so that other classes can reach
        // them; BluetoothClosed uses SettingModel.AnimationMod.
        SettingModel.MainAct = this;
        AnimationMod = new AnimationModel();

        SettingModel.AnimationMod = AnimationMod;

        // The Bluetooth icon animates from the start, while no device is connected.
        AnimationMod.AnimationStart("Bluetooth", Image_Bluetooth, 0);
        Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        // Both notifications are built once here and re-posted by OpenMessage, so their text is
        // fixed for the activity's life.
        Notification_Warn = new Notification.Builder(this)
                .setTicker("Emergency")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("Emergency")
                .setContentText("Emergency")
                .setColor(0xFFED1C24)
                .build();

        Notification_Power = new Notification.Builder(this)
                .setTicker("Low battery")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle("Low battery")
                .setContentText("Low battery")
                .setColor(0xFFED1C24)
                .build();

        Manager_Warn = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Manager_Power = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Both players are created here so that StartAlert and StopAlert always find one;
        // StartAlert later replaces each with a fresh player before every play.
        BabyS =  MediaPlayer.create(this, R.raw.baby);
        AlarmS = MediaPlayer.create(this, R.raw.clock_bell);

        // The tag number chooses the onClick branch. Txt_Temp and LLayout_Temp share tag 1, so
        // tapping either one switches the unit, and 41 to 44 are the four alarm durations.
        Image_cam.setTag(0);
        Image_cam.setOnClickListener(this);
        Txt_Temp.setTag(1);
        Txt_Temp.setOnClickListener(this);
        LLayout_Temp.setTag(1);
        LLayout_Temp.setOnClickListener(this);
        Image_sound.setTag(2);
        Image_sound.setOnClickListener(this);
        // Sound and night bulb start as on and both music modes as off; the device's Receive*Cmd
        // reports can change them later.
        mSoundEn= true;
        Image_night_bulb.setTag(3);
        Image_night_bulb.setOnClickListener(this);
        mNightBulbEn= true;
        Image_baby_alarm.setTag(4);
        Image_baby_alarm.setOnClickListener(this);
        Image_baby_alarm_15.setTag(41);
        Image_baby_alarm_15.setOnClickListener(this);
        Image_baby_alarm_30.setTag(42);
        Image_baby_alarm_30.setOnClickListener(this);
        Image_baby_alarm_45.setTag(43);
        Image_baby_alarm_45.setOnClickListener(this);
        Image_baby_alarm_60.setTag(44);
        Image_baby_alarm_60.setOnClickListener(this);
        Image_music_wake.setTag(5);
        Image_music_wake.setOnClickListener(this);
        mMusicWakeEn= false;
        Image_music_sleep.setTag(6);
        Image_music_sleep.setOnClickListener(this);
        mMusicSleepEn= false;

        // TEMPUNIT is true for Celsius and defaults to Celsius. onClick case 1 writes the same key
        // with the same meaning.
        SharedPreferences pref = getSharedPreferences("test1", MODE_PRIVATE);
        boolean isCELSIUS = pref.getBoolean("TEMPUNIT", true);
        if(isCELSIUS) {
            tempeUnit = TempeUnit.CELSIUS;
        }else {
            tempeUnit = TempeUnit.FAHRENHEIT;
        }

        MyPreference = com.lantedex.babymonitor.PreferenceManager.getInstance(this);

        // Screen size in pixels drives the layout below. The picture height is width × 1344 / 1997
        // in integer arithmetic, multiplied before dividing so the ratio is not cut to zero; a
        // 1080 px wide screen gives 726 px.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Screen_Height = metrics.heightPixels;
        Screen_Width = metrics.widthPixels; // width.

        // 適用寫死1080p,但是要保持原圖長寬比縮放
        PictureHeight = Screen_Width * 1344 /1997;
        Log.d(DEBUG_TAG, String.format("Screen  w : %d, h:%d", Screen_Width, Screen_Height));
        Image_Back.setX(0);
        // The picture's top sits at the screen height divided by 5.5; a 1920 px tall screen gives
        // y ≈ 349.1.
        Image_Back.setY(Screen_Height/ IMAGE_BACK_POS_FACTOR);

        // Restores the photo saved by onActivityResult. With none saved, the layout's default
        // image stays.
        Bitmap bitmap = MyPreference.GetImage(IMAGE_BACK_KEY);
        if(bitmap != null) {
            Image_Back.setImageBitmap(bitmap);
            Image_Back.getLayoutParams().height = PictureHeight;
            Image_Back.getLayoutParams().width = Screen_Width;
            Image_Back.requestLayout();
        }
        Log.d(DEBUG_TAG, String.format("Image x : %f, y:%f", Image_Back.getX(), Image_Back.getY()));

        // Puts the Bluetooth area 30 px below the picture's bottom edge; with the numbers above,
        // 349.1 + 726 + 30 ≈ 1105.1.
        float PosY =  Screen_Height/ IMAGE_BACK_POS_FACTOR + PictureHeight + 30;
        Bluetooth_Area.setY(PosY);
        Bluetooth_Area.setVisibility(View.VISIBLE);

        // The chart and its legends stay hidden until the sleep button is turned on.
        DonutChart.setVisibility(View.GONE);
        DonutLegends.setVisibility(View.GONE);

        Log.d(DEBUG_TAG, String.format("Is Connected: %B", IsConnected));
        if(IsConnected) {
            SetButtonsVisibility(true);
        } else {
            SetButtonsVisibility(false);
        }

        // Location, Bluetooth and storage permissions are requested here; a refused fine-location
        // permission closes the app in onRequestPermissionsResult.
        requestPermission();

        // register for Bluetooth state and ACL connection changes.
        bleListenerReceiver = new BluetoothStateMonitor();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        registerReceiver(bleListenerReceiver, intentFilter);

        // The adapter is assigned here, before onResume, which reads it to decide whether to scan
        // or to prompt.
        final BluetoothManager bluetoothManager =(BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // Also starts classic discovery; onScanResult cancels it once the target device is found.
        mBluetoothAdapter.startDiscovery();
        // A long press opens a content picker for any image type; the chosen image is handled in
        // onActivityResult under REQUEST_CODE_PHOTO.
        Image_Back.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(DEBUG_TAG, "User want to change Photo.");
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, REQUEST_CODE_PHOTO);
                return true;
            }
        });
        // A short tap flashes the picture: alpha goes from 0.5 to 0 in 100 ms and back once, about
        // 200 ms in all.
        Image_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(DEBUG_TAG, "User touch.");
                Animation mAnimation = new AlphaAnimation(0.5F, 0.0F);
                mAnimation.setDuration(100);
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.setRepeatCount(1);
                mAnimation.setRepeatMode(Animation.REVERSE);
                Image_Back.startAnimation(mAnimation);
            }
        });


        /**
         * SleepButton action.
         */
        Image_Sleep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles sleep mode. Turning it off only hides the chart and legends, and the
                // refresh loop stops itself on its next run. Turning it on places the chart over
                // the cry icon and the legends to its right, then starts a refresh every
                // SleepModeDisplayInterval minutes.
                Log.d(DEBUG_TAG, "Image_Sleep.");
                if(IsSleepMode){
                    //exit
                    IsSleepMode = false;
                    Image_Sleep.setImageResource(R.drawable.sleep_off);
                    DonutChart.setVisibility(View.GONE);
                    DonutLegends.setVisibility(View.GONE);
                }else {

                    //move donut chart and legends to display.
                    int[] location = new int[2];
                    // Screen coordinates of the cry icon anchor the chart, so the icon must
                    // already be laid out; it is visible only while the controls are shown.
                    Image_Cry.getLocationOnScreen(location);

                    int cryX = location[0];
                    int cryY = location[1];

                    IsSleepMode = true;
                    Image_Sleep.setImageResource(R.drawable.sleep_on);
                    // Donut
                    Log.d(DEBUG_TAG, String.format("Donut pos x:%d, y:%d", cryX, cryY));
                    Log.d(DEBUG_TAG, String.format("Image cry w:%d, h:%d", Image_Cry.getWidth(), Image_Cry.getHeight()));
                    Log.d(DEBUG_TAG, String.format("Donut w:%d, h:%d", DonutChart.getWidth(), DonutChart.getHeight()));

                    // Centres the 80 dp chart horizontally on the icon. At density 3, 80 dp is 240
                    // px; with an icon 120 px wide, (240 − 120) / 2 = 60, so the chart starts 60
                    // px left of the icon.
                    float PosX = cryX - (dpToPx(80) - Image_Cry.getWidth()) / 2;
                    // The vertical centre is found the same way, then moved up by 28 dp, which is
                    // 84 px at density 3, and down 5 px.
                    float PosY = cryY - (dpToPx(80) - Image_Cry.getHeight()) / 2 - dpToPx(2*14) + 5 ;// 2*14px from 28sp(size) 5px(emoji gap).

                    Log.d(DEBUG_TAG, String.format("Donut pos x:%f, y:%f", PosX, PosY));
                    DonutChart.setX(PosX);
                    DonutChart.setY(PosY);

                    DonutChart.setVisibility(View.VISIBLE);
                    DonutChart.bringToFront();

                    // DonutLegends
                    int[] location1 = new int[2];
                    Image_Sleep.getLocationOnScreen(location1);

                    int sleepX = location1[0];
                    int sleepY = location1[1];

                    // Centres the 100 dp legends in the gap between the chart's right edge and the
                    // sleep icon, plus 10 px. At density 3 with PosX = 100 and sleepX = 900:
                    // StartX = 340, and (900 − 340 − 300) / 2 + 340 + 10 = 480.
                    float StartX = PosX + dpToPx(80); // donut.X + donut.width
                    float LegendsWidth = dpToPx(100); // legends.width
                    float LegendsPosX = (sleepX - StartX - LegendsWidth) / 2 + StartX + 10;
                    float LegendsPosY = PosY;

                    DonutLegends.setX(LegendsPosX);
                    DonutLegends.setY(LegendsPosY);

                    DonutLegends.setVisibility(View.VISIBLE);
                    DonutLegends.bringToFront();
                    // The handler runs on the main looper, so the runnable can touch the chart and
                    // text views directly.
                    final Handler Donut_handler = new Handler(Looper.getMainLooper());

                    final  Runnable runnable = new Runnable() {
                        @Override
                        public void run() {

                            if (IsSleepMode) {

                                // The total is computed fresh on each run from the hours the
                                // sampler thread last wrote; while it is 0 the chart keeps its
                                // previous data.
                                double TotalTime = (Donut_Sleep + Donut_Wake + Donut_Active + Donut_Absent);

                                if(TotalTime > 0) {

                                    // For example, sleep 1.0 h, wake 0.5 h, active 0.25 h and
                                    // absent 0.25 h give a total of 2.0 and percentages of 25,
                                    // 12.5 and 12.5.
                                    double WakePercent = Donut_Wake * 100.0 / TotalTime;
                                    double ActivePercent = Donut_Active * 100.0 / TotalTime;
                                    double AbsentPercent = Donut_Absent * 100.0 / TotalTime;
                                    // Sleep takes the remainder, so the four slices always add to
                                    // 100; in the example it is 50.
                                    double SleepPercent = 100 - AbsentPercent - WakePercent - ActivePercent;

                                    HashMap<Integer, Double> data = new HashMap<>();
                                    data.put(R.color.colorSleep, SleepPercent);
                                    data.put(R.color.colorWake, WakePercent);
                                    data.put(R.color.colorActive, ActivePercent);
                                    data.put(R.color.colorAbsent, AbsentPercent);

                                    DonutChart.setPercentages(data);

                                    Sleep_value.setText(String.format("%.1fH", Donut_Sleep));
                                    Active_value.setText(String.format("%.1fH", Donut_Active));
                                    Absent_value.setText(String.format("%.1fH", Donut_Absent));
                                    Wake_value.setText(String.format("%.1fH", Donut_Wake));

                                    Log.d(DEBUG_TAG, String.format("Display Sleep Legends-> Sleep %s, Active %s, Absent %s, Wake %s", Sleep_value.getText().toString(), Active_value.getText().toString(), Absent_value.getText().toString(), Wake_value.getText().toString()));
                                }
                                // Reposts while sleep mode lasts; 5 minutes is 300,000 ms. Once
                                // IsSleepMode is false, this run posts nothing and the chain ends.
                                Donut_handler.postDelayed(this, SleepModeDisplayInterval * 1000 * 60);
                            }
                        }
                    };
                    // The first run happens at once, so the chart shows the current hours as soon
                    // as the mode turns on.
                    Donut_handler.post(runnable);
                }
            }
        });

        // Until the first refresh, the chart shows four equal 25 % slices.
        HashMap<Integer, Double> data = new HashMap<>();

        data.put(R.color.colorSleep, 25.0);
        data.put(R.color.colorWake, 25.0);
        data.put(R.color.colorActive, 25.0);
        data.put(R.color.colorAbsent, 25.0);
        DonutChart.setPercentages(data);

        // Sampler thread: every 15 s while connected, it classifies the rise in IGCounter since
        // the last sample and adds one to the matching sample count. Every 20 connected samples it
        // converts the counts to hours.
        SleepModeThread = new Thread( new Runnable() {
            @Override
            public void run() {
                int IGTimeTicker = 0;
                // Starting from the current value means counts reached before the thread ran are
                // not charged to the first sample.
                int PrevIGCounter = IGCounter.get();

                // The loop ends when onDestroy interrupts it. While not connected it only sleeps,
                // so disconnected time adds no samples.
                while(true) {

                    try {

                        if (IsConnected) {

                            // Read and stored back separately, so a rise between the two reads
                            // goes uncounted. Both reads are from the atomic counter, so no
                            // synchronisation is needed.
                            int DiffValue = IGCounter.get() - PrevIGCounter;
                            Log.d(DEBUG_TAG, String.format("BLE tick, prev ig: %d curr ig: %d, diff: %d", PrevIGCounter, IGCounter.get(), DiffValue));

                            PrevIGCounter = IGCounter.get();

                            // The rise picks the class: 0 is absent, 1 to 5 sleep, 6 to 11 wake,
                            // and 12 or more active. For example, a rise of 7 counts as wake; a
                            // negative change would fall into sleep.
                            if (DiffValue == 0) {
                                sampleDonut_Absent++;
                            } else if (DiffValue < 6) {
                                sampleDonut_Sleep++;
                            } else if (DiffValue < 12) {
                                sampleDonut_Wake++;
                            } else {
                                sampleDonut_Active++;
                            }

                            Log.d(DEBUG_TAG, String.format("SleepModeThread --> Absent:%d, Sleep:%d, Wake:%d, Active:%d", sampleDonut_Absent, sampleDonut_Sleep, sampleDonut_Wake, sampleDonut_Active));


                            // Counts only connected samples, so the 20-sample recomputation comes
                            // after 5 minutes of connected time, not of clock time.
                            IGTimeTicker++;

                            int check_interval = SleepModeDisplayInterval * 60 / 15; // multiple 5 minutes['targeted' minute] * 60 second / 15 seconds [sampling interval] = 20 times / 5 minute.

                            // Recomputes on ticks 20, 40, 60 and so on, so the hours the chart
                            // shows can lag the counts by up to 19 samples.
                            if (IGTimeTicker % check_interval == 0) {

                                // Each sample stands for 15 seconds and the counts are never
                                // reset, so count * 15 / 3600.0 gives all the hours so far. The
                                // 3600.0 keeps the division in floating point: 20 samples give
                                // 300 / 3600.0 = 0.083 h, where integer division would give 0.
                                Donut_Sleep = (sampleDonut_Sleep * 15 / 3600.0);
                                Donut_Wake = sampleDonut_Wake * 15 / 3600.0;
                                Donut_Active = sampleDonut_Active * 15 / 3600.0;
                                Donut_Absent = sampleDonut_Absent * 15 / 3600.0;

                                Log.d(DEBUG_TAG, String.format("Donut_Absent:%f, Donut_Sleep:%f, Donut_Wake:%f, Donut_Active:%f", Donut_Absent, Donut_Sleep, Donut_Wake, Donut_Active));
                            }

                        }
                        // The thread sleeps whether or not the device is connected. An interrupt
                        // from onDestroy, whether it comes during the sleep or just before it,
                        // makes sleep throw InterruptedException.
                        Thread.sleep(15 * 1000); //15 seconds IG data comes.
                    } catch (InterruptedException e) {
                        // Returning ends the thread; this is the only way out of the loop.
                        return;
                    } catch (Exception e) {
                        // Logging and going on keeps the sampler running after any other
                        // exception.
                        e.printStackTrace();
                    }
                }
            }
        });
        SleepModeThread.start();
    }

    @Override
    protected void onDestroy() {
        // The sampler and the Bluetooth receiver from onCreate end with this activity; a new one
        // starts its own.
        SleepModeThread.interrupt();
        unregisterReceiver(bleListenerReceiver);
        super.onDestroy();
    }

    /**
     * Shrinks the bitmap by a single factor, judged only on its longer side: width when wider than
     * tall, otherwise height. It never enlarges. For example, 4000×3000 with ViewWidth 1080 gives
     * a scale of 0.27 and 1080×810. The other side is not checked against the view, and a square
     * bitmap goes through the height branch.
     */
    private Bitmap ScalePic(Bitmap bitmap, int ViewWidth, int ViewHeight) {

        float mScale = 1;

        if (bitmap.getWidth() > bitmap.getHeight()) {
            if (bitmap.getWidth() > ViewWidth) {
                mScale = (float) ViewWidth / (float) bitmap.getWidth();
                Log.d(DEBUG_TAG, String.format("bitmap w:%d, View w:%d, scale:%f",bitmap.getWidth(), ViewWidth, mScale));
            }
        } else {
            if (bitmap.getHeight() > ViewHeight) {
                mScale = (float) ViewHeight / (float) bitmap.getHeight();
                Log.d(DEBUG_TAG, String.format("bitmap h:%d, View h:%d, scale:%f",bitmap.getHeight(), ViewHeight, mScale));
            }
        }
        // A bitmap already within bounds is returned as is, without a copy.
        if (mScale != 1) {
            Matrix mMat = new Matrix();
            mMat.setScale(mScale, mScale);
            // The matrix resizes the whole source area; passing false turns off filtering during
            // the scale.
            Bitmap mScaleBitmap = Bitmap.createBitmap(bitmap, 0,
                    0, bitmap.getWidth(),
                    bitmap.getHeight(),
                    mMat, false);
            Log.d(DEBUG_TAG, String.format("new bitmap w:%d, h:%d", mScaleBitmap.getWidth(), mScaleBitmap.getHeight()));
            return mScaleBitmap;

        } else {
            Log.d(DEBUG_TAG, "no scale.");
            return bitmap;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A declined Bluetooth request is noted for onResume. Photo picks are handled below, and a
        // null intent, as when nothing was picked, is ignored. The scaled bitmap is saved under
        // IMAGE_BACK_KEY so that onCreate restores it on the next launch.
        if (requestCode == REQUEST_ENABLE_BT)
        {
            mEnableBtDeclined = (resultCode != RESULT_OK);
        }
        if (requestCode == REQUEST_CODE_PHOTO)
        {
            if (data != null)
            {
                Uri mUri = data.getData();
                ContentResolver mContentResolver = getContentResolver();
                try
                {
                    InputStream mInputStream = mContentResolver.openInputStream(mUri);
                    Bitmap bitmap = BitmapFactory.decodeStream(mInputStream);
                    mInputStream.close();

                    Log.d(DEBUG_TAG, String.format("Expect height: %d", PictureHeight));
                    // Scaling before saving keeps the stored copy no larger than the screen needs.
                    bitmap = ScalePic(bitmap, Screen_Width, PictureHeight);

                    Image_Back.setImageBitmap(bitmap);
                    Image_Back.getLayoutParams().height = PictureHeight;
                    Image_Back.getLayoutParams().width = Screen_Width;
                    Image_Back.requestLayout();
                    MyPreference.SaveImage(bitmap, IMAGE_BACK_KEY);

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Switches between two views. true shows the control panel and hides the Bluetooth icon and
     * message. false does the reverse, also hides the four alarm durations, and leaves sleep mode.
     * Showing the panel does not show the durations; they appear only when the alarm menu opens.
     */
    private void SetButtonsVisibility(boolean isVisible) {
        if (isVisible ) { // show buttons menu, hide bluetooth button.
            Image_Bluetooth.setVisibility(View.GONE);
            Image_Msg.setVisibility(View.GONE);
            Image_Heart.setVisibility(View.VISIBLE);
            Image_cam.setVisibility(View.VISIBLE);
            Image_sound.setVisibility(View.VISIBLE);
            Image_night_bulb.setVisibility(View.VISIBLE);
            Image_baby_alarm.setVisibility(View.VISIBLE);
            Image_music_wake.setVisibility(View.VISIBLE);
            Image_music_sleep.setVisibility(View.VISIBLE);
            Image_Cry.setVisibility(View.VISIBLE);
            Image_Sleep.setVisibility(View.VISIBLE);
            LLayout_Temp.setVisibility(View.VISIBLE);
            Image_TempMeter.setVisibility(View.VISIBLE);
            Txt_Temp.setVisibility(View.VISIBLE);
        } else { // hide buttons menu, show bluetooth button.
            Image_Bluetooth.setVisibility(View.VISIBLE);
            Image_Msg.setVisibility(View.VISIBLE);
            Image_Heart.setVisibility(View.GONE);
            Image_cam.setVisibility(View.GONE);
            Image_sound.setVisibility(View.GONE);
            Image_night_bulb.setVisibility(View.GONE);
            Image_baby_alarm.setVisibility(View.GONE);
            Image_music_wake.setVisibility(View.GONE);
            Image_music_sleep.setVisibility(View.GONE);
            Image_Cry.setVisibility(View.GONE);
            Image_Sleep.setVisibility(View.GONE);
            Image_baby_alarm_15.setVisibility(View.GONE);
            Image_baby_alarm_30.setVisibility(View.GONE);
            Image_baby_alarm_45.setVisibility(View.GONE);
            Image_baby_alarm_60.setVisibility(View.GONE);
            LLayout_Temp.setVisibility(View.GONE);
            Image_TempMeter.setVisibility(View.GONE);
            Txt_Temp.setVisibility(View.GONE);
            // Leaving sleep mode here also lets the chart refresh loop end on its next run.
            IsSleepMode = false;
            Image_Sleep.setImageResource(R.drawable.sleep_off);
            DonutChart.setVisibility(View.GONE);
            DonutLegends.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs again when the enable-Bluetooth dialog closes, so a user who turned Bluetooth
        // on gets a scanner and a scan here, and one who declined is not asked again at once.
        // mLEScanner is assigned only here, and scanLeDevice needs it.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()){
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            filters = new ArrayList<>();

            Log.d(DEBUG_TAG, "Start scan BLE devices...");
            scanLeDevice(true);
        }
        else if (mEnableBtDeclined) {
            mEnableBtDeclined = false;
        }
        else {
            final Intent enableBtIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Dispatches on the integer tag set in onCreate. A view without an Integer tag would fail at
     * the cast, but only tagged views use this listener.
     */
    @Override
    public void onClick(View view) {
        System.out.println("onClick");
        switch((int) view.getTag()) {
            case 0:
                Log.d(DEBUG_TAG, "MainActivity camera");
                new AlertDialog.Builder(this)
                        .setTitle("Attention").setIcon(R.mipmap.icon_launcher_round)
                        .setMessage("Application will transfer to \"" +
                                cameraAppName + "\" now...")
                        .setPositiveButton("Yes, I'll in.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goToApp();
                                    }
                                })
                        .setNegativeButton("Maybe latter.",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                        .show();
                break;
            case 1:
                // Computes the new unit as the opposite of the current one. currentUnit being true
                // means the new unit is Celsius, which matches how onCreate reads TEMPUNIT.
                boolean currentUnit;
                if(tempeUnit == TempeUnit.CELSIUS){
                    currentUnit = false;
                } else {
                    currentUnit = true;
                }
                if(currentUnit){
                    tempeUnit = TempeUnit.CELSIUS;
                } else {
                    tempeUnit = TempeUnit.FAHRENHEIT;
                }
                SharedPreferences pref = getSharedPreferences("test1", MODE_PRIVATE);
                // commit writes synchronously, so the choice is saved before the text is redrawn.
                pref.edit().putBoolean("TEMPUNIT", currentUnit).commit();
                // Redraws from strs, so the switch shows at once using the last reading.
                refreshTempeText(strs[0], strs[1]);
                break;
            case 2:
                Log.d(DEBUG_TAG, "MainActivity sound");
                // Sound commands are sent only while the service reports STATE_CONNECTED. The
                // other setters do this check themselves.
                if(mBluetoothLeService != null) {
                    if (mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                        toggleSound();
                    }
                }
                break;

            case 3:
                Log.d(DEBUG_TAG, "MainActivity night bulb");
                toggleNightBulb();
                break;
            // Opens or closes the alarm menu by its current visibility. Only VISIBLE and GONE are
            // handled, and the shown code sets no other state on this layout.
            case 4: //baby alarm menu.
                Log.d(DEBUG_TAG, "MainActivity alarm");
                switch(LLayout_Baby_Alarm.getVisibility()) {
                    case View.VISIBLE: //menu
                        is_alarm_menu = false;
                        LLayout_Baby_Alarm.setVisibility(View.GONE);
                        Image_baby_alarm.setImageResource(R.drawable.baby_alarm_off);
                        break;
                    case View.GONE: //menu
                        is_alarm_menu = true;
                        LLayout_Baby_Alarm.setVisibility(View.VISIBLE);
                        Image_baby_alarm.setImageResource(R.drawable.baby_alarm_on);
                        Image_baby_alarm_15.setVisibility(View.VISIBLE);
                        Image_baby_alarm_30.setVisibility(View.VISIBLE);
                        Image_baby_alarm_45.setVisibility(View.VISIBLE);
                        Image_baby_alarm_60.setVisibility(View.VISIBLE);
                        LLayout_Baby_Alarm.requestLayout();
                        // Each opening restarts the 3-second auto-close timer.
                        autoCloseAlarmMenu();
                }

                break;
            case 41: // startup alarm.
                Log.d(DEBUG_TAG, "MainActivity alarm_15");
                // Schedules a wake alarm 15 minutes from now, closes the menu and shows an icon
                // for the chosen duration; cases 42 to 44 do the same for 30, 45 and 60 minutes.
                setAlarm(15);

                //turn off menu.
                is_alarm_menu = false;
                Image_baby_alarm.setImageResource(R.drawable.baby_alarm_on_15m);
                LLayout_Baby_Alarm.setVisibility(View.GONE);
                break;

            case 42: // startup alarm.
                Log.d(DEBUG_TAG, "MainActivity alarm_30");
                setAlarm(30);

                //turn off menu.
                is_alarm_menu = false;
                Image_baby_alarm.setImageResource(R.drawable.baby_alarm_on_30m);
                LLayout_Baby_Alarm.setVisibility(View.GONE);
                break;

            case 43: // startup alarm.
                Log.d(DEBUG_TAG, "MainActivity alarm_45");
                setAlarm(45);

                //turn off menu.
                is_alarm_menu = false;
                Image_baby_alarm.setImageResource(R.drawable.baby_alarm_on_45m);
                LLayout_Baby_Alarm.setVisibility(View.GONE);
                break;

            case 44: // startup alarm.
                Log.d(DEBUG_TAG, "MainActivity alarm_60");
                setAlarm(60);

                //turn off menu.
                is_alarm_menu = false;
                Image_baby_alarm.setImageResource(R.drawable.baby_alarm_on_60m);
                LLayout_Baby_Alarm.setVisibility(View.GONE);
                break;
            case 5:
                Log.d(DEBUG_TAG, "MainActivity music wake");
                toggleMusicWake();
                break;
            case 6:
                Log.d(DEBUG_TAG, "MainActivity music sleep");
                toggleMusicSleep();
                break;
        }

    }

    /**
     * Flips the local state and icon, then sends "H" to turn the sound off or "G" to turn it on.
     * It relies on onClick having checked that the service is connected.
     */
    private void toggleSound() {
        String cmd;
        if(mSoundEn){
            Image_sound.setImageResource(R.drawable.con_sound_off);
            mSoundEn = false;
            cmd = "H";
        }else {
            Image_sound.setImageResource(R.drawable.con_sound_on);
            mSoundEn = true;
            cmd = "G";
        }
        Log.d("ContentValues", SettingModel.Rx_Characteristic.getUuid().toString());
        mBluetoothLeService.writeCharacteristic(SettingModel.Rx_Characteristic, cmd);
    }

    /**
     * Picks the opposite of the current state; setNightBulb does nothing while not connected, and
     * the flag then stays as it was.
     */
    private void toggleNightBulb() {
        if(mNightBulbEn) {
            setNightBulb(false);
        }else{
            setNightBulb(true);
        }
    }

    /**
     * Acts only while the service reports STATE_CONNECTED. Sends "F" to turn the bulb off and
     * "E" to turn it on.
     */
    private void setNightBulb(boolean en){
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                String cmd;
                if (!en) {
                    Image_night_bulb.setImageResource(R.drawable.night_bulb_off);
                    mNightBulbEn = false;
                    cmd = "F";
                } else {
                    Image_night_bulb.setImageResource(R.drawable.night_bulb_on);
                    mNightBulbEn = true;
                    cmd = "E";
                }

                Log.e("ContentValues", SettingModel.Rx_Characteristic.getUuid().toString());
                mBluetoothLeService.writeCharacteristic(SettingModel.Rx_Characteristic, cmd);
            }
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at now plus min minutes; 30 gives 1,800,000 ms from now.
     * AlarmReceiver receives the broadcast.
     */
    public void setAlarm(int min) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, min);

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("babymonitor.TIMER_ACTION");

        // The fixed request code and action make every call produce a matching PendingIntent, so
        // AlarmManager replaces any alarm still pending instead of adding a second one.
        // FLAG_IMMUTABLE keeps the intent's contents from being changed.
        PendingIntent pi = PendingIntent.getBroadcast(this,
                SettingModel.TIMER_REQUEST_CODE,
                intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
    }

    /**
     * Closes the alarm menu after 3 s unless it is already closed. Clearing every pending message
     * on mHandler first drops any earlier close timer; mHandler is used only here, so nothing else
     * is lost.
     */
    public void autoCloseAlarmMenu() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if(!is_alarm_menu) {
                    return;
                }

                is_alarm_menu = false;

                LLayout_Baby_Alarm.setVisibility(View.GONE);
                Image_baby_alarm.setImageResource(R.drawable.baby_alarm_off);
            }
        }, 3 * 1000);
    }

    /**
     * Puts the alarm icon back to off, for example once an alarm has fired.
     */
    public void doRefreshAlarmIcon() {
        System.out.println("doRefreshAlarmIcon");
        Image_baby_alarm.setImageResource(R.drawable.baby_alarm_off);
    }

    /**
     * Turning wake music on first turns the sleep music icon and flag off, so only one music mode
     * shows as on. No stop command is sent for sleep music, and the sleep flag is cleared even if
     * setMusicWake then sends nothing because the link is down.
     */
    private void toggleMusicWake() {
        if(mMusicWakeEn) {
            setMusicWake(false);
        }else{
            Image_music_sleep.setImageResource(R.drawable.music_sleep_off);
            mMusicSleepEn = false;
            setMusicWake(true);
        }
    }

    /**
     * Acts only while connected. Sends "L" to stop wake music and "M" to start it.
     */
    private void setMusicWake(boolean en) {
        if (mBluetoothLeService != null) {
            if (mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                String cmd;
                if (!en) {
                    Image_music_wake.setImageResource(R.drawable.music_wake_off);
                    mMusicWakeEn = false;
                    cmd = "L";
                } else {
                    Image_music_wake.setImageResource(R.drawable.music_wake_on);
                    mMusicWakeEn = true;
                    cmd = "M";
                }
                Log.e("ContentValues", SettingModel.Rx_Characteristic.getUuid().toString());
                mBluetoothLeService.writeCharacteristic(SettingModel.Rx_Characteristic, cmd);
            }
        }
    }
    /**
     * Mirrors toggleMusicWake: turning sleep music on clears the wake music icon and flag locally
     * before sending.
     */
    private void toggleMusicSleep() {
        if(mMusicSleepEn) {
            setMusicSleep(false);
        }else{
            Image_music_wake.setImageResource(R.drawable.music_wake_off);
            mMusicWakeEn = false;
            setMusicSleep(true);
        }
    }

    /**
     * Acts only while connected. Sends "I" to stop sleep music and "J" to start it.
     */
    private void setMusicSleep(boolean en){
        if(mBluetoothLeService != null) {
            if (mBluetoothLeService.mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                String cmd;
                if (!en) {
                    Image_music_sleep.setImageResource(R.drawable.music_sleep_off);
                    mMusicSleepEn= false;
                    cmd = "I";
                } else {
                    Image_music_sleep.setImageResource(R.drawable.music_sleep_on);
                    mMusicSleepEn= true;
                    cmd = "J";
                }
                Log.e("ContentValues", SettingModel.Rx_Characteristic.getUuid().toString());
                mBluetoothLeService.writeCharacteristic(SettingModel.Rx_Characteristic, cmd);
            }
        }
    }

    /**
     * Launches an activity of a companion app given by sParam, or sends the user to its store
     * listing. The check for whether the app is present uses its UID.
     */
    private void goToApp() {
        String sActivity = "com.tuya.smart.android.demo.base.activity.SplashActivity";
        ComponentName cn = new ComponentName(sParam, sActivity);
        Intent jump = new Intent();
        jump.setComponent(cn);
        Bundle b = new Bundle();
        b.putString("FIRST_APP_KEY", "Data from Baby Monitor");
        jump.putExtras(b);
        jump.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A UID above 0 is taken as the package being installed.
        int Uid = ActivityUtils.getPackageUid(this, sParam);
        if(Uid > 0) {
            sActivity = "com.tuya.smart.android.demo.base.activity.HomeActivity";
            ComponentName cn1 = new ComponentName(sParam, sActivity);
            Intent jump1 = new Intent();
            jump1.setComponent(cn1);
            Bundle b1 = new Bundle();
            b1.putString("SEC_APP_KEY", "Data from Baby Monitor");
            jump1.putExtras(b1);
            // NEW_TASK together with CLEAR_TASK starts the other app in a fresh task, and
            // TASK_ON_HOME makes Back from it return to the home screen.
            jump1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            jump1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(jump1);
        } else {
            Toast.makeText(this, "Application \"" + cameraAppName + "\" may not installed in your device, install first please.", Toast.LENGTH_LONG).show();
            try
            {
                // Tries the market: URI first, which a store app on the device may handle.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + sParam));
                startActivity(intent);
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
                // With no app to handle market: links, the same listing opens as a web page
                // instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + sParam));
                startActivity(intent);
            }
        }
    }

    /**
     * For the multi-permission request, the app finishes unless fine location came back granted.
     * The default of 0 equals PERMISSION_GRANTED, so if fine location is missing from the result,
     * as in a cancelled request with empty arrays, it counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, 0);

                // Fill with results
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }

                if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getApplicationContext(), "One or More Permissions are DENIED Exiting App :(", Toast.LENGTH_SHORT)
                            .show();

                    finish();
                }
            }
            break;
            // Request code 23 only warns when its first result is missing or denied, and the app
            // keeps running.
            case PERMISSION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Permission Denied. You cannot read/write data.", Toast.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Collects every permission not yet granted and requests them together under code 124. Both
     * request calls are the same, so permissionsNeeded does not change what is asked for. When
     * nothing is missing, the method only shows a toast.
     */
    private void requestPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();

        List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Show Location");
        if (!addPermission(permissionsList, android.Manifest.permission.ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Show Location");
        if (!addPermission(permissionsList, Manifest.permission.BLUETOOTH_ADMIN))
            permissionsNeeded.add("Bluetooth administrations");
        if(!addPermission(permissionsList, Manifest.permission.BLUETOOTH_SCAN))
            permissionsNeeded.add("Scan bluetooth devices");
        if(!addPermission(permissionsList, Manifest.permission.BLUETOOTH_CONNECT))
            permissionsNeeded.add("BlueTooth connection");
        if(!addPermission(permissionsList, android.Manifest.permission.READ_EXTERNAL_STORAGE))
            permissionsNeeded.add("Photo Album access");

        if (permissionsList.size() > 0) {
            if (permissionsNeeded.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return;
        }
        Toast.makeText(MainActivity.this, "No new Permission Required- Launching App .You are Awesome!!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an OK/Cancel dialog; Cancel has no listener and just dismisses it.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    /**
     * Adds the permission to the list if it is not granted. Returns false only when it is not
     * granted and the system says no rationale should be shown; otherwise it returns true.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            // Check for Rationale Option
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }

    /**
     * A first Back press shows a hint, sets is_exit and returns true, which takes the key. A
     * background thread clears is_exit 2 s later. A press within those 2 s goes to the default
     * handling instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && !is_exit)
        {
            Toast.makeText(getBaseContext(), "Double click to Exit.", Toast.LENGTH_SHORT)
                    .show();
            is_exit = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        is_exit = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Static, so other classes can call it without the activity reference; it uses Image_Cry, so
     * it needs onCreate to have run and must be called on the UI thread. Only Color.RED selects
     * cry_r; any other value selects cry_b.
     */
    public static void SetBabyCryButtonColor(int newColor){

        if(newColor == Color.RED){
            Image_Cry.setImageResource(R.drawable.cry_r);
        } else {
            Image_Cry.setImageResource(R.drawable.cry_b);
        }
    }
}
