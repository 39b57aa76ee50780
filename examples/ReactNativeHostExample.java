/*
 * Drives both native modules in one Robolectric test the way the JS side would, printing each
 * value a promise yields and each event that arrives. An activity is created and passed to the
 * context's onHostResume, so the modules have a current activity. The log-capture module collects,
 * clears and collects again. The DRM module serves a temporary content folder through its local
 * proxy, which Player reads, and then answers licence calls. It also meets a licence server that
 * refuses every request and runs secure detection, pinning and Do Not Disturb checks against the
 * resumed activity.
 */
import static testhost.JsSide.call;
import static testhost.JsSide.map;

import android.app.Activity;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.lannenia.RNLanneNiaModule;
import com.lannenia.RNLanneNiaPackage;
import com.zalvotor.lstdrmv2.LstDrmv2Module;
import com.zalvotor.lstdrmv2.LstDrmv2Package;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import testhost.JsSide;
import testhost.Player;

/**
 * The React Native host's part for both packages: the JS side calls each module's methods with
 * maps and prints what every promise and event brings back; a player reads the DRM proxy.
 * Run with: mvn -B test -Dtest=ReactNativeHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {
  private final JsSide js = new JsSide();

  /**
   * Drains events in arrival order, each wait bounded by millis, and stops at the first null from
   * nextEvent.
   */
  private void printEvents(long millis) throws InterruptedException {
    for (Object[] event = js.nextEvent(millis); event != null; event = js.nextEvent(millis)) {
      System.out.println("  event " + event[0] + ": " + event[1]);
    }
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Without a current activity, SecureDetectTask.pinApp returns early and its screen-capture
    // check is skipped.
    js.context.onHostResume(activity);

    System.out.println("== RNLanneNia: log capture");
    RNLanneNiaModule lanneNia = js.module(new RNLanneNiaPackage());
    Log.i("HostApp", "the host logs a line at Info");
    Log.v("HostApp", "and one at Verbose, which a collect leaves out");
    lanneNia.collectLanneNia(map("numOfLines", 100));
    printEvents(8000);
    lanneNia.clearLanneNia(map());
    // The pause separates the clear from the next logged line; the module test checks that a
    // collect after a clear holds only later lines.
    Thread.sleep(1000);
    Log.w("HostApp", "a line after the clear");
    lanneNia.collectLanneNia(map("numOfLines", 100));
    printEvents(8000);

    System.out.println("== LstDrmv2: DRM proxy");
    LstDrmv2Module drm = js.module(new LstDrmv2Package());
    // The folder holds stream.lds while the play URL names stream.mpd; the module test shows the
    // proxy answering such a URL with the bytes of stream.lds.
    File content = Files.createTempDirectory("content").resolve("ULYST_1_2_3").toFile();
    content.mkdirs();
    Files.write(new File(content, "stream.lds").toPath(), "<MPD>lesson 3</MPD>".getBytes(StandardCharsets.UTF_8));
    System.out.println("startServer: " + call(p -> drm.startServer(map("schoolId", 1, "studentId", 2), p)));
    ReadableMap started = (ReadableMap) call(p -> drm.startPlay(map("url", "file://" + content + "/stream.mpd",
        "mtype", 1, "sthHtml", "<html>sth</html>", "contentPathPrefix", "1/2/3", "contentId", "42"), p));
    System.out.println("startPlay: " + started);
    String proxyUrl = started.getMap("additionalParams").getString("proxyUrl");
    // Player.get returns the status, the body and the named header's value, in that order.
    System.out.println("GET proxyUrl: " + Arrays.toString(Player.get(proxyUrl, null, "Content-Type")));
    // The file is 19 bytes, so bytes 5-10 ends inside it. By the module test's range rules this
    // yields 206 with the six bytes of lesson.
    System.out.println("GET proxyUrl, Range bytes=5-10: " + Arrays.toString(Player.get(proxyUrl, "bytes=5-10", "Content-Range")));
    System.out.println("getDRMLicenseRequest: " + call(p -> drm.getDRMLicenseRequest(map("schoolId", 1, "studentId", 2,
        "courseId", 3, "lessonId", 4, "mockTestId", 0, "questionId", 5, "contentId", "42", "shouldEncryptLic", 1,
        "isPaid", 1, "messageType", "license-request", "lrToken", "lr", "qrToken", "qr", "appType", "app",
        "encMode", "ctr", "licId", 1, "token", "t", "isPersistentLicense", 1), p)));
    System.out.println("stopPlay: " + call(p -> drm.stopPlay(map(), p)));
    System.out.println("stopServer: " + call(p -> drm.stopServer(map(), p)));

    System.out.println("== LstDrmv2: Widevine licence, from a licence server that refuses");
    try (MockWebServer licenceServer = new MockWebServer()) {
      ((QueueDispatcher) licenceServer.getDispatcher()).setFailFast(new MockResponse().setResponseCode(403));
      ReadableMap licence = (ReadableMap) call(p -> drm.getWidevineLicense(map("lstLicRequest", "envelope",
          "wvLicenseServerUrl", licenceServer.url("/licence").toString(), "contentId", "42", "isCtr", true,
          "lrtoken", "lr"), p));
      System.out.println("getWidevineLicense: result " + JsSide.result(licence) + ", "
          + licence.getString("exceptionTrace").split("\n")[0]);
    }
    ReadableMap valid = (ReadableMap) call(p -> drm.isWidevineLicenseValid(map("offlineKeySetIdStr",
        Base64.encodeToString(new byte[] {7, 7, 7}, Base64.DEFAULT)), p));
    System.out.println("isWidevineLicenseValid: result " + JsSide.result(valid));

    System.out.println("== LstDrmv2: secure detection on the resumed activity");
    // ADB_ENABLED at 1 makes SecureDetectTask's USB-debugging check fail. Its loop checks about
    // once a second, so the 2500 ms wait spans more than one pass.
    Settings.Global.putInt(js.context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    drm.startScreenCaptureDetection(map());
    drm.startSecureTestModeDetection(map());
    printEvents(2500);
    drm.stopSecureTestModeDetection(map());
    System.out.println("isAppPinnned: " + call(p -> drm.isAppPinnned(map(), p)));
    drm.pinApp(map());
    System.out.println("pinApp, then isAppPinnned: " + call(p -> drm.isAppPinnned(map(), p)));
    drm.requestDndAccess(map());
    System.out.println("requestDndAccess started: " + Shadows.shadowOf(activity.getApplication())
        .getNextStartedActivity());
    System.out.println("hasDndAccess: " + call(p -> drm.hasDndAccess(map(), p)));
  }
}
