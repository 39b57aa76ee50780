package com.zalvotor.lstdrmv2;

import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Builds Widevine PSSH boxes for license requests.
 */
public class PsshUtils {
    /** Widevine header field numbers and the legacy algorithm value AESCTR. */
    private static final int FIELD_ALGORITHM = 1;
    /**
     * Protobuf field numbers, so they must not change.
     */
    private static final int FIELD_CONTENT_ID = 4;
    private static final int ALGORITHM_AESCTR = 1;

    /**
     * Returns, as Base64 text, a PSSH box whose data is a Widevine header carrying the content id;
     * the old format also names the AESCTR algorithm.
     */
    public static String createWidevinePsshBox(String contentId, boolean useOldFormat) throws IOException {
        // The header is protobuf. For content id "42" in the new format it is 0x22 0x02 '4' '2'.
        // The old format puts 0x08 0x01 in front.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(header);
        if (useOldFormat) {
            out.writeEnum(FIELD_ALGORITHM, ALGORITHM_AESCTR);
        }
        out.writeBytes(FIELD_CONTENT_ID, ByteString.copyFromUtf8(contentId));
        // CodedOutputStream buffers its writes. Without flush, toByteArray could miss the tail.
        out.flush();
        byte[] psshBox = PsshAtomUtil.buildPsshAtom(C.WIDEVINE_UUID, header.toByteArray());
        // DEFAULT breaks lines every 76 characters and ends with a newline.
        return Base64.encodeToString(psshBox, Base64.DEFAULT);
    }
}
