// Stand-in for the messaging engine's private sticker manager and its server's custom-emoji
// search: it searches the catalogue of stickers that the host hands it.
package us.zoom.zmsg.ptapp.mgr;

import android.os.Handler;
import android.os.Looper;

import com.zipow.videobox.ptapp.IMProtos;

import java.util.List;
import java.util.UUID;

import us.zoom.zmsg.ptapp.callback.PrivateStickerUICallBack;

public class MMPrivateStickerMgr {
    private final List<IMProtos.StickerInfo> catalogue;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MMPrivateStickerMgr(List<IMProtos.StickerInfo> catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Starts a search for the stickers whose name contains the value of the filter's name
     * attribute (type 1), at most pageSize of them, and returns its request id; the result comes
     * later, on the main thread, through PrivateStickerUICallBack.OnSearchCustomEmojis.
     */
    public String searchCustomEmojiFromWeb(IMProtos.CustomEmojiSearchFilter filter) {
        final String requestId = UUID.randomUUID().toString();
        String value = "";
        for (IMProtos.CustomEmojiSearchAttribute attribute : filter.getSearchAtrributesList()) {
            if (attribute.getType() == 1) {
                value = attribute.getValue();
            }
        }
        final String searchValue = value;
        final IMProtos.StickerInfoList.Builder result = IMProtos.StickerInfoList.newBuilder();
        for (IMProtos.StickerInfo sticker : catalogue) {
            if (result.getStickersCount() < filter.getPageSize() && sticker.getEmojiName().contains(searchValue)) {
                result.addStickers(sticker);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PrivateStickerUICallBack.getInstance().OnSearchCustomEmojis(requestId, 0, searchValue, result.build());
            }
        });
        return requestId;
    }
}
