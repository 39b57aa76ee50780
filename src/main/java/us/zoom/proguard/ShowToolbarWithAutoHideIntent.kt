package us.zoom.proguard

/**
 * Shows the toolbar; auto-hide follows after [delay] milliseconds.
 */
data class ShowToolbarWithAutoHideIntent(val delay: Long)
