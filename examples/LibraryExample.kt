/*
 * Exercises three library parts in one Robolectric test with native graphics and prints what each
 * returns. The toolbar use case's flows are each collected to a list. The two bindings are
 * inflated from the application context, their texts are printed, and their roots are drawn to PNG
 * through draw. A three-entry sticker catalogue backs a CustomEmojiSearcher through an anonymous
 * v34. The search is scheduled, and the main looper is advanced 500 ms before the searcher is
 * unregistered, so tasks posted for that window run while it is still registered.
 */
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import com.zipow.videobox.ptapp.IMProtos
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import us.zoom.meeting.toolbar.controller.usecase.MeetingState
import us.zoom.meeting.toolbar.controller.usecase.ToolbarVisibilityControllerUseCase
import us.zoom.proguard.ActivityStarredBinding
import us.zoom.proguard.CustomEmojiSearcher
import us.zoom.proguard.PhoneIndiaKycBinding
import us.zoom.proguard.ShowToolbarWithAutoHideIntent
import us.zoom.proguard.ToolbarIntent
import us.zoom.proguard.ToolbarSwitchIntent
import us.zoom.proguard.v34
import us.zoom.zmsg.ptapp.mgr.MMPrivateStickerMgr

/**
 * The us.zoom library parts as an app uses them: the toolbar use case's flows, both view bindings
 * drawn into PNG files under target/, and a custom-emoji search.
 * Run with: mvn -B test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryExample {

    /**
     * Renders a view offline. The width is fixed at 720 px and the height may reach at most 400
     * px. The bitmap takes the measured height, so a layout measured at 250 px tall yields a 720
     * by 250 image.
     */
    private fun draw(view: View, name: String) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST))
        // Layout needs the size that measure just computed. measuredHeight is 0 until measure
        // runs, and a zero height makes createBitmap throw.
        view.layout(0, 0, 720, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(720, view.measuredHeight, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // This relative path resolves against the working directory, so the target directory must
        // already exist or opening the stream throws.
        val file = File("target/$name.png")
        // use closes the stream even if compress fails; PNG is lossless, so the quality of 100 has
        // no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("drew ${file.absolutePath}")
    }

    @Test
    fun run() {
        println("== Toolbar visibility")
        // A meeting whose toolbar is enabled, with auto-hide on and no drive mode.
        val useCase = ToolbarVisibilityControllerUseCase(MeetingState())
        // runBlocking lets the test thread call the suspending functions. Each toList waits for
        // its flow to complete, so a flow that never completes blocks here.
        runBlocking {
            println("showToolbar(ShowOnClick): ${useCase.showToolbar(ToolbarIntent.ShowOnClick).toList()}")
            println("switchToolbarVisibility: ${useCase.switchToolbarVisibility(ToolbarSwitchIntent(3000)).toList()}")
            println("showToolbarWithAutoHide: ${useCase.showToolbarWithAutoHide(ShowToolbarWithAutoHideIntent(3000)).toList()}")
        }
        println("isAutoHideTrigger(UserActivity): ${useCase.isAutoHideTrigger(ToolbarIntent.UserActivity)}")

        println("== View bindings")
        val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())
        val starred = ActivityStarredBinding.inflate(inflater)
        println("ActivityStarredBinding: title \"${starred.txtTitle.text}\", tabs \"${starred.zmStarredRadioBtn1.text}\" and \"${starred.zmStarredRadioBtn2.text}\"")
        draw(starred.root, "activity_starred")
        val kyc = PhoneIndiaKycBinding.inflate(inflater)
        println("PhoneIndiaKycBinding: \"${kyc.txtAlert.text}\" \"${kyc.txtTry.text}\"")
        draw(kyc.root, "layout_zm_phone_india_kyc")

        println("== Custom-emoji search")
        val catalogue = listOf("smile" to "f1", "smirk" to "f2", "wave" to "f3").map { (name, fileId) ->
            IMProtos.StickerInfo.newBuilder().setEmojiName(name).setFileId(fileId).build()
        }
        val stickerMgr = MMPrivateStickerMgr(catalogue)
        val searcher = CustomEmojiSearcher(object : v34 {
            override fun M0() = v34.Messenger { true }
            override fun I() = stickerMgr
        }).register()
            .setFilterSource(object : CustomEmojiSearcher.FilterSource {
                override fun getSearchType() = 4
                override fun getFilter() = "smi"
            })
            .setResultCallback { results -> results.forEach { println("found $it") } }
        searcher.scheduleSearch("smi")
        // Advances the paused main looper by 500 ms, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        searcher.unregister()
    }
}
