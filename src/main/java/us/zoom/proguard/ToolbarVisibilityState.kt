package us.zoom.proguard

/**
 * A visibility the toolbar is to take. [delayHideInfo] is the delay before a hide, in
 * milliseconds, when the hide is to wait; [overlayView] shows the toolbar over the content.
 */
data class ToolbarVisibilityState(
    val show: Boolean,
    val toolbarEnabled: Boolean,
    val immediateHide: Boolean = false,
    val delayHideInfo: Long? = null,
    val overlayView: Boolean = false,
)
