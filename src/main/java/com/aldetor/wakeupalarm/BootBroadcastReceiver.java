/*
 * Only logs a message when it receives a broadcast; the rescheduling happens in AlarmReceiver's
 * branch for intents without extras.
 */
package com.aldetor.wakeupalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.i("WakeUpAlarm", "Boot completed, rescheduling alarms");
    }
}
