package com.lantedex.babymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires the baby alarm that MainActivity.setAlarm set: rings the clock bell once and puts the
 * alarm icon back to off.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingModel.MainAct.StartAlarmAlert();
        SettingModel.MainAct.doRefreshAlarmIcon();
    }
}
