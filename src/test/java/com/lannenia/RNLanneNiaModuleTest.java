/*
 * Tests the log-capture module through the JS side. Each test logs lines or passes bad params,
 * calls collectLanneNia, and checks the single lstCollectLogsResult event, which nextCollectResult
 * waits up to 15 seconds for. The checks cover the Debug-and-above filter, including the module's
 * own D/LstLanneNia line. They also cover a clear dropping earlier lines and the failure text for
 * an unconvertible line count.
 */
package com.lannenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.JsSide.map;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.JsSide;

@RunWith(RobolectricTestRunner.class)
public class RNLanneNiaModuleTest {
  private final JsSide js = new JsSide();
  private final RNLanneNiaModule lanneNia = js.module(new RNLanneNiaPackage());

  private ReadableMap nextCollectResult() throws InterruptedException {
    Object[] event = js.nextEvent(15000);
    assertEquals("lstCollectLogsResult", event[0]);
    return (ReadableMap) event[1];
  }

  @Test
  public void collectReportsTheLogAtDebugAndAbove() throws Exception {
    Log.v("HostApp", "verbose line");
    Log.d("HostApp", "debug line");
    Log.i("HostApp", "info line");
    Log.w("HostApp", "warning line");
    Log.e("HostApp", "error line");
    lanneNia.collectLanneNia(map("numOfLines", 100));

    ReadableMap collected = nextCollectResult();
    assertEquals("success", collected.getString("result"));
    String log = collected.getMap("params").getString("lanneNia");
    for (String line : new String[] {"D/HostApp: debug line", "I/HostApp: info line", "W/HostApp: warning line",
        "E/HostApp: error line", "D/LstLanneNia: lstCollectLogs"}) {
      assertTrue(line, log.contains(line));
    }
    assertFalse(log.contains("verbose line"));
    // The collected text arrives only in the event; no native-adb-logs.txt is left in the parent
    // of the first external files directory.
    File logFile = new File(js.context.getExternalFilesDirs(null)[0].getParentFile(), "native-adb-logs.txt");
    assertFalse(logFile.exists());
  }

  @Test
  public void collectAfterClearHoldsOnlyLaterLines() throws Exception {
    Log.i("HostApp", "before clear");
    lanneNia.clearLanneNia(map());
    Thread.sleep(1500);
    Log.i("HostApp", "after clear");
    // Called without numOfLines, the collect still succeeds and returns the line logged after the
    // clear.
    lanneNia.collectLanneNia(map());

    String log = nextCollectResult().getMap("params").getString("lanneNia");
    assertTrue(log.contains("after clear"));
    assertFalse(log.contains("before clear"));
  }

  @Test
  public void paramsThatDoNotConvertReportAFailure() throws Exception {
    // NaN cannot become a line count, so the collect reports failure with the fixed message.
    lanneNia.collectLanneNia(map("numOfLines", Double.NaN));

    ReadableMap failed = nextCollectResult();
    assertEquals("failure", failed.getString("result"));
    assertEquals("Failed to get native logs, exception in collectLanneNia",
        failed.getMap("params").getString("lanneNia"));
  }
}
