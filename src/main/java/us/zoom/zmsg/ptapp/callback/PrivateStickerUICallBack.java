package us.zoom.zmsg.ptapp.callback;

import com.zipow.videobox.ptapp.IMProtos;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the messaging engine's private sticker events to every registered listener.
 */
public class PrivateStickerUICallBack {
    /**
     * One process-wide instance. Listeners stay registered until removed, so every add needs a
     * matching remove.
     */
    private static final PrivateStickerUICallBack instance = new PrivateStickerUICallBack();

    /**
     * A listener can remove itself or others during delivery without error. Adding the same
     * listener twice delivers to it twice.
     */
    private final List<SimpleZoomPrivateStickerUIListener> listeners = new CopyOnWriteArrayList<>();

    public static PrivateStickerUICallBack getInstance() {
        return instance;
    }

    public void addListener(SimpleZoomPrivateStickerUIListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SimpleZoomPrivateStickerUIListener listener) {
        listeners.remove(listener);
    }

    /** Called by the engine when a custom-emoji search comes back. */
    public void OnSearchCustomEmojis(String searchKey, int ret, String modifiedSearchKey,
                                     IMProtos.StickerInfoList voStickerInfos) {
        // Delivery happens on the caller's thread, in the order listeners were added.
        for (SimpleZoomPrivateStickerUIListener listener : listeners) {
            listener.OnSearchCustomEmojis(searchKey, ret, modifiedSearchKey, voStickerInfos);
        }
    }

    /** A listener that ignores every event it does not override. */
    public static class SimpleZoomPrivateStickerUIListener {
        public void OnSearchCustomEmojis(String searchKey, int ret, String modifiedSearchKey,
                                         IMProtos.StickerInfoList voStickerInfos) {
        }
    }
}
