/*
 * Turns toolbar intents into cold flows of ToolbarVisibilityState, asking
 * ToolbarVisibilityRepository whether each request may go ahead. Each flow emits nothing when the
 * request is skipped, so a collector sees no state change; otherwise it emits one state, or two
 * when a show is followed by a delayed hide. The repository is the only shared state, and most
 * checks run when the flow is collected rather than when the method is called. attachToActivity
 * hands an activity to that repository.
 */
package us.zoom.meeting.toolbar.controller.usecase

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import us.zoom.proguard.DelayHideToolbarIntent
import us.zoom.proguard.HideToolbarIntent
import us.zoom.proguard.Logger
import us.zoom.proguard.ShowToolbarWithAutoHideIntent
import us.zoom.proguard.ToolbarIntent
import us.zoom.proguard.ToolbarSwitchIntent
import us.zoom.proguard.ToolbarVisibilityRepository
import us.zoom.proguard.ToolbarVisibilityState

/**
 * 工具栏可见性控制用例：处理并定义出工具栏可见性状态
 */
internal class ToolbarVisibilityControllerUseCase(
    private val toolbarVisibilityRepository: ToolbarVisibilityRepository,
) {

    companion object {
        private const val TAG = "ToolbarVisibilityControllerUseCase"
    }

    /**
     * Read again on each access, so every emitted state carries the repository's value at emission
     * time.
     */
    private val isEnabled: Boolean
        get() = toolbarVisibilityRepository.isToolbarEnabled()

    /**
     * 显示工具栏
     */
    fun showToolbar(intent: ToolbarIntent): Flow<ToolbarVisibilityState> = flow {

        // Touch, click, key, gesture, layout and focus intents are gated by canShowToolbar;
        // request and accessibility intents use canShowToolbarOnRequest; any other intent is never
        // skipped.
        val skip = when (intent) {
            is ToolbarIntent.ShowOnClick, is ToolbarIntent.ShowOnTouch, is ToolbarIntent.ShowOnKeyEvent, is ToolbarIntent.ShowOnGesture, is ToolbarIntent.ShowOnLayoutChange, is ToolbarIntent.ShowOnFocus -> {
                !toolbarVisibilityRepository.canShowToolbar()
            }

            is ToolbarIntent.ShowOnRequest, is ToolbarIntent.ShowOnAccessibility -> {
                !toolbarVisibilityRepository.canShowToolbarOnRequest()
            }

            else -> {
                // 对于其他类型的Intent，默认不跳过处理
                false
            }
        }

        Logger.e(TAG, "[showToolbar] intent:$intent, skip:$skip")

        // Returning before emit completes the flow empty, leaving the toolbar as it was.
        if (skip) {
            return@flow
        }

        emit(
            ToolbarVisibilityState(
                show = true,
                toolbarEnabled = isEnabled,
            )
        )
    }

    /**
     * 隐藏工具栏
     */
    fun hideToolbar(intent: HideToolbarIntent): Flow<ToolbarVisibilityState> = flow {

        // This repository veto applies to every hide intent, whatever its type.
        var skip = toolbarVisibilityRepository.shouldSkipHide()
        var shouldImmediateHide = false

        when (intent) {
            is HideToolbarIntent.ImmediateHide -> {
                // With auto-hide disabled, both ImmediateHide and AutoHide are skipped, so only
                // other intent types can still emit a hide.
                if (!toolbarVisibilityRepository.isAutoHideEnabled()) skip = true
                shouldImmediateHide = true
            }

            is HideToolbarIntent.AutoHide -> {
                if (!toolbarVisibilityRepository.isAutoHideEnabled()) skip = true
            }

            else -> {
                // 对于其他类型的Intent保持shouldImmediateHide为false
            }
        }
        Logger.e(TAG, "[hideToolbar] intent:$intent, skip:$skip")
        if (skip) {
            return@flow
        }

        emit(
            ToolbarVisibilityState(
                show = false,
                toolbarEnabled = isEnabled,
                immediateHide = shouldImmediateHide
            )
        )
    }

    /**
     * The log runs at call time, but the drive-scene check runs only when the flow is collected;
     * outside a drive scene the flow is empty.
     */
    fun refreshToolbar(): Flow<ToolbarVisibilityState> {
        Logger.e(TAG, "[refreshToolbar]")
        return flow {
            if (toolbarVisibilityRepository.isInDriveScene()) {
                emit(
                    ToolbarVisibilityState(
                        show = false,
                        toolbarEnabled = isEnabled
                    )
                )
            }
        }
    }

    /**
     * 延时隐藏工具栏
     */
    fun delayHideToolbar(intent: DelayHideToolbarIntent): Flow<ToolbarVisibilityState> = flow {
        // When not skipped, the intent's delay is passed through unchanged as delayHideInfo.
        val skip = toolbarVisibilityRepository.shouldSkipDelayHide()
        Logger.e(TAG, "[delayHideToolbar] intent:$intent, skip:$skip")
        if (skip) {
            return@flow
        }
        emit(
            ToolbarVisibilityState(
                show = false,
                toolbarEnabled = isEnabled,
                delayHideInfo = intent.delay
            )
        )
    }

    /**
     * 切换工具栏显示/隐藏
     */
    fun switchToolbarVisibility(intent: ToolbarSwitchIntent): Flow<ToolbarVisibilityState> = flow {

        // If any of the three drive checks is true, the state is forced to hidden and the intent's
        // delay is not used.
        if (toolbarVisibilityRepository.isDriveModeEnabled()
            || toolbarVisibilityRepository.isDriveSceneActive()
            || toolbarVisibilityRepository.isInDriveScene()
        ) {
            Logger.e(TAG, "[switchToolbarVisibility] in drive scene")
            emit(
                ToolbarVisibilityState(
                    show = false,
                    toolbarEnabled = isEnabled,
                )
            )
            return@flow
        }

        // The toggle is derived from isEnabled, not from the current visibility. If isEnabled is
        // false, it emits show=true, toolbarEnabled=false and overlayView=true. If isEnabled is
        // true, it emits show=false, toolbarEnabled=true and overlayView=false.
        val newVisibility = !isEnabled
        emit(
            ToolbarVisibilityState(
                show = newVisibility,
                toolbarEnabled = !newVisibility,
                overlayView = newVisibility,
            )
        )

        // 显示工具栏且开启自动隐藏时，追加延时隐藏状态
        if (newVisibility && toolbarVisibilityRepository.isAutoHideEnabled()) {
            // This follow-up state sets toolbarEnabled to true directly instead of reading
            // isEnabled, and it is emitted only after a show.
            emit(
                ToolbarVisibilityState(
                    show = false,
                    toolbarEnabled = true,
                    delayHideInfo = intent.delay
                )
            )
        }
    }

    /**
     * 显示工具栏，并在开启自动隐藏时追加延时隐藏状态
     */
    fun showToolbarWithAutoHide(intent: ShowToolbarWithAutoHideIntent): Flow<ToolbarVisibilityState> {
        // Logged when called. The show state below is emitted without any canShowToolbar check.
        Logger.e(TAG, "[showToolbarWithAutoHide] intent:${intent}")
        return flow {
            emit(
                ToolbarVisibilityState(
                    show = true,
                    toolbarEnabled = isEnabled
                )
            )

            // 开启自动隐藏时，追加延时隐藏状态
            if (toolbarVisibilityRepository.isAutoHideEnabled()) {
                emit(
                    ToolbarVisibilityState(
                        show = false,
                        toolbarEnabled = isEnabled,
                        delayHideInfo = intent.delay
                    )
                )
            }
        }
    }

    /**
     * 判断是否是自动隐藏触发事件
     */
    fun isAutoHideTrigger(intent: ToolbarIntent): Boolean = intent is ToolbarIntent.ToolbarShown
            || intent is ToolbarIntent.UserActivity
            || intent is ToolbarIntent.GalleryScroll
            || intent is ToolbarIntent.PipViewClick
            || intent is ToolbarIntent.ViewModeChange
            || intent is ToolbarIntent.SceneChange
            || intent is ToolbarIntent.ShareStateChange

    /**
     * 注入 Activity 上下文到 Repository
     */
    fun attachToActivity(fragmentActivity: FragmentActivity) {
        // Only forwards the activity to the repository; nothing in this class reads it.
        toolbarVisibilityRepository.attachActivity(fragmentActivity)
    }
}
