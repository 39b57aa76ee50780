/*
 * Downloads an offline Widevine license with ExoPlayer's OfflineLicenseHelper and later checks how
 * long the stored license remains usable. The download sends the token and envelope as HTTP
 * headers and returns the key set id as Base64, which validation decodes again. Each method
 * creates and releases its own helper and reports results as error codes with optional traces
 * instead of throwing.
 */
package com.zalvotor.lstdrmv2;

import android.util.Base64;
import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WidevineLicense {
    private ReactApplicationContext reactContext = null;

    /**
     * Result of a download: the Base64 key set id on success, null otherwise; exceptionTrace is
     * set only when an exception was caught.
     */
    static class WidevineLicenseData
    {
        String offlineKeySetIdStr;
        int errorCode;
        String exceptionTrace;

        WidevineLicenseData(String _keySet, int _code, String _extStr)
        {
            offlineKeySetIdStr = _keySet;
            errorCode = _code;
            exceptionTrace = _extStr;
        }
    }

    /**
     * Result of a validation check: an error code, with a text reason or stack trace whenever the
     * code is not success.
     */
    static class WidevineLicenseValidationData
    {
        int errorCode;
        String exceptionTrace;

        WidevineLicenseValidationData(int _code, String _extStr)
        {
            errorCode = _code;
            exceptionTrace = _extStr;
        }
    }

    public WidevineLicenseData downloadWidevineLicense(String licenseServerUrl,
                                                       String envlp, String licenseToken, String contentId, String psshStr,
                                                       String mimeType, boolean useOldFormat)
    {
        // Input is rejected only when contentId is null and either psshStr or mimeType is null; a
        // non-null contentId lets the call continue even with no PSSH, and then initData stays
        // null.
        if ((null == psshStr || null == mimeType) && (null == contentId))
    {
        return new WidevineLicenseData(null, LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS, null);
    }
        byte[] initData = null;
        if(null != psshStr)
        {
            try
            {
                // The PSSH builder returns Base64 text, decoded here into the raw init data bytes;
                // any failure in either step returns ERR_PSSH_CREATE_FAIL with the trace.
                String lstPsshHeader = PsshUtils.createWidevinePsshBox(psshStr, useOldFormat);
                initData = Base64.decode(lstPsshHeader, Base64.DEFAULT);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return new WidevineLicenseData(null, LstDrmv2Module.ERR_PSSH_CREATE_FAIL, getStackTrace(e));
            }
        }
        // Declared outside the try so the finally block can release the helper on every exit after
        // it is created.
        OfflineLicenseHelper drmHelper = null;
        try
        {
            final DefaultHttpDataSource.Factory respDataSrcFactory = new DefaultHttpDataSource.Factory();
            respDataSrcFactory.setUserAgent("Acme Android App");
            // Add the license token and envelope in the license request headers
            Map<String,String> requestProperties = new HashMap<String, String>();
            // Every request from this factory carries these three headers; a null token or
            // envelope is put in the map as given.
            requestProperties.put("x-lrtoken", licenseToken);
            requestProperties.put("x-lenvelope", envlp);
            requestProperties.put("x-lraw", "1");
            respDataSrcFactory.setDefaultRequestProperties(requestProperties);
            // Create the data source for receiving the license
            respDataSrcFactory.createDataSource();

            // Create scheme
            final DrmInitData.SchemeData schemeData = new DrmInitData.SchemeData(C.WIDEVINE_UUID, licenseServerUrl, mimeType, initData);
            // Set the scheme data to the format
            ArrayList<DrmInitData.SchemeData> schemeDataList = new ArrayList<>();
            schemeDataList.add(schemeData);
            // The single Widevine scheme entry is wrapped with scheme type cenc; the Format built
            // from it carries only this DRM data.
            DrmInitData drmInitData = new DrmInitData(C.CENC_TYPE_cenc, schemeDataList);

            DrmSessionEventListener.EventDispatcher eventDisp = new DrmSessionEventListener.EventDispatcher();

            // For Offline Download, create instance for widevine
            // The helper gets this factory, so the headers above apply to its license requests.
            drmHelper = OfflineLicenseHelper.newWidevineInstance(licenseServerUrl, respDataSrcFactory, eventDisp);

            // create a drm format to download license
            Format drmFormat = new Format.Builder()
                    .setDrmInitData(drmInitData)
                    .build();

            // create a key set id from response
            // KeySetId containing the offline license
            byte[] keySetId = drmHelper.downloadLicense(drmFormat);
            // A null or zero-length key set id counts as a failed download; the helper is still
            // released by the finally block.
            if (!(null != keySetId && keySetId.length > 0))
            {
                return new WidevineLicenseData(null, LstDrmv2Module.ERR_INVALID_OFFLINE_LIC_KEYSET_ID, null);
            }
            // Base64.DEFAULT may insert line breaks; isWidevineLicenseValid decodes with the same
            // flag, so the string round-trips.
            String contentLicenseBase64KeySetIdStr = Base64.encodeToString(keySetId, Base64.DEFAULT);
            return new WidevineLicenseData(contentLicenseBase64KeySetIdStr, LstDrmv2Module.DRM_SUCCESS_CODE, null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new WidevineLicenseData(null, LstDrmv2Module.ERR_DOWNLOAD_LICENSE_EXCEPTION, getStackTrace(e));
        }
        finally
        {
            if (null != drmHelper)
            {
                drmHelper.release();
            }
        }
    }

    /**
     * Checks locally whether a stored license still has enough time left; returns
     * DRM_SUCCESS_CODE, ERR_LICENSE_EXPIRED, or an input or exception error code.
     */
    public WidevineLicenseValidationData isWidevineLicenseValid(String offlineKeysetIdStr) {

        if (null == offlineKeysetIdStr) {
            return new WidevineLicenseValidationData(LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS, "offlineKeysetIdStr is null");
        }

        OfflineLicenseHelper drmHelper = null;
        try {
            // decode the id and get the duration of offline license availability
            byte[] keySetId = Base64.decode(offlineKeysetIdStr, Base64.DEFAULT);
            // Malformed Base64 throws and is reported as ERR_VALIDATE_LICENSE_EXCEPTION; only a
            // string that decodes to no bytes reaches this branch.
            if (!(null != keySetId && keySetId.length > 0))
            {
                return new WidevineLicenseValidationData(LstDrmv2Module.ERR_INVALID_INPUT_PARAMETERS, "Base64.decode of offlineKeysetIdStr failed");
            }

            final DefaultHttpDataSource.Factory respDataSrcFactory =
                    new DefaultHttpDataSource.Factory();

            DrmSessionEventListener.EventDispatcher eventDisp = new DrmSessionEventListener.EventDispatcher();

            // For Offline Download, create instance for widevine
            // The URL is only a placeholder; reading the remaining duration from a stored key set
            // id is local and makes no license request.
            drmHelper = OfflineLicenseHelper.newWidevineInstance("https://unused", respDataSrcFactory, eventDisp);

            // Get the duration Pair
            Pair<Long, Long> durationLic = drmHelper.getLicenseDurationRemainingSec(keySetId);
            final int SEC24H = 86400; // 24 hours in seconds
            final int PLAYBACK_DUR = 3600; // Minimum remaining playback duration in seconds
            // Both checks are strict: the license must have more than 24 hours left and playback
            // more than one hour. Example: 90000 and 7200 seconds pass, while exactly 86400
            // license seconds fails as expired.
            if(durationLic.first > SEC24H && durationLic.second > PLAYBACK_DUR) {
                System.out.println("Lst Widevine license valid for " + durationLic.first + " seconds");
                System.out.println("Lst Widevine playback valid for " + durationLic.second + " seconds");
                return new WidevineLicenseValidationData(LstDrmv2Module.DRM_SUCCESS_CODE, null);
            } else
            {
                return new WidevineLicenseValidationData(LstDrmv2Module.ERR_LICENSE_EXPIRED, "Widevine License expired");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new WidevineLicenseValidationData(LstDrmv2Module.ERR_VALIDATE_LICENSE_EXCEPTION, getStackTrace(e));
        } finally {
            if (null != drmHelper) {
                drmHelper.release();
            }
        }
    }

    /**
     * Renders the full stack trace, including causes, into one string so it can travel in the
     * result objects' exceptionTrace field.
     */
    private String getStackTrace(Throwable throwable)
    {
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        throwable.printStackTrace(printWriter);
        return writer.toString();
    }
}
