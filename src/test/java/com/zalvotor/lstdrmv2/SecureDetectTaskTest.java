/*
 * Drives the DRM module's screen-capture, USB-debugging, app-pinning and do-not-disturb bridge
 * methods through JsSide under Robolectric. Detection results arrive as lstSecureDetectResult
 * events on the JsSide queue, so tests read them with nextResult and prove silence with a null
 * nextEvent after a wait. Pinning and DND status come back through the promise that call waits on.
 * Tests that need a current activity first resume the host with a real Activity; without one,
 * pinning and window checks do nothing.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testhost.JsSide.call;
import static testhost.JsSide.map;
import static testhost.JsSide.result;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testhost.JsSide;

@RunWith(RobolectricTestRunner.class)
public class SecureDetectTaskTest {
    /**
     * JUnit builds a new instance per test, so each test gets a fresh JsSide and module; drm must
     * follow js because it is built from js's context.
     */
    private final JsSide js = new JsSide();
    private final LstDrmv2Module drm = js.module(new LstDrmv2Package());
    /**
     * setup() takes the Activity through create, start and resume, giving a live window whose
     * flags the module can read.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Waits up to 3 s for the next event, fails unless it is a secure-detect result, and returns
     * its result code as an int.
     */
    private int nextResult() throws InterruptedException {
        Object[] event = js.nextEvent(3000);
        assertEquals("lstSecureDetectResult", event[0]);
        return result(event[1]);
    }

    @Test
    public void windowWithoutFlagSecureIsReportedOnce() throws Exception {
        js.context.onHostResume(activity);
        drm.startScreenCaptureDetection(map());

        assertEquals(4000012, nextResult());
        // Silence for 2.5 s after the first report shows the same unsecured window is not reported
        // again.
        assertNull(js.nextEvent(2500));
    }

    @Test
    public void secureWindowOrNoActivityIsNotReported() throws Exception {
        // No activity has been resumed yet, so there is no window to check and nothing is emitted.
        drm.startScreenCaptureDetection(map());
        assertNull(js.nextEvent(2500));

        // FLAG_SECURE is set before the resume, so the window the module then sees is protected
        // and it stays silent.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        js.context.onHostResume(activity);
        assertNull(js.nextEvent(2500));
    }

    @Test
    public void usbDebuggingIsReportedWhileDetectionRuns() throws Exception {
        // Starting with ADB_ENABLED 0 gives a quiet baseline; flipping it to 1 later with no new
        // call shows detection keeps reading the setting.
        Settings.Global.putInt(js.context.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        drm.startSecureTestModeDetection(map());
        assertNull(js.nextEvent(2500));

        Settings.Global.putInt(js.context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertEquals(4000011, nextResult());
        // While the setting stays 1 there is one report per run, and a second start yields a fresh
        // 4000011 for the same state.
        assertNull(js.nextEvent(2500));
        drm.startSecureTestModeDetection(map());
        assertEquals(4000011, nextResult());

        // A start followed at once by stop emits nothing even though ADB is still 1.
        drm.stopSecureTestModeDetection(map());
        drm.startSecureTestModeDetection(map());
        drm.stopSecureTestModeDetection(map());
        assertNull(js.nextEvent(2500));
    }

    @Test
    public void pinAppPinsTheCurrentActivity() throws Exception {
        // With no resumed activity pinApp leaves isAppPinnned false; after the resume the same
        // call pins.
        drm.pinApp(map());
        assertEquals(false, call(p -> drm.isAppPinnned(map(), p)));

        js.context.onHostResume(activity);
        drm.pinApp(map());
        assertEquals(true, call(p -> drm.isAppPinnned(map(), p)));
    }

    @Test
    public void dndAccessIsAskedForInTheSystemSettings() throws Exception {
        drm.requestDndAccess(map());
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started.getAction());
        // Only the NEW_TASK bit is masked out, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // hasDndAccess follows the NotificationManager's grant, which the shadow flips from false
        // to true.
        assertEquals(false, call(p -> drm.hasDndAccess(map(), p)));
        shadowOf((NotificationManager) js.context.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        assertEquals(true, call(p -> drm.hasDndAccess(map(), p)));
    }
}
