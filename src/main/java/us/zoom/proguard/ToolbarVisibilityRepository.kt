package us.zoom.proguard

import androidx.fragment.app.FragmentActivity

/**
 * The meeting's state that toolbar visibility depends on; the meeting screen hands it in.
 */
interface ToolbarVisibilityRepository {
    /**
     * Each call answers for the current moment. Nothing here promises answers stay fixed between
     * calls.
     */
    fun isToolbarEnabled(): Boolean
    fun canShowToolbar(): Boolean
    fun canShowToolbarOnRequest(): Boolean
    fun shouldSkipHide(): Boolean
    fun shouldSkipDelayHide(): Boolean
    fun isAutoHideEnabled(): Boolean
    fun isDriveModeEnabled(): Boolean
    fun isDriveSceneActive(): Boolean
    fun isInDriveScene(): Boolean
    fun attachActivity(activity: FragmentActivity)
}
