package com.zipow.videobox.emoji;

/**
 * Emoji parsing; its special categories name the emoji that are not Unicode ones.
 */
public class EmojiParseHandler {
    /**
     * The one category for emoji that are not Unicode.
     */
    public enum SpecialCategory {
        CustomEmoji
    }
}
