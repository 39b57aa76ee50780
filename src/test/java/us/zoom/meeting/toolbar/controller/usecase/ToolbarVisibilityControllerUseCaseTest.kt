/*
 * Checks the toolbar visibility use case against a MeetingState whose flags each test sets
 * directly. Every use-case call returns a Flow of ToolbarVisibilityState, which states() collects
 * in full, so an empty list means nothing was emitted for that intent. The tests walk each gate in
 * turn: which show intents obey canShow or canShowOnRequest, and when hide and delayed hide are
 * skipped. They then cover how drive mode and a disabled toolbar change a visibility switch, and
 * which intents count as auto-hide triggers.
 */
package us.zoom.meeting.toolbar.controller.usecase

import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import us.zoom.proguard.DelayHideToolbarIntent
import us.zoom.proguard.HideToolbarIntent
import us.zoom.proguard.ShowToolbarWithAutoHideIntent
import us.zoom.proguard.ToolbarIntent
import us.zoom.proguard.ToolbarSwitchIntent
import us.zoom.proguard.ToolbarVisibilityRepository
import us.zoom.proguard.ToolbarVisibilityState

/** A meeting's toolbar state as the meeting screen would hand it in; each flag can be set. */
class MeetingState : ToolbarVisibilityRepository {
    /**
     * Defaults describe an enabled toolbar that may show and auto-hide, with no skips and no
     * driving, so each test flips only the flags it studies.
     */
    var toolbarEnabled = true
    var canShow = true
    var canShowOnRequest = true
    var skipHide = false
    var skipDelayHide = false
    var autoHide = true
    var driveMode = false
    var driveSceneActive = false
    var inDriveScene = false
    /**
     * Holds the last activity passed to attachActivity, which the attachment test compares by
     * identity.
     */
    var activity: FragmentActivity? = null

    override fun isToolbarEnabled() = toolbarEnabled
    override fun canShowToolbar() = canShow
    override fun canShowToolbarOnRequest() = canShowOnRequest
    override fun shouldSkipHide() = skipHide
    override fun shouldSkipDelayHide() = skipDelayHide
    override fun isAutoHideEnabled() = autoHide
    override fun isDriveModeEnabled() = driveMode
    override fun isDriveSceneActive() = driveSceneActive
    override fun isInDriveScene() = inDriveScene
    override fun attachActivity(activity: FragmentActivity) {
        this.activity = activity
    }
}

@RunWith(RobolectricTestRunner::class)
class ToolbarVisibilityControllerUseCaseTest {

    /**
     * One MeetingState per test, shared with the use case, so a flag set mid-test affects the very
     * next call.
     */
    private val repository = MeetingState()
    private val useCase = ToolbarVisibilityControllerUseCase(repository)

    /**
     * toList suspends until the Flow completes, and runBlocking lets a plain test wait for it.
     */
    private fun Flow<ToolbarVisibilityState>.states() = runBlocking { toList() }

    /**
     * The single state a show intent emits when every gate is open.
     */
    private val shown = listOf(ToolbarVisibilityState(show = true, toolbarEnabled = true))
    private val hidden = listOf(ToolbarVisibilityState(show = false, toolbarEnabled = true))

    @Test
    fun showToolbarAsksTheGateOfItsIntent() {
        // With canShow false, these six intents emit nothing while the two request intents still
        // show, until canShowOnRequest is also false.
        val inputs = listOf(ToolbarIntent.ShowOnClick, ToolbarIntent.ShowOnTouch, ToolbarIntent.ShowOnKeyEvent,
            ToolbarIntent.ShowOnGesture, ToolbarIntent.ShowOnLayoutChange, ToolbarIntent.ShowOnFocus)
        val requests = listOf(ToolbarIntent.ShowOnRequest, ToolbarIntent.ShowOnAccessibility)
        (inputs + requests).forEach { assertEquals(shown, useCase.showToolbar(it).states()) }

        repository.canShow = false
        inputs.forEach { assertEquals(emptyList<ToolbarVisibilityState>(), useCase.showToolbar(it).states()) }
        requests.forEach { assertEquals(shown, useCase.showToolbar(it).states()) }
        repository.canShowOnRequest = false
        requests.forEach { assertEquals(emptyList<ToolbarVisibilityState>(), useCase.showToolbar(it).states()) }

        // Both show gates are closed by now, yet UserActivity still emits show true, with
        // toolbarEnabled taken as false from the repository.
        repository.toolbarEnabled = false
        assertEquals(listOf(ToolbarVisibilityState(show = true, toolbarEnabled = false)),
            useCase.showToolbar(ToolbarIntent.UserActivity).states())
    }

