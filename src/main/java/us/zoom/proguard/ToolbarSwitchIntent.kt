package us.zoom.proguard

/**
 * Flips the toolbar; when that shows it, auto-hide follows after [delay] milliseconds.
 */
data class ToolbarSwitchIntent(val delay: Long)
