package com.aldetor.wakeupalarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one wake lock that turns the screen on while an alarm rings. AlarmReceiver acquires it,
 * AlarmActivity releases it when it is destroyed.
 */
public abstract class WakeLocker {
	/**
	 * Static, so the lock AlarmReceiver acquires can be released from AlarmActivity; null whenever
	 * no lock is held.
	 */
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		// A lock still held from an earlier broadcast is let go first, so only one is held
		release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit
		// briefly after release.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "WakeUpAlarm:alarm");
		wakeLock.acquire();
	}

	// Does nothing when no lock is held
	public static void release() {
		if (wakeLock != null) wakeLock.release();
		wakeLock = null;
	}
}
