package us.zoom.proguard;

import us.zoom.zmsg.ptapp.mgr.MMPrivateStickerMgr;

/**
 * The messaging host that features are built on; the app hands in its instance.
 */
public interface v34 {
    /** The host's messenger settings. */
    Messenger M0();

    /** The sticker manager, or null when the engine has none. */
    MMPrivateStickerMgr I();

    /**
     * A single-method interface, so a Kotlin lambda can implement it.
     */
    interface Messenger {
        boolean isCustomEmojiEnable();
    }
}