    @Test
    fun hideToolbarHidesOnlyWithAutoHideAndNoSkip() {
        // ImmediateHide sets immediateHide on the hidden state; AutoHide emits the plain hidden
        // state.
        assertEquals(listOf(ToolbarVisibilityState(show = false, toolbarEnabled = true, immediateHide = true)),
            useCase.hideToolbar(HideToolbarIntent.ImmediateHide).states())
        assertEquals(hidden, useCase.hideToolbar(HideToolbarIntent.AutoHide).states())

        // With auto-hide off, both hide intents emit nothing; with it back on, skipHide still
        // blocks AutoHide.
        repository.autoHide = false
        assertEquals(emptyList<ToolbarVisibilityState>(), useCase.hideToolbar(HideToolbarIntent.ImmediateHide).states())
        assertEquals(emptyList<ToolbarVisibilityState>(), useCase.hideToolbar(HideToolbarIntent.AutoHide).states())
        repository.autoHide = true
        repository.skipHide = true
        assertEquals(emptyList<ToolbarVisibilityState>(), useCase.hideToolbar(HideToolbarIntent.AutoHide).states())
    }

    @Test
    fun refreshToolbarHidesInADriveSceneOnly() {
        // Outside a drive scene refresh emits nothing; inside one it emits the hidden state.
        assertEquals(emptyList<ToolbarVisibilityState>(), useCase.refreshToolbar().states())
        repository.inDriveScene = true
        assertEquals(hidden, useCase.refreshToolbar().states())
    }

    @Test
    fun delayHideToolbarCarriesTheDelayUnlessSkipped() {
        // The intent's 3000 ms comes back as delayHideInfo, and skipDelayHide makes the call emit
        // nothing.
        assertEquals(listOf(ToolbarVisibilityState(show = false, toolbarEnabled = true, delayHideInfo = 3000L)),
            useCase.delayHideToolbar(DelayHideToolbarIntent(3000L)).states())
        repository.skipDelayHide = true
        assertEquals(emptyList<ToolbarVisibilityState>(), useCase.delayHideToolbar(DelayHideToolbarIntent(3000L)).states())
    }

    @Test
    fun switchToolbarVisibilityFlipsOutsideDriving() {
        // With the toolbar enabled, a switch emits a single hide state.
        assertEquals(listOf(ToolbarVisibilityState(show = false, toolbarEnabled = true)),
            useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())

        repository.toolbarEnabled = false
        // With the toolbar disabled, the switch first shows it as an overlay, then emits a delayed
        // hide with the intent's 2000 ms and toolbarEnabled true; auto-hide off drops that second
        // state.
        assertEquals(listOf(ToolbarVisibilityState(show = true, toolbarEnabled = false, overlayView = true),
            ToolbarVisibilityState(show = false, toolbarEnabled = true, delayHideInfo = 2000L)),
            useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())
        repository.autoHide = false
        assertEquals(listOf(ToolbarVisibilityState(show = true, toolbarEnabled = false, overlayView = true)),
            useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())

        // With the toolbar still disabled and auto-hide off, each of driveMode, driveSceneActive
        // and inDriveScene alone turns the switch into this one hidden state.
        val drivingHidden = listOf(ToolbarVisibilityState(show = false, toolbarEnabled = false))
        repository.driveMode = true
        assertEquals(drivingHidden, useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())
        repository.driveMode = false
        repository.driveSceneActive = true
        assertEquals(drivingHidden, useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())
        repository.driveSceneActive = false
        repository.inDriveScene = true
        assertEquals(drivingHidden, useCase.switchToolbarVisibility(ToolbarSwitchIntent(2000L)).states())
    }

    @Test
    fun showToolbarWithAutoHideAddsTheDelayedHide() {
        // The shown state is followed by a hide delayed by the intent's 5000 ms; with auto-hide
        // off only the shown state remains.
        assertEquals(shown + ToolbarVisibilityState(show = false, toolbarEnabled = true, delayHideInfo = 5000L),
            useCase.showToolbarWithAutoHide(ShowToolbarWithAutoHideIntent(5000L)).states())
        repository.autoHide = false
        assertEquals(shown, useCase.showToolbarWithAutoHide(ShowToolbarWithAutoHideIntent(5000L)).states())
    }

    @Test
    fun autoHideTriggersAndActivityAttachment() {
        val triggers = listOf(ToolbarIntent.ToolbarShown, ToolbarIntent.UserActivity, ToolbarIntent.GalleryScroll,
            ToolbarIntent.PipViewClick, ToolbarIntent.ViewModeChange, ToolbarIntent.SceneChange,
            ToolbarIntent.ShareStateChange)
        // All seven intents count as auto-hide triggers, while ShowOnClick and ShowOnRequest do
        // not.
        triggers.forEach { assertTrue(useCase.isAutoHideTrigger(it)) }
        assertFalse(useCase.isAutoHideTrigger(ToolbarIntent.ShowOnClick))
        assertFalse(useCase.isAutoHideTrigger(ToolbarIntent.ShowOnRequest))

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        useCase.attachToActivity(activity)
        // assertSame checks that the repository holds the very instance passed in, not an equal
        // one.
        assertSame(activity, repository.activity)
    }
}
