/*
 * Bridges a JavaScript app to a native content-protection library and to a local proxy that serves
 * protected media. Each method exposed to JavaScript copies its map argument into a JSONObject on
 * a new thread, calls a private helper that validates the input, calls a native method, and
 * resolves the promise with a map built by DrmResult. The proxy side runs the other way: fetchData
 * receives a request as JSON and answers through handleFetchResponse. It reads local files after a
 * short delay on a timer thread, and it sends http URLs through a shared OkHttp client. Both paths
 * rely on static state that startServer or startPlay sets up first: the school and student ids,
 * and the map from content path ids to path prefixes. Without those entries, local requests get a
 * 412 reply.
 */
package com.zalvotor.lstdrmv2;

import android.media.MediaDrm;
import android.os.SystemClock;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class exposing Apis for LstDrm
 */
public class LstDrmv2Module extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    /**
     * Tag used for every android.util.Log call in this class.
     */
    private static String LOGTAG = "LstDrmV2";

    static {
        // Runs when the class is initialised, so every native method below is bound before any
        // instance exists. If the library cannot be loaded, class initialisation fails and the
        // module cannot be created.
        System.loadLibrary("lstsec");
    }

    /**
     * Maps a content path id, such as the result of getContentPathIdFromUrl or the literal "v4v5",
     * to the prefix passed to native code. It is static, so it is shared with the static fetch
     * path. lstStartServer replaces it, lstStartPlay fills it, and lstStopServer sets it to null.
     */
    private static HashMap<String, String> contentPathMap = new HashMap<String, String>();
    /**
     * Created and started once per module instance in the constructor. Every screen-capture,
     * test-mode, pinning and do-not-disturb call is passed on to this object.
     */
    private SecureDetectTask secureDetectTask = null;
    /**
     * HTML text supplied by the last startPlay call. fetchLocalFileData serves it for any URL
     * containing sthPlayer/sthPlayer.html when no matching file exists.
     */
    static String sthHtml;
    /**
     * Static like schoolId, set by lstStartServer or lstStartPlay, and passed with every
     * handleFetchResponse call from both fetch paths.
     */
    private static int studentId;
    /**
     * Read from input in lstStartServer, and in lstStartPlay when the current value is not
     * positive. Native code receives it with every fetch response message.
     */
    private static int schoolId;
    /**
     * Result codes put under "result" in the map that DrmResult builds. Only DRM_SUCCESS_CODE
     * means success, and any other value makes DrmResult add the exceptionTrace entry.
     */
    public static int DRM_SUCCESS_CODE = 1000000;
    public static int ERR_PROGRAMMING_ERROR = 4000001;
    public static int ERR_START_PROXY_FAILED = 4000002;
    public static int ERR_UNSECURE_DEVICE = 4000003;
    public static int ERR_MULTIPLE_SCREENS = 4000004;
    public static int ERR_INVALID_INPUT_PARAMS = 4000005;
    public static int ERR_COURSE_MOCK_ID_INVALID = 4000006;
    public static int ERR_GEN_LIC_REQUEST_FAILED = 4000010;
    public static int ERR_SET_LICENSE_FAILED = 4000008;
    public static int ERR_ENC_LIC_REQUEST_FAILED = 4000013;
    public static int ERR_DEC_LIC_REQUEST_FAILED = 4000014;

    public static int ERR_START_PROXY_PLAY_FAILED = 4000009;
    public static int ERR_USB_DEBUG_ENABLED = 4000011;
    public static int ERR_FLAG_SECURE_NOT_ENABLED = 4000012;
    public static int ERR_INVALID_INPUT_PARAMETERS = 5000001;
    public static int ERR_NO_SCHEMEDATA_IN_MANIFEST = 5000002;
    public static int ERR_NO_WIDEVINE_SCHEME_IN_MANIFEST = 5000003;
    public static int ERR_INVALID_OFFLINE_LIC_KEYSET_ID = 5000004;
    public static int ERR_DOWNLOAD_LICENSE_EXCEPTION = 5000006;
    public static int ERR_VALIDATE_LICENSE_EXCEPTION = 5000010;
    public static int ERR_LICENSE_EXPIRED = 5000011;
    public static int ERR_GETTING_FPS_CERT_FAILED = 5000012;
    public static int ERR_LIC_PERSISTENT_NOT_SUPPORTED = 5000013;
    public static int ERR_PERSIST_LIC_NOT_PRESENT = 5000014;
    public static int ERR_SIGNED_URL_TOKEN_REQUEST_FAILED = 5000015;
    public static int ERR_GENERATE_SINGLE_USE_TOKEN_FAILED = 5000016;
    public static int ERR_CONTENTID_MISMATCH = 5000007;
    public static int ERR_CONTENTID_EXTRACT_FAIL = 5000008;

    public static int ERR_PSSH_CREATE_FAIL = 5000009;
    /**
     * Compared with the return values of startProxyServer and setCurrentLicense, where 0 means
     * success. PROXY_RET_FAILED is not referenced in this class.
     */
    private int PROXY_RET_SUCCESS = 0;
    private int PROXY_RET_FAILED = 1;
    /**
     * Values getBufferState is compared against. The send loops send a chunk only on
     * BUFFER_NOT_FULL, and they wait and poll on BUFFER_FULL. Any other value, including
     * BUFFER_ERROR, ends the transfer.
     */
    private static int  BUFFER_FULL = 0;
    private static int  BUFFER_NOT_FULL = 1;

    private static int  BUFFER_ERROR = 2;

    /**
     * One client shared by every fetchHttpData call. Reads time out after 30 seconds, and the
     * other timeouts keep OkHttp's defaults.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();

    /**
     * Used for the Content-Type header of local replies. The match ignores case and surrounding
     * spaces. Example: "a/b/Video.MP4?x=1" drops "?x=1", takes "MP4", lowercases it, and returns
     * "video/mp4". A dot at index 0 or no dot at all gives application/octet-stream.
     */
    private static String getContentType(String cUrl) {
        // strip the query string and map the file extension to a content type
        int queryIndex = cUrl.lastIndexOf("?");
        if (queryIndex > 0) {
            cUrl = cUrl.substring(0, queryIndex);
        }
        int extIndex = cUrl.lastIndexOf(".");
        if (extIndex > 0) {
            String ext = cUrl.substring(extIndex + 1, cUrl.length());
            if (ext.trim().length() > 0) {
                ext = ext.toLowerCase().trim();
                String content_type = "";
                if ((ext.equals("jpeg")) || (ext.equals("jpg")) || (ext.equals("jpe"))) {
                    content_type = "image/jpeg";
                } else if (ext.equals("bmp")) {
                    content_type = "image/bmp";
                } else if (ext.equals("png")) {
                    content_type = "image/png";
                } else if (ext.equals("gif")) {
                    content_type = "image/gif";
                } else if (ext.equals("svg")) {
                    content_type = "image/svg+xml";
                } else if ((ext.equals("tiff")) || (ext.equals("tif"))) {
                    content_type = "image/tiff";
                } else if (ext.equals("ico")) {
                    content_type = "image/x-icon";
                } else if ((ext.equals("pdf")) || (ext.equals("epdf"))) {
                    content_type = "application/pdf";
                } else if (ext.equals("js")) {
                    content_type = "application/x-javascript";
                } else if (ext.equals("zip")) {
                    content_type = "application/zip";
                } else if (ext.equals("mp3")) {
                    content_type = "audio/mpeg";
                } else if (ext.equals("wav")) {
                    content_type = "audio/x-wav";
                } else if (ext.equals("mht")) {
                    content_type = "message/rfc822";
                } else if (ext.equals("mhtml")) {
                    content_type = "message/rfc822";
                } else if (ext.equals("css")) {
                    content_type = "text/css";
                } else if ((ext.equals("htm")) || (ext.equals("html")) || (ext.equals("stm"))) {
                    content_type = "text/html";
                } else if (ext.equals("txt")) {
                    content_type = "text/plain";
                } else if (ext.equals("rtx")) {
                    content_type = "text/richtext";
                } else if ((ext.equals("mpeg")) || (ext.equals("mpg"))) {
                    content_type = "video/mpeg";
                } else if (ext.equals("mp4")) {
                    content_type = "video/mp4";
                } else if (ext.equals("mov")) {
                    content_type = "video/quicktime";
                } else {
                    content_type = "application/octet-stream";
                }
                return content_type;
            }
        }
        return "application/octet-stream";
    }
    /**
     * Native start of the proxy. Both lstStartServer and lstStartPlay treat any value other than
     * PROXY_RET_SUCCESS as failure.
     */
    private static native int startProxyServer();

    /**
     * Takes the local or remote media URL, with the optional query already appended. It returns
     * the proxy URL handed back to JavaScript, and lstStartPlay treats null as failure.
     */
    private static native String startProxyPlay(String fileName);

    /**
     * Receives one protocol message: a header message, a data chunk, or a closing message with
     * isLastSegment 1. For a data chunk the first length bytes of data are used, and offset is the
     * chunk's position in the resource. The return value is ignored by every caller here.
     */
    private static native int handleFetchResponse(String response, byte[] data, int length, int offset, int isMpd, int schoolId, int studentId, String contentPathPrefix);

    /**
     * Polled before each chunk is sent, for the same requestId and messageId pair. The result is
     * compared with BUFFER_FULL, BUFFER_NOT_FULL and BUFFER_ERROR.
     */
    private static native int getBufferState(int requestId, int messageId);


    /**
     * Called by lstStopPlay only when isServerStarted is true. The return value is ignored.
     */
    private static native int stopProxyPlay();

    /**
     * Called by lstStopServer, which then clears contentPathMap and isServerStarted whatever this
     * returns.
     */
    private static native int stopProxyServer();

    /**
     * lstGetSignedUrlTokenRequest passes the JavaScript "questionId" as questionId. A null result
     * becomes ERR_SIGNED_URL_TOKEN_REQUEST_FAILED.
     */
    private static native String getSignedUrlToken(int schoolId, int studentId, int courseId, int lessonId, int questionId, int deviceType, String appVers, String apkSig);

    /**
     * lstGetDrmRequest passes the fixed messageType "license-request". A null result becomes
     * ERR_GEN_LIC_REQUEST_FAILED.
     */
    private static native String getDRMRequest(int schoolId, int studentId, int courseId, int lessonId, int mockId, int questionId, String contentId, int shouldEncryptLic,
                                               int isPaid, String messageType, String lrToken, String appType,
                                               String encMode, int licId, String token, int isPersistentLicense, String qrToken);
    /**
     * A null return is reported as ERR_ENC_LIC_REQUEST_FAILED by lstEncryptLicense.
     */
    private static native String encryptLicense(String lstLicRequest);

    /**
     * A null return is reported as ERR_DEC_LIC_REQUEST_FAILED by lstDecryptLicense.
     */
    private static native String decryptLicense(String lstLicResponse);
    /**
     * Returns PROXY_RET_SUCCESS (0) on success. lstSetDrmLicense puts any other value into its
     * error message.
     */
    private static native int setCurrentLicense(int schoolId, int studentId, int quesId, String lstLicEncrypted, String contentPathPrefix);
    /**
     * Entry point for one proxied request, given as JSON with url, method, requestId, messageId
     * and optional headers. Any URL beginning with "http", https included, takes the asynchronous
     * OkHttp path. Anything else is read from the device after a 500 ms delay.
     */
    private static void fetchData(String requestJsonStr) {
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            String url = requestJson.getString("url");
            // The check is case-sensitive, so a URL beginning "HTTP" goes to the local-file path.
            if (url.startsWith("http")) {
                fetchHttpData(requestJsonStr);
            } else {
                // Each local request creates its own Timer, so the file read runs off the caller's
                // thread; the Timer is cancelled once its one task has run. Parse errors here are
                // only logged, and native code gets no reply.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        fetchLocalFileData(requestJsonStr);
                        timer.cancel();
                    }
                }, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Exception in fetchData");
        }
    }

    /**
     * Answers a local file request in three stages: one header message, chunk messages of up to
     * 128 KiB, and a closing message. Each error case sends a single message with isLastSegment 1
     * instead. It runs on a timer thread, and it blocks that thread while native buffers are full.
     */
    private static void fetchLocalFileData(String requestJsonStr) {
        // Declared before the try so that the outer catch can still answer the request. They stay
        // 0 if parsing failed before those ids were read.
        int requestId = 0;
        int messageId = 0;
        int isMpd = 0;
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            // The value is not used, but the key must be present. Without it getString throws, and
            // the outer catch answers 500 with requestId still 0.
            requestJson.getString("method");
            String url = requestJson.getString("url");
            boolean isMpdUrl = false;
            // indexOf(...) > 0 needs the text past position 0. For a URL containing "/ULYST" and
            // ".mpd", every ".mpd" in it becomes ".lds" and isMpd stays 0. Any other URL
            // containing ".mpd" is flagged as a manifest.
            if (url.indexOf("/ULYST") > 0 && url.indexOf(".mpd") > 0) {
                url = url.replace(".mpd", ".lds");
                isMpdUrl = false;  // changed mpd to lds
            } else if (url.indexOf(".mpd") > 0) {
                isMpdUrl = true;
            }
            isMpd = (isMpdUrl == true) ? 1:0;

            // These ids are read only after the URL is rewritten. If either key is missing, the
            // 500 reply goes out with both ids still 0.
            requestId = requestJson.getInt("requestId");
            messageId = requestJson.getInt("messageId");

            // The lookup key comes from the rewritten URL, so an ".lds" name must match what
            // lstStartPlay registered from its own URL.
            String contentPathId = getContentPathIdFromUrl(url);
            String contentPathPrefix = null;
            if (contentPathId != null) {
                contentPathPrefix = contentPathMap.get(contentPathId);
            }
            // A URL with no content path id, or an id that startServer or startPlay never
            // registered, ends here. Native code gets a single 412 reply with isMpd 0.
            if ((contentPathId == null) || (contentPathPrefix == null)) {
                System.out.println("fetchLocalFileData: Failed to get file name or content path from url");
                System.out.println("fetchLocalFileData: url : " + url + " contentPathId: " + contentPathId + " contentPathPrefix: " + contentPathPrefix);
                JSONObject responseJson = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Server", "local");
                responseJson.put("statuscode", 412);
                responseJson.put("headers", headers);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                // "invalid" stands in for the prefix because no prefix was found.
                handleFetchResponse(responseJson.toString(), null, 0, 0, 0, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, "invalid");
                return;
            }
            // find the range header and range
            String bytesRange = null;
            boolean rangePresent = false;
            try {
                // A request without a "headers" object throws here, and the catch below answers
                // 412 rather than 500.
                JSONObject requestHeaders = requestJson.getJSONObject("headers");
                JSONArray headersList = requestHeaders.names();
                // JSONObject.names() returns null for an empty object, and the loop guard then
                // treats that as having no headers. Only the first header named "range", in any
                // case, is used.
                for (int index = 0; headersList != null && index < headersList.length(); ++index) {
                    if (true == headersList.getString(index).equalsIgnoreCase("range")) {
                        bytesRange = requestHeaders.getString(headersList.getString(index));
                        rangePresent = true;
                        break;
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
               System.out.println("fetchLocalFileData: Exception in fetching headers");
                JSONObject responseJson = new JSONObject();
                JSONObject headers = new JSONObject();
                headers.put("Server", "local");
                responseJson.put("statuscode", 412);
                responseJson.put("headers", headers);
                responseJson.put("requestId", requestId);
                responseJson.put("messageId", messageId);
                responseJson.put("isLastSegment", 1);
                handleFetchResponse(responseJson.toString(), null, 0, 0, 0, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                return;
            }

            // parse the range headers to start offset and end offset
            long startOffset = 0;
            long endOffset = -1;
            // "bytes=100-199" gives start 100 and end 199, and "bytes=100-" keeps end -1, which
            // later means the end of the file. "bytes=-500" leaves start 0 and reads end 500. A
            // header with no "=" before its "-" is ignored, so the whole file is sent with status
            // 206.
            if (bytesRange != null) {
                int equalIndex = bytesRange.indexOf("=");
                int dashIndex = bytesRange.indexOf("-");
                // Long.parseLong throws on text such as "abc". That exception reaches the outer
                // catch, which answers 500.
                if ((equalIndex > 0) && (dashIndex > 0) && (dashIndex > equalIndex)) {
                    String startOfRange = bytesRange.substring(equalIndex + 1, dashIndex).trim();
                    if (startOfRange.length() > 0) {
                        startOffset = Long.parseLong(startOfRange);
                    }
                    if ((dashIndex + 1) < bytesRange.length()) {
                        String endOfRange = bytesRange.substring(dashIndex + 1, bytesRange.length()).trim();
                        if (endOfRange.length() > 0) {
                            endOffset = Long.parseLong(endOfRange);
                        }
                    }
                }
            }

            try {
                // read the local file based on offsets
                String filePath = url.substring(7, url.length());
                File file = new File(filePath);
                // A path with a ".." segment is not served even when the file exists. It falls
                // through to the sthPlayer check and then to 404.
                if (file.exists() && !hasParentSegment(filePath)) {
                    long actEndOffset = 0;
                    long fileLength = file.length();
                    // compute actEndOffset
                    if (endOffset == -1) {
                        actEndOffset = fileLength - 1;
                    } else {
                        actEndOffset = endOffset;
                    }
                    // The range is rejected with 412 when it starts or ends past the file, when
                    // the file is empty, or when start is not below end. A one-byte range such as
                    // 5-5 also fails the start-below-end test.
                    if ((startOffset >= fileLength) || (actEndOffset >= fileLength) || (fileLength <= 0) || (startOffset >= actEndOffset)) {
                        JSONObject responseJson = new JSONObject();
                        JSONObject headers = new JSONObject();
                        headers.put("Server", "local");
                        responseJson.put("statuscode", 412);
                        responseJson.put("headers", headers);
                        responseJson.put("requestId", requestId);
                        responseJson.put("messageId", messageId);
                        responseJson.put("isLastSegment", 1);
                        handleFetchResponse(responseJson.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                        return;
                    }
                    JSONObject responseJson = new JSONObject();
                    JSONObject headers = new JSONObject();
                    if (rangePresent == true) {
                        // With a range present the reply is 206. For bytes 100-199 of a 1000-byte
                        // file it carries Content-Length 100 and Content-Range "bytes
                        // 100-199/1000".
                        headers.put("Content-Length", ((actEndOffset - startOffset) + 1) + "");
                        headers.put("Content-Range", "bytes " + startOffset + "-" + actEndOffset + "/" + fileLength);
                        responseJson.put("statuscode", 206);
                        responseJson.put("contentLength", ((actEndOffset - startOffset) + 1));
                    } else {
                        headers.put("Content-Length", "" + fileLength);
                        responseJson.put("statuscode", 200);
                        responseJson.put("contentLength", fileLength);
                    }
                    headers.put("Accept-Ranges", "bytes");
                    headers.put("Content-Type", getContentType(url));
                    responseJson.put("headers", headers);
                    responseJson.put("requestId", requestId);
                    responseJson.put("messageId", messageId);
                    responseJson.put("isLastSegment", 0);
                    handleFetchResponse(responseJson.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                    // The header message is sent before the file is opened, so a failure to open
                    // reaches the inner catch after headers were sent. Native code then gets a 500
                    // message.
                    FileInputStream inputResponse = new FileInputStream(filePath);
                    // FileInputStream.skip may skip fewer bytes than asked, and its return value
                    // is not checked here.
                    if (startOffset > 0) {
                        inputResponse.skip(startOffset);
                    }
                    // 131072 bytes is 128 KiB, the largest chunk passed to native code in one
                    // call.
                    byte[] responseData = new byte[131072];
                    int count = 0;
                    int bytesRead;
                    while ((bytesRead = inputResponse.read(responseData, 0, responseData.length)) != -1) {
                        // Flow control: each chunk waits until native code reports room for it.
                        // This blocks the timer thread, but not the caller that invoked fetchData.
                        int bufferState = getBufferState(requestId, messageId);
                        if (BUFFER_FULL == bufferState) {
                            int retry = 0;
                            while (true) {
                                if (false == (BUFFER_FULL == bufferState)) {
                                    break;
                                }
                                Thread.sleep(1000);
                                bufferState = getBufferState(requestId, messageId);
                                // The wait is bounded. After 11 sleeps of one second with the
                                // buffer still full, the loop exits, the else branch ends the
                                // transfer, and the closing message is still sent.
                                if (++retry > 10) {
                                    break;
                                }
                            }
                        }
                        if (BUFFER_NOT_FULL == bufferState) {
                            if (bytesRead > 0) {
                                JSONObject chunkJson = new JSONObject();
                                chunkJson.put("requestId", requestId);
                                chunkJson.put("messageId", messageId);
                                chunkJson.put("isLastSegment", 0);
                                // Trims the last chunk so that no byte past actEndOffset is sent.
                                // Example: start 100, end 199, first read 131072 gives
                                // 100+131072-1-199 excess, so bytesRead becomes 100.
                                if (((count + bytesRead) + startOffset - 1) > actEndOffset) {
                                    bytesRead -= ((count + bytesRead) + startOffset - 1) - actEndOffset;
                                }
                                // The offset is reduced mod 2140000000 so the cast to int cannot
                                // overflow. For example, 2150000000 becomes 10000000. Offsets
                                // below 2140000000 pass through unchanged.
                                handleFetchResponse(chunkJson.toString(), responseData, bytesRead, (int) ((startOffset + count) % 2140000000), isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                                count += bytesRead;
                                // Stops once the last byte sent is actEndOffset. With start 100
                                // and end 199, count reaches 100 after one chunk and 100+100-1 =
                                // 199 ends the loop.
                                if ((startOffset + count - 1) >= actEndOffset) {
                                    break;
                                }
                            }
                        } else {
                            // Reached on BUFFER_ERROR, on any unexpected state, and after the
                            // full-buffer wait gives up. The bytes read so far past the last sent
                            // chunk are dropped.
                            System.out.println("Buffer full, no buffer empty, exiting!!!!!!!!!");
                            break;
                        }
                    }
                    // The closing message goes out whether the loop ended normally or broke early.
                    // The stream is closed only after it is sent, so an exception before close
                    // leaves the stream open.
                    JSONObject response = new JSONObject();
                    response.put("requestId", requestId);
                    response.put("messageId", messageId);
                    response.put("isLastSegment", 1);
                    handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                    inputResponse.close();
                    return;
                } else if (url.indexOf("sthPlayer/sthPlayer.html") > 0) {
                    JSONObject responseJson = new JSONObject();

                    JSONObject headers = new JSONObject();
                    headers.put("Content-Length", sthHtml.length() + "");
                    headers.put("Accept-Ranges", "bytes");
                    headers.put("Content-Type", getContentType(url));
                    responseJson.put("headers", headers);
                    responseJson.put("statuscode", 200);
                    responseJson.put("contentLength", sthHtml.length());
                    responseJson.put("requestId", requestId);
                    responseJson.put("messageId", messageId);
                    responseJson.put("isLastSegment", 0);
                    handleFetchResponse(responseJson.toString(), null, 0, 0, 1, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);

                    JSONObject chunkJson = new JSONObject();
                    chunkJson.put("requestId", requestId);
                    chunkJson.put("messageId", messageId);
                    chunkJson.put("isLastSegment", 0);
                    handleFetchResponse(chunkJson.toString(), sthHtml.getBytes(), sthHtml.length(), 0, 1, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);

                    JSONObject response = new JSONObject();
                    response.put("requestId", requestId);
                    response.put("messageId", messageId);
                    response.put("isLastSegment", 1);
                    handleFetchResponse(response.toString(), null, 0, 0, 1, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);

                    return;
                } else {

                    // Reached when the file is missing, or exists with a ".." segment, and the URL
                    // is not the sthPlayer page.
                    JSONObject response = new JSONObject();
                    JSONObject headers = new JSONObject();
                    headers.put("Server", "local");
                    response.put("statuscode", 404);
                    response.put("headers", headers);
                    response.put("requestId", requestId);
                    response.put("messageId", messageId);
                    response.put("isLastSegment", 1);
                    handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("fetchLocalFileData failed, Exception!");
                try {
                    JSONObject response = new JSONObject();
                    response.put("statuscode", 500);
                    response.put("requestId", requestId);
                    response.put("messageId", messageId);
                    response.put("isLastSegment", 1);
                    handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, null);
                } catch (Exception ex) {
                    System.out.println("fetchLocalFileData failed, Exception in sending err message!");
                }
                return;
            }
        }catch (Exception e) {
            e.printStackTrace();
            System.out.println("fetchLocalFileData failed, Exception!");
            try {
                JSONObject response = new JSONObject();
                response.put("statuscode", 500);

                response.put("requestId", requestId);
                response.put("messageId", messageId);
                response.put("isLastSegment", 1);
                handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, null);
            } catch (Exception ex){
                System.out.println("fetchLocalFileData failed, Exception in sending err message!");
            }
        }
    }
    /**
     * Builds an OkHttp request from the JSON and returns at once. The reply is streamed to native
     * code from OkHttp's callback thread using the same header, chunk and closing messages as the
     * local path.
     */
    private static void fetchHttpData(String requestJsonStr) {
        try {
            JSONObject requestJson = new JSONObject(requestJsonStr);
            String method = requestJson.getString("method");
            final int requestId = requestJson.getInt("requestId");
            final int messageId = requestJson.getInt("messageId");
            String url = requestJson.getString("url");

            boolean isMpdUrl = false;
            // Only URLs with "/v6/", "/sdrm/" and ".mpd" are rewritten to ".lds", and they keep
            // isMpd 0. A manifest is flagged only when the URL contains "/stream.mpd".
            if (url.indexOf("/v6/") > 0 && url.indexOf("/sdrm/") > 0 && url.indexOf(".mpd") > 0) {
                url = url.replace(".mpd", ".lds");
                isMpdUrl = false;  // changed mpd to lds
            } else if (url.indexOf("/stream.mpd") > 0) {
                isMpdUrl = true;
            }
            final int isMpd = isMpdUrl ? 1 : 0;
            // The request is built with no body, for whatever method string the JSON gives.
            Request.Builder requestBuilder = new Request.Builder().url(url).method(method, null);
            try {
                JSONObject headers = requestJson.getJSONObject("headers");
                JSONArray headersList = headers.names();
                for (int index = 0; index < headersList.length(); ++index) {
                    // The host header is left out, and OkHttp sets its own from the URL. Every
                    // other header is copied as given.
                    if (true != headersList.getString(index).equalsIgnoreCase("host")) {
                        requestBuilder.addHeader(headersList.getString(index), headers.getString(headersList.getString(index)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("fetchHttpData:: drm: Exception in adding headers");
            }

            Request request = requestBuilder.build();
            final String requestUrl = url;
            // This runs on an OkHttp worker thread. On network failure native code gets a single
            // 500 message with isLastSegment 1, as on the local path.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    System.out.println("onFailure:: Fetch Data Failed");
                    try {
                        JSONObject response = new JSONObject();
                        response.put("statuscode", 500);
                        response.put("requestId", requestId);
                        response.put("messageId", messageId);
                        response.put("isLastSegment", 1);
                        handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, null);
                    } catch (Exception ex) {
                        System.out.println("onFailure:: Exception in sending err message!");
                    }
                }

                @Override
                public void onResponse(Call call, Response httpResponse) {
                    try {

                        int statusCode = httpResponse.code();
                        Headers headers = httpResponse.headers();
                        JSONObject response = new JSONObject();
                        JSONObject headersObj = new JSONObject();
                        // The prefix comes from the rewritten URL. Only "/v4/", "/v5/" and
                        // well-formed "/v6/" URLs give one, and any other URL gets a single 412
                        // message whatever the HTTP status was.
                        String contentPathPrefix = getContentPathPrefixFromUrl(requestUrl);
                        if (contentPathPrefix == null) {
                            System.out.println("fetchHttpData: Failed to get content path from url");
                            JSONObject errorResponse = new JSONObject();
                            JSONObject errorHeaders = new JSONObject();
                            errorHeaders.put("Server", "remote");
                            errorResponse.put("statuscode", 412);
                            errorResponse.put("headers", errorHeaders);
                            errorResponse.put("requestId", requestId);
                            errorResponse.put("messageId", messageId);
                            errorResponse.put("isLastSegment", 1);
                            handleFetchResponse(errorResponse.toString(), null, 0, 0, 0, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, "invalid");
                            return;
                        }
                        // The upstream status is passed on unchanged, so a 404 from the server
                        // still sends the body through the chunk loop.
                        response.put("statuscode", statusCode);
                        long fileOffset = 0;
                        // Headers are copied into a JSON object. JSONObject.put replaces an
                        // earlier value, so for a repeated header name the last value wins.
                        for (int i = 0; i < headers.size(); i++) {
                            headersObj.put(headers.name(i), headers.value(i));
                            if (headers.name(i).equalsIgnoreCase("content-length")) {
                                response.put("contentLength", Long.parseLong(headers.value(i)));
                            }
                            // The start of the range becomes the offset of the first chunk, so
                            // chunk offsets match positions in the whole resource. Without a
                            // Content-Range header, fileOffset stays 0.
                            if (headers.name(i).equalsIgnoreCase("content-range")) {
                                String rangeH = headers.value(i);
                                if ((rangeH.indexOf("bytes") >= 0) && (rangeH.indexOf("-") >= 0)) {
                                    rangeH = rangeH.trim();
                                    // Example: "bytes 200-299/1000". Dropping five characters and
                                    // trimming gives "200-299/1000", cutting at '/' gives
                                    // "200-299", and the start is 200.
                                    String firstOffSet = rangeH.substring(5).trim();
                                    if (firstOffSet.indexOf('/') > 0) {
                                        firstOffSet = firstOffSet.substring(0, firstOffSet.indexOf('/'));
                                    }
                                    String startOffsetStr = firstOffSet.substring(0, firstOffSet.indexOf('-')).trim();
                                    fileOffset = Long.parseLong(startOffsetStr);
                                } else {
                                    Log.e(LOGTAG, "Invalid range Header " + rangeH);
                                }
                            }
                        }
                        response.put("headers", headersObj);
                        response.put("requestId", requestId);
                        response.put("messageId", messageId);
                        // A null body gives isLastSegment 1 on the header message itself, and no
                        // chunk or closing message follows.
                        ResponseBody responseBody = httpResponse.body();
                        InputStream inputResponse = null;
                        if (responseBody != null) {
                            inputResponse = responseBody.byteStream();
                        }
                        if (inputResponse != null) {
                            response.put("isLastSegment", 0);
                        } else {
                            response.put("isLastSegment", 1);
                        }
                        handleFetchResponse(response.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                        if (inputResponse != null) {

                            int count = 0;
                            byte[] responseData = new byte[131072];
                            int bytesRead;

                            // Unlike the local path, no byte count is trimmed here, so every byte
                            // the server sends within the buffer-state limits is passed on.
                            while ((bytesRead = inputResponse.read(responseData, 0, responseData.length)) != -1) {
                                int bufferState = getBufferState(requestId, messageId);
                                if (BUFFER_FULL == bufferState) {
                                    int retry = 0;
                                    while (true) {
                                        if (false == (BUFFER_FULL == bufferState)) {
                                            break;
                                        }
                                        Thread.sleep(1000);
                                        bufferState = getBufferState(requestId, messageId);
                                        if (++retry > 10) {
                                            break;
                                        }
                                    }
                                }
                                if (BUFFER_NOT_FULL == bufferState) {
                                    if (bytesRead > 0) {
                                        JSONObject chunkJson = new JSONObject();
                                        chunkJson.put("requestId", requestId);
                                        chunkJson.put("messageId", messageId);
                                        chunkJson.put("isLastSegment", 0);
                                        handleFetchResponse(chunkJson.toString(), responseData, bytesRead, (int) ((fileOffset + count) % 2140000000), isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                                        count += bytesRead;
                                    }
                                } else {
                                    // As on the local path, a buffer that stays full or reports an
                                    // error ends the transfer, and the closing message below still
                                    // follows.
                                    break;
                                }
                            }

                            JSONObject closingResponse = new JSONObject();
                            closingResponse.put("requestId", requestId);
                            closingResponse.put("messageId", messageId);
                            closingResponse.put("isLastSegment", 1);
                            handleFetchResponse(closingResponse.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, contentPathPrefix);
                            inputResponse.close();

                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("Failed to create response to send to native");
                        // A reply cut off while streaming still gets its closing message.
                        try {
                            JSONObject closingResponse = new JSONObject();
                            closingResponse.put("requestId", requestId);
                            closingResponse.put("messageId", messageId);
                            closingResponse.put("isLastSegment", 1);
                            handleFetchResponse(closingResponse.toString(), null, 0, 0, isMpd, LstDrmv2Module.schoolId, LstDrmv2Module.studentId, null);
                        } catch (Exception ex) {
                            System.out.println("Failed to send the closing message to native");
                        }
                    } finally {
                        // Closes the response whichever way onResponse exits, including the early
                        // 412 return.
                        httpResponse.close();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("fetchData failed, Failed to parse JSON");
        }
    }

    /**
     * One SecureDetectTask is created and started per module instance. The start time is recorded
     * in wall-clock seconds, and getDrmModuleStartTimeStampInSec reports it.
     */
    public LstDrmv2Module(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        secureDetectTask = new SecureDetectTask("SecureDetectTask", reactContext);
        secureDetectTask.start();
        moduleStartTimeInSec = (long)Math.ceil(System.currentTimeMillis() / 1000);
    }

    @Override
    public String getName() {
        return "LstDrmv2";
    }

    @ReactMethod
    public void getDeviceStartTimeStampInSec(ReadableMap options, Promise promise) {
        long elapsedSec = (long)Math.ceil(SystemClock.elapsedRealtime()/1000);
        long currentTimeSec =  (long)Math.ceil(System.currentTimeMillis()/1000);
        promise.resolve(Long.toString(currentTimeSec - elapsedSec));
    }
    /**
     * Set once in the constructor and never changed, so repeated calls return the same string.
     */
    private long moduleStartTimeInSec = 0;
    @ReactMethod
    public void getDrmModuleStartTimeStampInSec(ReadableMap options, Promise promise) {
        promise.resolve(Long.toString(moduleStartTimeInSec));
    }

    @ReactMethod
    public void startScreenCaptureDetection(ReadableMap options) {
        secureDetectTask.startScreenCaptureDetection();
    }

    @ReactMethod
    public void startSecureTestModeDetection(ReadableMap options) {
        System.out.println("Calling startSecureTestModeDetection in lstDrmv2");
        secureDetectTask.startSecureTestModeDetection();
    }
    @ReactMethod
    public void stopSecureTestModeDetection(ReadableMap options) {
        secureDetectTask.stopSecureTestModeDetection();
    }
    @ReactMethod
    public void pinApp(ReadableMap options) {
        secureDetectTask.pinApp();
    }
    @ReactMethod
    public void isAppPinnned(ReadableMap options, Promise promise) {
        promise.resolve(secureDetectTask.isAppPinnned());
    }

    @ReactMethod
    public void isDeviceSecuredNativeCallback(ReadableMap options, Promise promise) {
        promise.resolve(isDeviceSecure());
    }

    @ReactMethod
    public void requestDndAccess(ReadableMap options) {
        secureDetectTask.requestDndAccess();
    }
    @ReactMethod
    public void hasDndAccess(ReadableMap options, Promise promise) {
        promise.resolve(secureDetectTask.hasDndAccess());
    }
    /**
     * Every call runs on its own new thread, so several calls can run at the same time against the
     * shared static state. A JSONException while converting the map resolves with
     * ERR_PROGRAMMING_ERROR and a stack trace, never a rejection.
     */
    @ReactMethod
    public void startServer(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {
                    lstStartServer(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();

                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartServer:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();
    }
   /**
    * If the server is not running, lstStopServer returns without resolving the promise.
    */
   @ReactMethod
    public void stopServer(ReadableMap inputParameters,final Promise promise) {
       Thread thread = new Thread(new Runnable(){
           public void run() {
               try {
                   lstStopServer(convertMapToJson(inputParameters), promise);
               } catch (JSONException e) {
                   e.printStackTrace();
                   WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopServer:: "+getStackTrace(e), null);
                   promise.resolve(retMap);

               }
           }
       });
       thread.start();
    }


    /**
     * Runs lstStartPlay on a new thread. That method may also start the proxy server.
     */
    @ReactMethod
    public void startPlay(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {
                    lstStartPlay(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStartPlay:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();

    }
    /**
     * If the server is not running, lstStopPlay returns without resolving the promise.
     */
    @ReactMethod
    public void stopPlay(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {

                    lstStopPlay(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstStopPlay:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();
    }

    /**
     * The device check in lstGetSignedUrlTokenRequest runs on this background thread, not the
     * bridge thread.
     */
    @ReactMethod
    public void getSignedUrlTokenRequest(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {
                    lstGetSignedUrlTokenRequest(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetSignedUrlTokenRequest:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();
    }

    /**
     * Result is under additionalParams.licenseRequest on success.
     */
    @ReactMethod
    public void getDRMLicenseRequest(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {
                    lstGetDrmRequest(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstGetDrmRequest:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();

    }
    /**
     * The encrypted text comes back under additionalParams.licenseRequest, the same key the
     * request methods use.
     */
    @ReactMethod
    public void encryptLicenseRequest(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
          public void run() {
              try {
                  lstEncryptLicense(convertMapToJson(inputParameters), promise);
              } catch (JSONException e) {
                  e.printStackTrace();
                  WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstEncryptLicense:: "+getStackTrace(e), null);
                  promise.resolve(retMap);
              }
          }

        });
        thread.start();
    }
    /**
     * The decrypted text comes back under additionalParams.licenseRequest.
     */
    @ReactMethod
    public void decryptLicenseRequest(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
           public void run() {
               try {
                    lstDecryptLicense(convertMapToJson(inputParameters), promise);
               } catch (JSONException e) {
                   e.printStackTrace();
                   WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstDecryptLicense:: "+getStackTrace(e), null);
                   promise.resolve(retMap);
               }
            }
        });
        thread.start();
    }

    /**
     * Passes the license and its prefix to native code. The call succeeds only when native returns
     * 0.
     */
    @ReactMethod
    public void setCurrentDRMLicense(ReadableMap inputParameters,final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {

                    lstSetDrmLicense(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in setCurrentDRMLicense:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
           }
        });
        thread.start();
    }

    /**
     * Delegates to lstDownloadWidevineLicense, which expects lowercase "lrtoken", unlike
     * getDRMLicenseRequest.
     */
    @ReactMethod
    public void getWidevineLicense(ReadableMap inputParameters, final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {

                    lstDownloadWidevineLicense(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in getWidevineLicense:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }

            }
        });
        thread.start();
    }

    // ReactNative function to check if an existing widevine license is valid
    @ReactMethod
    public void isWidevineLicenseValid(ReadableMap inputParameters, final Promise promise) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try {

                    lstIsWidevineLicenseValid(convertMapToJson(inputParameters), promise);
                } catch (JSONException e) {
                    e.printStackTrace();
                    WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "exception in lstIsWidevineLicenseValid:: "+getStackTrace(e), null);
                    promise.resolve(retMap);
                }
            }
        });
        thread.start();
    }

    @ReactMethod
    public void getFpsCertUrl(ReadableMap inputParameters, final Promise promise) {
        WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "getFpsCertUrl Not supported in android", null);
        promise.resolve(retMap);
    }

    @ReactMethod
    public void purgeLicenses(ReadableMap obj, final Promise promise) {
        return;
    }

    /*
      Private methods
     */

    private boolean isDeviceSecure() {
        // Opens and immediately releases a MediaDrm session for the scheme UUID. Any exception,
        // such as an unsupported scheme, counts as not secure, and the error is only printed.
        try {
            new MediaDrm(C.WIDEVINE_UUID).release();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Returns false unconditionally, so the multiple-screens check in lstGetDrmRequest never
     * rejects.
     */
    private boolean hasMultipleDisplays(){
        return false;
    }
    /**
     * Starts the proxy once per instance and records the ids used by the fetch path. A missing id,
     * a non-positive id, or a native failure resolves ERR_START_PROXY_FAILED.
     */
    private void lstStartServer(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstStartServer");
        try {
            // The statics are overwritten before any check, so a call with bad ids still replaces
            // the values used by later fetches.
            schoolId = inputParams.getInt("schoolId");
            studentId = inputParams.getInt("studentId");
        } catch (Exception e) {
            WritableMap retMap= DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, schoolId/studentId missing", null);
            promise.resolve(retMap);
            return;
        }

        // A second call reports success without starting anything and without re-checking the new
        // ids.
        if (isServerStarted == true) {
            Log.d(LOGTAG,"Server already running");
            WritableMap retMap = DrmResult(DRM_SUCCESS_CODE, null, null);
            promise.resolve(retMap);
            return;
        }

        // Numbers arrive as doubles and getInt truncates them, so 0.9 becomes 0 and is rejected
        // here.
        if ((schoolId <= 0) || (studentId <= 0)) {
            WritableMap retMap= DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, Invalid params", null);
            promise.resolve(retMap);
            return;
        }
        if (PROXY_RET_SUCCESS != startProxyServer()) {
            WritableMap retMap= DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed", null);
            promise.resolve(retMap);
            return;
        }

        Log.d(LOGTAG, "Proxy server started successfully");
        isServerStarted = true;
        // Starting afresh drops every mapping from earlier plays. Files registered before this
        // call must be registered again through startPlay.
        contentPathMap = new HashMap<String, String>();
        WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(retMap);
    }
    /**
     * Stops the native proxy and clears per-run state. After this, local requests cannot find any
     * mapping until startServer or startPlay creates a new map.
     */
    private void lstStopServer(JSONObject inputParams, Promise promise) {

        if (isServerStarted == false) {
            Log.d(LOGTAG, "lstStopServer, server not running");
            return;
        }
        Log.d(LOGTAG, "Proxy server stopped successfully");
        stopProxyServer();
        contentPathMap = null;
        isServerStarted = false;
        WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(retMap);

    }
    /**
     * Per instance, unlike the static map and ids. Only lstStartServer and lstStartPlay set it to
     * true, and only lstStopServer clears it.
     */
    private boolean isServerStarted = false;
    /**
     * Makes sure the proxy runs, registers where the content lives for local URLs, and asks native
     * code for a proxy URL. The map entries must exist before the player fetches through the
     * proxy, because fetchLocalFileData answers 412 otherwise.
     */
    private void lstStartPlay(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstStartPlay ");

        if (isServerStarted == false) {
            Log.d(LOGTAG,"lstStartPlay, server not running, starting server");

            // Ids from input are used only when the current statics are not positive. Otherwise
            // the ids from the earlier start stay, whatever this call passes.
            if ((schoolId <= 0) || (studentId <= 0)) {
                try {
                    schoolId = inputParams.getInt("schoolId");
                    studentId = inputParams.getInt("studentId");
                } catch (Exception e) {
                    WritableMap retMap= DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed, schoolId/studentId missing", null);
                    promise.resolve(retMap);
                    return;
                }
            }

            // After lstStopServer the map is null, so it is recreated here before any put.
            if (contentPathMap == null) {
                contentPathMap = new HashMap<String, String>();
            }

            if (PROXY_RET_SUCCESS != startProxyServer()) {
                WritableMap retMap= DrmResult(ERR_START_PROXY_FAILED, "Starting proxy failed(in startplay)", null);
                promise.resolve(retMap);
                return;
            }
            isServerStarted = true;
        }
        try {
            String localfileUrl = inputParams.getString("url");
            String querypara = null;
            // The value is unused, but a missing "mtype" throws and resolves
            // ERR_PROGRAMMING_ERROR. The same goes for "url" and "sthHtml".
            inputParams.getInt("mtype");
            sthHtml = inputParams.getString("sthHtml");
            if (localfileUrl.indexOf("file://") >= 0) {
                if (localfileUrl.indexOf("ULYST_") > 0) {
                    String contentPathPrefix = inputParams.getString("contentPathPrefix");
                    String contentId = inputParams.getString("contentId");
                    String contentPathId = getContentPathIdFromUrl(localfileUrl);
                    if (contentPathId == null) {
                        System.out.println("getContentPathIdFromUrl failed");
                        WritableMap retMap= DrmResult(ERR_START_PROXY_PLAY_FAILED, "Starting proxy play failed, getContentPathIdFromUrl failed", null);
                        promise.resolve(retMap);
                        return;
                    }
                    contentPathMap.put(contentPathId, contentPathPrefix);
                    System.out.println("Added " + contentPathId + " to contentPathMap, value = " + contentPathPrefix);
                    // Also registers "ULYST_1_1_" plus contentId under the same prefix, so both
                    // ids resolve. For contentId "abc" the second key is "ULYST_1_1_abc".
                    String additionalPathId = getAdditionalContentPathIdFromUrl(localfileUrl, contentId);
                    if (additionalPathId != null) {
                        System.out.println("Added " + additionalPathId + " to contentPathMap, value = " + contentPathPrefix);
                        contentPathMap.put(additionalPathId, contentPathPrefix);
                    }
                } else {
                    contentPathMap.put("v4v5", "v4v5");
                }
            }

            // The query is optional. If "querypara" is absent, getString throws, the empty catch
            // ignores it, and the URL is passed unchanged.
            try {
                querypara = inputParams.getString("querypara");
                localfileUrl += ("?" + querypara);
            } catch (Exception e) {

            }

            // The URL registered above is passed without its query, but the URL given to native
            // code includes it. getContentPathIdFromUrl drops the query before matching.
            String  proxyurl = startProxyPlay(localfileUrl);
            if (proxyurl == null) {
                WritableMap retMap= DrmResult(ERR_START_PROXY_PLAY_FAILED, "Starting proxy play failed", null);
                promise.resolve(retMap);
            } else {
                WritableMap retParamMap= Arguments.createMap();
                retParamMap.putString("proxyUrl", proxyurl);
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_PROGRAMMING_ERROR, "Exception is starting proxy play: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }

    }

    /**
     * Stops playback only, leaving the server and contentPathMap in place for the next startPlay.
     */
    private void lstStopPlay(JSONObject inputParams, Promise promise) {

        if (isServerStarted == false) {
            Log.d(LOGTAG, "lstStopPlay, server not running");
            return;
        }
        Log.d(LOGTAG, "play stopped successfully");
        stopProxyPlay();
        WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, null);
        promise.resolve(retMap);

    }
    /**
     * Checks the device first, then requires all eight keys. A missing key or a null native result
     * both resolve ERR_SIGNED_URL_TOKEN_REQUEST_FAILED.
     */
    private void lstGetSignedUrlTokenRequest(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstGetSignedUrlTokenRequest ");
        if (isDeviceSecure() == false) {
            WritableMap retMap= DrmResult(ERR_UNSECURE_DEVICE, "Getting SignedUrl token request failed", null);
            promise.resolve(retMap);
            return;
        }

        try {

            int schoolId = inputParams.getInt("schoolId");
            int studentId = inputParams.getInt("studentId");
            int courseId = inputParams.getInt("courseId");
            int lessonId = inputParams.getInt("lessonId");
            // The "questionId" value is passed in the questionId position of the native call.
            int areaType = inputParams.getInt("questionId");
            int deviceType = inputParams.getInt("deviceType");
            String appVersion = inputParams.getString("appVersion");
            String apkSignature = inputParams.getString("apkSignature");

            String signedUrlToken = getSignedUrlToken(schoolId, studentId, courseId, lessonId, areaType, deviceType, appVersion, apkSignature);
            if (signedUrlToken == null) {
                WritableMap retMap= DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed", null);
                promise.resolve(retMap);
            }
            else {

                WritableMap retParamMap= Arguments.createMap();
                retParamMap.putString("token", signedUrlToken);
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_SIGNED_URL_TOKEN_REQUEST_FAILED, "Getting SignedUrl token request failed: "+ getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }

    /**
     * Checks the device and displays before reading input. Every key listed below is required, and
     * a missing one resolves ERR_GEN_LIC_REQUEST_FAILED with the stack trace.
     */
    private void lstGetDrmRequest(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstGetDrmRequest");
        if (isDeviceSecure() == false) {
            WritableMap retMap= DrmResult(ERR_UNSECURE_DEVICE, "Getting license request failed", null);
            promise.resolve(retMap);
            return;
        }
        if (hasMultipleDisplays()) {
            WritableMap retMap= DrmResult(ERR_MULTIPLE_SCREENS,"Getting license request failed", null);
            promise.resolve(retMap);
            return;
        }

        try {
            int schoolId = inputParams.getInt("schoolId");
            int studentId = inputParams.getInt("studentId");
            int courseId = inputParams.getInt("courseId");
            int lessonId = inputParams.getInt("lessonId");
            int mockId = inputParams.getInt("mockTestId");
            int areaType = inputParams.getInt("questionId");
            String title = inputParams.getString("contentId");
            int licenseFlags = inputParams.getInt("shouldEncryptLic");
            int contentFlags = inputParams.getInt("isPaid");
            // Read only so that the key is required. Native code always receives the literal
            // "license-request".
            inputParams.getString("messageType");
            String lrToken = inputParams.getString("lrToken");
            String qrToken = inputParams.getString("qrToken");
            String appType = inputParams.getString("appType");
            String encMode = inputParams.getString("encMode");
            int licId = inputParams.getInt("licId");
            String token = inputParams.getString("token");
            int isPersistentLicense = inputParams.getInt("isPersistentLicense");

            String licReq = getDRMRequest(schoolId, studentId, courseId, lessonId, mockId, areaType, title, licenseFlags, contentFlags, "license-request", lrToken, appType,
            encMode, licId, token, isPersistentLicense, qrToken);

            if (licReq == null) {
                WritableMap retMap= DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed", null);
                promise.resolve(retMap);
            }
            else {
                WritableMap retParamMap= Arguments.createMap();
                retParamMap.putString("licenseRequest", licReq);
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_GEN_LIC_REQUEST_FAILED, "Getting license request failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }
    /**
     * Requires "licenseStr" and returns the native result under additionalParams.licenseRequest.
     */
    private void lstEncryptLicense(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstEncryptLicense ");

        try {

            String licenseStr = inputParams.getString("licenseStr");

            String encLic = encryptLicense(licenseStr);

            if (encLic == null) {
                WritableMap retMap= DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed", null);
                promise.resolve(retMap);
            }
            else {
                WritableMap retParamMap= Arguments.createMap();
                retParamMap.putString("licenseRequest", encLic);
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_ENC_LIC_REQUEST_FAILED, "Encrypting license request failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }
    /**
     * Mirrors lstEncryptLicense with the native decrypt call and its own error code.
     */
    private void lstDecryptLicense(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstDecryptLicense ");

        try {

            String licenseStr = inputParams.getString("licenseStr");

            String decLic = decryptLicense(licenseStr);

            if (decLic == null) {
                WritableMap retMap= DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed", null);
                promise.resolve(retMap);
            }
            else {
                WritableMap retParamMap= Arguments.createMap();
                retParamMap.putString("licenseRequest", decLic);
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_DEC_LIC_REQUEST_FAILED, "Decrypting license request failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }

    /**
     * The prefix is given directly by the caller here. It is not looked up in contentPathMap.
     */
    private void lstSetDrmLicense(JSONObject inputParams, Promise promise) {
        Log.d(LOGTAG, "lstSetDrmLicense ");

        try {
            int schoolId = inputParams.getInt("schoolId");
            int studentId = inputParams.getInt("studentId");
            int lessonOrQuestionId = inputParams.getInt("lessonOrQuestionId");
            String lstLicenseEncryptedBase64 = inputParams.getString("lstLicenseEncryptedBase64");
            String contentPathPrefix = inputParams.getString("contentPathPrefix");


            // Any nonzero native result is treated as failure, and its value goes into the error
            // text.
            int ret = setCurrentLicense(schoolId, studentId, lessonOrQuestionId, lstLicenseEncryptedBase64, contentPathPrefix);
            if (ret != PROXY_RET_SUCCESS) {
                WritableMap retMap= DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed, result = "+ ret, null);
                promise.resolve(retMap);
            }
            else {
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, null);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_SET_LICENSE_FAILED, "Setting license request failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }


    /**
     * Reads five keys, including the lowercase "lrtoken" and the boolean "isCtr", and asks
     * WidevineLicense to download a license for "video/mp4". A non-success errorCode is passed on
     * to JavaScript as its own result code.
     */
    public void lstDownloadWidevineLicense(JSONObject inputParams, Promise promise) {
        try {
            Log.e(LOGTAG, "Getting Widevine License");
            String licenseRequest = inputParams.getString("lstLicRequest");
            String licenseServerUrl = inputParams.getString("wvLicenseServerUrl");
            String contentId = inputParams.getString("contentId");
            boolean isCtr = inputParams.getBoolean("isCtr");
            String lrToken = inputParams.getString("lrtoken");

            WidevineLicense wvLicense = new WidevineLicense();
            WidevineLicense.WidevineLicenseData licData = wvLicense.downloadWidevineLicense(licenseServerUrl, licenseRequest,  lrToken, null, contentId, "video/mp4", isCtr);
            if (licData.errorCode != DRM_SUCCESS_CODE) {
                WritableMap retMap= DrmResult(licData.errorCode, "lstAcquireLicense error, download widevine license failed : " + licData.errorCode + ":" + licData.exceptionTrace, null);
                promise.resolve(retMap);
            }
            else {
                String widevineOfflineKeySetIdStr = licData.offlineKeySetIdStr;
                WritableMap retParamMap= Arguments.createMap();
                // The key-set id is optional. On success without one, additionalParams is an empty
                // map.
                if (widevineOfflineKeySetIdStr != null) {
                    retParamMap.putString("widevineOfflineKeySetIdStr", widevineOfflineKeySetIdStr);
                }
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, retParamMap);
                promise.resolve(retMap);

            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Download widevine license failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }

    // React Native function to check widevine license is valid or not
    // recievs the offlineKeySetIdStr as input in the inputParams
    public void lstIsWidevineLicenseValid(JSONObject inputParams, Promise promise){
        try {
            String offlineKeySetIdStr = inputParams.getString("offlineKeySetIdStr");

            WidevineLicense wvLicense = new WidevineLicense();
            WidevineLicense.WidevineLicenseValidationData result = wvLicense.isWidevineLicenseValid(offlineKeySetIdStr);

            if (result.errorCode != DRM_SUCCESS_CODE) {
                WritableMap retMap= DrmResult(result.errorCode, "Validating widevine license failed : " + result.errorCode + ":" + result.exceptionTrace, null);
                promise.resolve(retMap);
            } else {
                WritableMap retMap= DrmResult(DRM_SUCCESS_CODE, null, null);
                promise.resolve(retMap);
            }
        } catch (Exception e) {
            e.printStackTrace();
            WritableMap retMap= DrmResult(ERR_DOWNLOAD_LICENSE_EXCEPTION, "Checking widevine license failed: "+getStackTrace(e), null);
            promise.resolve(retMap);
        }
    }



    /**
     * Recursively copies a bridge map into org.json. Nested maps and arrays become JSONObject and
     * JSONArray, and JSON nulls become JSONObject.NULL.
     */
    private JSONObject convertMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject object = new JSONObject();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    object.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    object.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    // Every number becomes a double. Later getInt calls truncate it, so 12.9 reads
                    // back as 12.
                    object.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    object.put(key, readableMap.getString(key));
                    break;
                case Map:
                    object.put(key, convertMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    object.put(key, convertArrayToJson(readableMap.getArray(key)));
                    break;
            }
        }
        return object;
    }

    /**
     * Same conversion for arrays, except that null elements are dropped. [1, null, 2] becomes
     * [1.0, 2.0], shifting later indexes.
     */
    private JSONArray convertArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < readableArray.size(); i++) {
            switch (readableArray.getType(i)) {
                case Null:
                    break;
                case Boolean:
                    array.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    array.put(readableArray.getDouble(i));
                    break;
                case String:
                    array.put(readableArray.getString(i));
                    break;
                case Map:
                    array.put(convertMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    array.put(convertArrayToJson(readableArray.getArray(i)));
                    break;
            }
        }
        return array;
    }
    /**
     * Renders the full stack trace as text for the exceptionTrace field.
     */
    private String getStackTrace(final Throwable throwable) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Builds the map every promise here is resolved with: "result" always, "exceptionTrace" only
     * when result is not DRM_SUCCESS_CODE, and "additionalParams" when given.
     */
    static WritableMap DrmResult(int result, String exceptionTrace, WritableMap additionalParams) {

        WritableMap retMap = Arguments.createMap();
        retMap.putInt("result", result);
        // The trace is added for any failure code, even when it is null, as in the calls that pass
        // a plain message or null.
        if (result != DRM_SUCCESS_CODE)
            retMap.putString("exceptionTrace", exceptionTrace);
        if (additionalParams != null) {
            retMap.putMap("additionalParams", additionalParams);
        }
        return retMap;
    }


    /**
     * True when any "/"-separated segment is exactly "..". Names such as "a..b" or "..." do not
     * match.
     */
    private static boolean hasParentSegment(String path) {
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private static String getAdditionalContentPathIdFromUrl(String url, String contentId) {
        if ((url == null) ||  (url.indexOf("file://") < 0)) {
            return null;
        }
        if ((url.indexOf(".mpd") <= 0) && (url.indexOf(".m3u8") <= 0) && (url.indexOf(".lds") <= 0)) {
            return null;
        }
        if ((url.indexOf("/v6/") > 0) || (url.indexOf("ULYST") > 0)) {
            return ("ULYST_1_1_" + contentId);
        }
        return null;
    }

    private static String getContentPathIdFromUrl(String url) {
        if ((url == null) ||  (url.indexOf("file://") < 0)) {
            return null;
        }
        String fileNamePrefix = "ULYST";
        String extractedFileName = "";
        int i=0;
        // extract file name

        if (url.indexOf("?") > 0) {
            url = url.substring(0, url.indexOf("?"));
        }

        // Any URL with PLYST_ or TLYST_ after position 0 maps to the shared "v4v5" key before any
        // ULYST parsing.
        if ((url.indexOf("PLYST_") > 0) || (url.indexOf("TLYST_") > 0)) {
            return "v4v5";
        }
        // The last path segment is used when it starts with ULYST. Otherwise the first segment
        // starting with ULYST is used. An empty last segment, as in a URL ending in "/", returns
        // null.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        if (fileName.trim().length() > 0) {
            if (fileName.startsWith("ULYST") == true) {
                extractedFileName = fileName;
            }
            else {
                // scan whole string to find
                String[] parts = url.split("/", 20);
                for (i = 0; i < parts.length; ++i) {
                    if (parts[i].startsWith(fileNamePrefix) == true) {
                        extractedFileName = parts[i];
                        break;
                    }
                }
            }

            // When no segment matched, the name is "", splitting gives [""], and the prefix test
            // fails, so the method returns null.
            String[] fileNameParts = extractedFileName.split("_", 10);
            if (fileNameParts[0].equals(fileNamePrefix)) {
              // At least four "_"-separated parts are needed. "ULYST_1_2" returns null, and parts
              // after the fourth are ignored.
              if (fileNameParts.length < 4) {
                   System.out.println("Invalid fileNameParts in getContentPathIdFromUrl");
                    return null;
              }
              String lastPart = fileNameParts[3];
              if (lastPart.indexOf("-") > 0) {
                  lastPart = lastPart.substring(0, lastPart.indexOf("-"));
              }
              return (fileNameParts[0] + "_" + fileNameParts[1] + "_" + fileNameParts[2] + "_" + lastPart);
            } else {
                System.out.println("Invalid filename prefix in getContentPathIdFromUrl");
                return null;
            }
        }
        return null;
    }

    /**
     * Maps a remote URL to the prefix given to native code. "/v4/" or "/v5/" gives "v4v5", and
     * "/v6/" gives four path segments. Any other URL gives null, which fetchHttpData answers with
     * 412.
     */
    private static String getContentPathPrefixFromUrl(String url) {
        if (url == null) {
            System.out.println("getContentPathPrefixFromUrl: invalid url");
            return null;
        }
        if (url.indexOf("/v4/") > 0) {
            return "v4v5";
        } else if (url.indexOf("/v5/") > 0) {
            return "v4v5";
        } else if (url.indexOf("/v6/") > 0) {
            String subUrl = url.substring(url.indexOf("/v6/") + 1);
            String parts[] = subUrl.split("/", 10);
            // At least seven parts are needed, meaning "v6" followed by six more segments. A
            // shorter path returns null.
            if (parts.length < 7) {
                System.out.println("getContentPathPrefixFromUrl: Failed to parse url");
                return null;
            }
            return (parts[2] + "/" + parts[3] + "/" + parts[4] + "/" + parts[5]);
        } else {
            System.out.println("getContentPathPrefixFromUrl: Invalid content url");
            return null;
        }
    }
}
