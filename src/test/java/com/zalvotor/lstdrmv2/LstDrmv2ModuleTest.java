/*
 * Tests the DRM module through the JS side, comparing promise results with raw result codes.
 * Before each test, a fresh module and a temporary ULYST_1_2_3 folder are set up, with the folder
 * holding the ten bytes 0123456789 as stream.lds. startPlay starts a play for a URL, asserts
 * success and returns the proxy URL, which Player.get then fetches. The tests cover the server's
 * id rules, serving local files with ranges, MIME types and path checks. They also cover relaying
 * remote content from a MockWebServer, upstream failures, refused licence calls and device
 * queries.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static testhost.JsSide.call;
import static testhost.JsSide.map;
import static testhost.JsSide.result;
import static testhost.Player.get;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.JsSide;

@RunWith(RobolectricTestRunner.class)
public class LstDrmv2ModuleTest {
    /**
     * Each test gets a new root, deleted afterwards, so files written by one test never reach the
     * next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final JsSide js = new JsSide();
    private LstDrmv2Module drm;
    private File content;

    @Before
    public void setUp() throws Exception {
        drm = js.module(new LstDrmv2Package());
        content = folder.newFolder("ULYST_1_2_3");
        Files.write(new File(content, "stream.lds").toPath(), "0123456789".getBytes(StandardCharsets.UTF_8));
    }

    /** The proxy URL of a play started for url. */
    private String startPlay(String url) throws Exception {
        // Asserting success here makes a failed start fail the test at once rather than at a later
        // fetch.
        ReadableMap started = (ReadableMap) call(p -> drm.startPlay(map("url", url, "mtype", 1, "sthHtml", "<p>sth</p>",
                "contentPathPrefix", "prefix", "contentId", "c1", "schoolId", 1, "studentId", 2), p));
        assertEquals(LstDrmv2Module.DRM_SUCCESS_CODE, result(started));
        return started.getMap("additionalParams").getString("proxyUrl");
    }

    @Test
    public void startServerStartsOnceForPositiveIds() throws Exception {
        // A missing studentId or a zero schoolId both give 4000002. With both ids positive, a
        // second start gives the same 1000000 as the first.
        assertEquals(4000002, result(call(p -> drm.startServer(map("schoolId", 1), p))));
        assertEquals(4000002, result(call(p -> drm.startServer(map("schoolId", 0, "studentId", 2), p))));
        assertEquals(1000000, result(call(p -> drm.startServer(map("schoolId", 1, "studentId", 2), p))));
        assertEquals(1000000, result(call(p -> drm.startServer(map("schoolId", 1, "studentId", 2), p))));
        assertEquals(1000000, result(call(p -> drm.stopServer(map(), p))));
    }

    @Test
    public void playerGetsLocalContentThroughTheProxy() throws Exception {
        String proxyUrl = startPlay("file://" + content + "/stream.mpd");

        // The URL names stream.mpd, yet the whole of stream.lds comes back: status 200, ten bytes
        // and Content-Length 10.
        assertEquals("[200, 0123456789, 10]", Arrays.toString(get(proxyUrl, null, "Content-Length")));
        // The range is inclusive: bytes 2 to 5 are the four bytes 2345, reported as 206 with bytes
        // 2-5/10.
        String[] part = get(proxyUrl, "bytes=2-5", "Content-Range");
        assertEquals("206", part[0]);
        assertEquals("2345", part[1]);
        assertEquals("bytes 2-5/10", part[2]);
        assertEquals(1000000, result(call(p -> drm.stopPlay(map(), p))));
    }

    @Test
    public void startPlayNeedsMtypeAndSthHtmlAndAppendsQuerypara() throws Exception {
        ReadableMap started = (ReadableMap) call(p -> drm.startPlay(map("url", "file://" + content + "/stream.mpd",
                "mtype", 1, "sthHtml", "", "contentPathPrefix", "prefix", "contentId", "c1", "querypara", "token=1",
                "schoolId", 1, "studentId", 2), p));
        // An empty sthHtml is accepted as long as the key is present, and querypara is added after
        // a question mark.
        assertTrue(started.getMap("additionalParams").getString("proxyUrl").endsWith("/stream.mpd?token=1"));
        // This call lacks mtype and the next lacks sthHtml; both get 4000001.
        assertEquals(4000001, result(call(p -> drm.startPlay(map("url", "file://" + content + "/stream.mpd",
                "sthHtml", ""), p))));
        assertEquals(4000001, result(call(p -> drm.startPlay(map("url", "file://" + content + "/stream.mpd",
                "mtype", 1), p))));
    }

    @Test
    public void localRequestsFollowTheContentPathAndRangeRules() throws Exception {
        String proxyUrl = startPlay("file://" + content + "/stream.mpd");
        // The proxy URL is an origin followed by the content URL, so other local files are reached
        // by putting their file URL after the same origin.
        String origin = proxyUrl.substring(0, proxyUrl.indexOf("file://"));
        // Extension matching ignores case, so clip.MP4 is served as video/mp4.
        Files.write(new File(content, "clip.MP4").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(content, "notes.txt").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(content, "data.bin").toPath(), new byte[] {1, 2, 3});
        // startPlay never named this folder, so it shows that only a registered content path is
        // served.
        File other = folder.newFolder("ULYST_9_9_9");
        Files.write(new File(other, "stream.lds").toPath(), new byte[] {1, 2, 3});

        assertEquals("video/mp4", get(origin + "file://" + content + "/clip.MP4", null, "Content-Type")[2]);
        assertEquals("text/plain", get(origin + "file://" + content + "/notes.txt", null, "Content-Type")[2]);
        assertEquals("application/octet-stream", get(origin + "file://" + content + "/data.bin", null, "Content-Type")[2]);
        // A range must end inside the file and past its start.
        assertEquals("206", get(proxyUrl, "bytes=0-9", null)[0]);
        // With the 10-byte file, 0-9 ends on the last byte and gets 206. 0-10 ends one past the
        // last byte and 10- starts past it, so both get 412.
        assertEquals("412", get(proxyUrl, "bytes=0-10", null)[0]);
        assertEquals("412", get(proxyUrl, "bytes=10-", null)[0]);
        // A registered content path serves its files only; others get 404, unregistered ones 412.
        assertEquals("404", get(origin + "file://" + content + "/missing.lds", null, null)[0]);
        // This path names the same existing stream.lds, yet a path containing .. gets 404.
        assertEquals("404", get(origin + "file://" + content + "/../ULYST_1_2_3/stream.lds", null, null)[0]);
        assertEquals("412", get(origin + "file://" + other + "/stream.lds", null, null)[0]);
        assertEquals("412", get(origin + "file://" + folder.getRoot() + "/plain.mp4", null, null)[0]);
        // This path under the content folder returns the sthHtml given to startPlay, not a file.
        assertEquals("<p>sth</p>", get(origin + "file://" + content + "/sthPlayer/sthPlayer.html", null, null)[1]);
    }

    @Test
    public void playerGetsRemoteContentThroughTheProxy() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setHeader("X-Origin", "content-server").setBody("remote bytes"));
            server.enqueue(new MockResponse().setBody("remote bytes"));

            // The player's Range header is sent upstream, and the upstream X-Origin header comes
            // back to the player with the body.
            String[] reply = get(startPlay(server.url("/v6/a/b/c/d/e/clip.mp4").toString()), "bytes=0-", "X-Origin");
            assertEquals("[200, remote bytes, content-server]", Arrays.toString(reply));
            assertEquals("bytes=0-", server.takeRequest().getHeader("Range"));
            // Unlike the /v6/a/b/c/d/e/ URL, this remote path gets 412 from the proxy.
            assertEquals("412", get(startPlay(server.url("/media/clip.mp4").toString()), null, null)[0]);
        }
    }

    @Test
    public void remoteFailuresStillEndThePlayersRequest() throws Exception {
        // Not in try-with-resources, because the second part shuts the server down mid-test.
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("remote bytes").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        String cutUrl = startPlay(server.url("/v6/a/b/c/d/e/clip.mp4").toString());
        // Upstream cuts the connection partway through the body, and the player's request still
        // ends, with 200, the partial body remote and Connection close.
        assertEquals("[200, remote, close]", Arrays.toString(get(cutUrl, null, "Connection")));

        String downUrl = startPlay(server.url("/v6/a/b/c/d/e/clip.mp4").toString());
        // With the server down, a fetch through the proxy URL started before the shutdown gets
        // 500.
        server.shutdown();
        assertEquals("500", get(downUrl, null, null)[0]);
    }

    @Test
    public void licenceCallsAreRefusedByAProxyWithoutKeys() throws Exception {
        // One map carries every key that any licence call below is given, so each call is refused
        // despite full input.
        ReadableMap request = map("schoolId", 1, "studentId", 2, "courseId", 3, "lessonId", 4, "mockTestId", 5,
                "questionId", 6, "deviceType", 1, "appVersion", "1.0", "apkSignature", "sig", "contentId", "c1",
                "shouldEncryptLic", 1, "isPaid", 1, "messageType", "license-request", "lrToken", "lr", "qrToken", "qr",
                "appType", "app", "encMode", "ctr", "licId", 7, "token", "t", "isPersistentLicense", 0,
                "licenseStr", "licence", "lessonOrQuestionId", 4, "lstLicenseEncryptedBase64", "bGlj",
                "contentPathPrefix", "prefix");
        ReadableMap refused = (ReadableMap) call(p -> drm.getSignedUrlTokenRequest(request, p));
        assertEquals(5000015, result(refused));
        assertEquals("Getting SignedUrl token request failed", refused.getString("exceptionTrace"));
        assertEquals(4000010, result(call(p -> drm.getDRMLicenseRequest(request, p))));
        assertEquals(4000013, result(call(p -> drm.encryptLicenseRequest(request, p))));
        assertEquals(4000014, result(call(p -> drm.decryptLicenseRequest(request, p))));
        assertEquals(4000008, result(call(p -> drm.setCurrentDRMLicense(request, p))));

        // A map with only schoolId still gets 4000008, with a trace naming JSONException.
        ReadableMap missing = (ReadableMap) call(p -> drm.setCurrentDRMLicense(map("schoolId", 1), p));
        assertEquals(4000008, result(missing));
        assertTrue(missing.getString("exceptionTrace").contains("JSONException"));
        assertTrue(((ReadableMap) call(p -> drm.getSignedUrlTokenRequest(map(), p))).getString("exceptionTrace")
                .contains("JSONException"));
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long bootTime = Long.parseLong((String) call(p -> drm.getDeviceStartTimeStampInSec(map(), p)));
        long moduleTime = Long.parseLong((String) call(p -> drm.getDrmModuleStartTimeStampInSec(map(), p)));
        // Each timestamp must fall in the last 60 seconds: for now = 1000, the values 941 to 1000
        // pass.
        assertTrue(bootTime <= now && bootTime > now - 60);
        assertTrue(moduleTime <= now && moduleTime > now - 60);
        assertEquals(Boolean.TRUE, call(p -> drm.isDeviceSecuredNativeCallback(map(), p)));
        ReadableMap fps = (ReadableMap) call(p -> drm.getFpsCertUrl(map(), p));
        assertEquals(4000001, result(fps));
        assertNotNull(fps.getString("exceptionTrace"));
    }
}
