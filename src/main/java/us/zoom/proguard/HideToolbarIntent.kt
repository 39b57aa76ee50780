package us.zoom.proguard

/**
 * What asks the meeting toolbar to hide: at once, or as auto-hide.
 */
sealed class HideToolbarIntent {
    /**
     * Single instances with no data; match them with `is` or ==.
     */
    object ImmediateHide : HideToolbarIntent()
    object AutoHide : HideToolbarIntent()
}
