/*
 * Polls on its own thread, about once a second, the checks that detection has been started for.
 * One check is whether the current activity's window lacks FLAG_SECURE, and the other is whether
 * USB debugging is on in global settings. Start and stop calls from other threads only change
 * volatile flags, which the loop reads on its next pass. A reported flag limits each failure to
 * one event until the next start clears it. The pinning and Do Not Disturb methods act on the
 * context directly and do not need the loop.
 */
package com.zalvotor.lstdrmv2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Checks about once a second what detection has been started for, and reports each failing check
 * once to the JS side as a "lstSecureDetectResult" event; starting the detection again re-arms it.
 */
public class SecureDetectTask extends Thread {
    private final ReactApplicationContext reactContext;
    /**
     * volatile, so writes from the calling thread are seen by the polling loop on its next pass.
     */
    private volatile boolean screenCaptureDetection = false;
    private volatile boolean screenCaptureReported = false;
    private volatile boolean secureTestModeDetection = false;
    private volatile boolean secureTestModeReported = false;

    public SecureDetectTask(String name, ReactApplicationContext reactContext) {
        super(name);
        this.reactContext = reactContext;
    }

    @Override
    public void run() {
        // Interruption ends the loop at this check, or at once during the sleep, where the catch
        // returns.
        while (!isInterrupted()) {
            // Without FLAG_SECURE the current activity's window can be captured or recorded.
            if (screenCaptureDetection && !screenCaptureReported) {
                // With no current activity the check is skipped and reported stays false, so it is
                // retried on the next pass.
                Activity activity = reactContext.getCurrentActivity();
                if (activity != null
                        && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) == 0) {
                    // Marked before sending, so a failure yields one event per start even while
                    // the condition persists.
                    screenCaptureReported = true;
                    sendDetectResult(LstDrmv2Module.ERR_FLAG_SECURE_NOT_ENABLED, "FLAG_SECURE is not set on the current window");
                }
            }
            // An absent setting reads as 0, which counts as debugging off.
            if (secureTestModeDetection && !secureTestModeReported
                    && Settings.Global.getInt(reactContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
                secureTestModeReported = true;
                sendDetectResult(LstDrmv2Module.ERR_USB_DEBUG_ENABLED, "USB debugging is enabled");
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void startScreenCaptureDetection() {
        // Re-arms the check, so a failure already reported is reported again on the next pass.
        screenCaptureReported = false;
        screenCaptureDetection = true;
    }

    public void startSecureTestModeDetection() {
        secureTestModeReported = false;
        secureTestModeDetection = true;
    }

    public void stopSecureTestModeDetection() {
        secureTestModeDetection = false;
    }

    /**
     * Puts the current activity in lock-task mode; does nothing when no activity is current.
     */
    public void pinApp() {
        final Activity activity = reactContext.getCurrentActivity();
        if (activity == null) {
            return;
        }
        // runOnUiThread runs the call at once on the UI thread and otherwise posts it, so an
        // isAppPinnned call right after may still see the old state.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startLockTask();
            }
        });
    }

    public boolean isAppPinnned() {
        ActivityManager activityManager = (ActivityManager) reactContext.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
    }

    /**
     * Opens the system screen where the user grants Do Not Disturb access.
     */
    public void requestDndAccess() {
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        // Starting an activity from a non-activity context requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
    }

    public boolean hasDndAccess() {
        NotificationManager notificationManager = (NotificationManager) reactContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return notificationManager.isNotificationPolicyAccessGranted();
    }

    private void sendDetectResult(int result, String exceptionTrace) {
        WritableMap params = LstDrmv2Module.DrmResult(result, exceptionTrace, null);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("lstSecureDetectResult", params);
    }
}
