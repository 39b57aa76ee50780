// Stand-in for the device's Widevine CDM under Robolectric, which has no MediaDrm of its own: a
// CDM that opens sessions and builds key requests from their init data, but holds no licence, so
// it restores no key set.
package cdm;

import android.media.MediaDrm;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final AtomicInteger lastSessionId = new AtomicInteger();

    @Implementation
    protected byte[] openSessionNative(int level) {
        return ByteBuffer.allocate(4).putInt(lastSessionId.incrementAndGet()).array();
    }

    /** The request carries the init data, as a real CDM's signed request carries the PSSH. */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
                                                HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        throw new IllegalArgumentException("No offline licence is stored under this key set id");
    }
}
