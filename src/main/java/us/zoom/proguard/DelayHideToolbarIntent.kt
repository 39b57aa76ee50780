package us.zoom.proguard

/**
 * Hides the toolbar after [delay] milliseconds.
 */
data class DelayHideToolbarIntent(val delay: Long)
