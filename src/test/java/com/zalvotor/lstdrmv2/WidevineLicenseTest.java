/*
 * Tests the module's Widevine licence calls and its PSSH box builder. getWidevineLicense is
 * pointed at a MockWebServer that answers 403 to every request, so the test checks both the
 * failure map and the POST the module sent. isWidevineLicenseValid is given key-set ids that were
 * never stored, empty or absent. After the licence calls, the test waits for each
 * OfflineLicenseHelper thread to end. The PSSH test parses the built box back with ExoPlayer's
 * PsshAtomUtil and compares the Widevine data bytes.
 */
package com.zalvotor.lstdrmv2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.JsSide.call;
import static testhost.JsSide.map;
import static testhost.JsSide.result;

import android.util.Base64;

import com.facebook.react.bridge.ReadableMap;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.JsSide;

@RunWith(RobolectricTestRunner.class)
public class WidevineLicenseTest {
    /**
     * No events are read here, so the JsSide is only used to build the module.
     */
    private final LstDrmv2Module drm = new JsSide().module(new LstDrmv2Package());

    @Test
    public void licenceRequestGoesToTheServerThatRefusesIt() throws Exception {
        try (MockWebServer licenceServer = new MockWebServer()) {
            ((QueueDispatcher) licenceServer.getDispatcher()).setFailFast(new MockResponse().setResponseCode(403));
            ReadableMap refused = (ReadableMap) call(p -> drm.getWidevineLicense(map("lstLicRequest", "envelope",
                    "wvLicenseServerUrl", licenceServer.url("/licence").toString(), "contentId", "content-42",
                    "isCtr", false, "lrtoken", "token-7"), p));

            // A request missing fields also yields 5000006, so the 403 text in exceptionTrace is
            // what ties this failure to the server.
            assertEquals(5000006, result(refused));
            assertTrue(refused.getString("exceptionTrace").contains("403"));
            // takeRequest returns the request the module sent: token and envelope travel as x-
            // headers, the content id in the body.
            RecordedRequest request = licenceServer.takeRequest();
            assertEquals("POST /licence HTTP/1.1", request.getRequestLine());
            assertEquals("token-7", request.getHeader("x-lrtoken"));
            assertEquals("envelope", request.getHeader("x-lenvelope"));
            assertEquals("1", request.getHeader("x-lraw"));
            // ISO-8859-1 maps every byte to one char, so the ASCII id can be found inside a binary
            // body.
            assertTrue(request.getBody().readString(StandardCharsets.ISO_8859_1).contains("content-42"));
        }
        assertNoLicenseHelperLeft();
    }

    @Test
    public void licenceRequestNeedsEveryField() throws Exception {
        // Only contentId is given; the call still resolves, with 5000006, instead of throwing.
        assertEquals(5000006, result(call(p -> drm.getWidevineLicense(map("contentId", "content-42"), p))));
    }

    @Test
    public void onlyAStoredLicenceIsValid() throws Exception {
        // A never-stored id gives 5000010, an empty string 5000001 and an absent key 5000006, so
        // each case has its own code.
        String neverStored = Base64.encodeToString(new byte[] {1, 2, 3}, Base64.DEFAULT);
        assertEquals(5000010, result(call(p -> drm.isWidevineLicenseValid(map("offlineKeySetIdStr", neverStored), p))));
        assertEquals(5000001, result(call(p -> drm.isWidevineLicenseValid(map("offlineKeySetIdStr", ""), p))));
        assertEquals(5000006, result(call(p -> drm.isWidevineLicenseValid(map(), p))));
        assertNoLicenseHelperLeft();
    }

    /** Each OfflineLicenseHelper's handler thread ends once its call has returned. */
    private static void assertNoLicenseHelperLeft() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("ExoPlayer:OfflineLicenseHelper")) {
                // Waits up to 5 s per thread; one still alive after that fails the test.
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void psshDataCarriesTheContentIdAndTheOldFormatTheAlgorithm() throws Exception {
        // The box comes back as Base64 text, so it is decoded before PsshAtomUtil extracts the
        // Widevine data.
        byte[] current = PsshAtomUtil.parseSchemeSpecificData(
                Base64.decode(PsshUtils.createWidevinePsshBox("abc", false), Base64.DEFAULT), C.WIDEVINE_UUID);
        byte[] old = PsshAtomUtil.parseSchemeSpecificData(
                Base64.decode(PsshUtils.createWidevinePsshBox("abc", true), Base64.DEFAULT), C.WIDEVINE_UUID);

        assertArrayEquals(new byte[] {0x22, 3, 'a', 'b', 'c'}, current);
        // For the id "abc", the old format's data is the current five bytes with two more bytes in
        // front.
        assertArrayEquals(new byte[] {0x08, 1, 0x22, 3, 'a', 'b', 'c'}, old);
    }
}
