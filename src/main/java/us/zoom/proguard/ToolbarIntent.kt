package us.zoom.proguard

/**
 * What asks the meeting toolbar to show: an input, a request, or an event that restarts auto-hide.
 */
sealed class ToolbarIntent {
    /**
     * Data-free objects. A `when` over this sealed class needs all fifteen branches or an else.
     */
    object ShowOnClick : ToolbarIntent()
    object ShowOnTouch : ToolbarIntent()
    object ShowOnKeyEvent : ToolbarIntent()
    object ShowOnGesture : ToolbarIntent()
    object ShowOnLayoutChange : ToolbarIntent()
    object ShowOnFocus : ToolbarIntent()
    object ShowOnRequest : ToolbarIntent()
    object ShowOnAccessibility : ToolbarIntent()
    object ToolbarShown : ToolbarIntent()
    object UserActivity : ToolbarIntent()
    object GalleryScroll : ToolbarIntent()
    object PipViewClick : ToolbarIntent()
    object ViewModeChange : ToolbarIntent()
    object SceneChange : ToolbarIntent()
    object ShareStateChange : ToolbarIntent()
}
