/*
 * Drives the host views (a menu row, a plain menu, a confirm dialog and a loading dialog) through
 * Robolectric by sending real touch events and reading Compose semantics. Each test instance makes
 * its own recomposer on a broadcast frame clock, hangs it on the decor view, and advances time
 * only through idle, which pushes snapshot changes, sends one frame and moves the looper 16 ms.
 * roots collects every Compose root in the windows the window manager holds, find searches them
 * newest first for a text, and tap presses the middle of that text's node.
 */
package com.ralbevio.coui.host

import android.graphics.Color as AndroidColor
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.compositionContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.ralbevio.coui.menu.CouiMenuAnchor
import com.ralbevio.coui.menu.CouiMenuItem
import com.ralbevio.coui.menu.Menu
import com.ralbevio.coui.theme.CouiTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CouiHostViewsTest {
    // Compose's own frame clock and dispatcher are bound to the first test's Choreographer in this
    // JVM, so these views recompose on a recomposer of the test's own, run frame by frame below.
    private val frameClock = BroadcastFrameClock()
    /**
     * Effects run on the main looper, and withFrameNanos waits on frameClock, so nothing animates
     * until idle sends a frame.
     */
    private val effects = Handler(Looper.getMainLooper()).asCoroutineDispatcher() + frameClock
    /**
     * The recomposer's loop is launched on the same dispatcher, so it only makes progress while
     * the main looper is idled.
     */
    private val recomposer = Recomposer(effects).also { CoroutineScope(effects).launch { it.runRecomposeAndApplyChanges() } }
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().apply {
        // ComposeViews look up the view tree for a parent composition, so every view under this
        // decor, and windows that take their parent from it, recompose on this recomposer.
        window.decorView.compositionContext = recomposer
        setContentView(FrameLayout(this))
    }

    init {
        // Frames come only as the clock moves, so endless animations (the spinner, the popup's
        // position poll) cannot keep the looper busy at one instant.
        ShadowChoreographer.setPaused(true)
    }

    /**
     * JUnit makes a new instance for each test, so each recomposer is cancelled here to end the
     * loop launched at 790.
     */
    @After
    fun stopRecomposer() = recomposer.cancel()

    /** Frames 16 ms apart for [millis]. */
    private fun idle(millis: Int = 1000) = repeat(millis / 16) {
        // Pushes state written since the last frame to the recomposer, so the frame below sees it.
        Snapshot.sendApplyNotifications()
        // The clock takes nanoseconds, hence milliseconds times 1,000,000.
        frameClock.sendFrame(SystemClock.uptimeMillis() * 1_000_000)
        // Moves the looper clock 16 ms, so uptimeMillis grows frame by frame; idle() with 1000
        // gives 62 frames, idle(48) gives 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /** The Compose roots of the windows open now (the activity's, popups, dialogs), oldest first. */
    private fun roots(): List<ViewRootForTest> {
        // Stops at the first ViewRootForTest on each branch and does not look inside it.
        fun inside(view: View): List<ViewRootForTest> = when (view) {
            is ViewRootForTest -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { inside(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The window manager's shadow holds the activity's decor and every popup or dialog window
        // added after it.
        return Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.flatMap { inside(it) }
    }

    /** The text's node in the newest window that shows it. */
    private fun find(text: String): Pair<ViewRootForTest, SemanticsNode>? = roots().asReversed().firstNotNullOfOrNull { root ->
        root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?.let { root to it }
    }

    /** A finger down and up on the middle of the text's node. */
    private fun tap(text: String) {
        // Fails with the missing text in the message when no window shows it.
        val (root, node) = requireNotNull(find(text)) { "no \"$text\" on screen" }
        // The bounds are in the root's coordinates, so the events go straight to root.view without
        // any offset.
        val center = node.boundsInRoot.center
        val down = SystemClock.uptimeMillis()
        // Both events share one down time; the up comes 50 ms later after three frames, then a
        // full second lets open or close animations finish.
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        idle(48)
        root.view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, center.x, center.y, 0))
        idle()
    }

    /**
     * Row with values a and b, labelled Alpha and Beta, starting on a; the listener records each
     * value it gets and answers with accept.
     */
    private fun menuRow(accept: Boolean, picked: MutableList<String>) = CouiMenuRowView(activity).apply {
        setTitle("Voice provider")
        setItems(arrayOf("a", "b"), arrayOf("Alpha", "Beta"))
        setSelectedValue("a")
        setOnValueSelectedListener(object : CouiMenuRowView.OnValueSelectedListener {
            override fun onValueSelected(value: String): Boolean = accept.also { picked.add(value) }
        })
        // Replaces the activity's content with the row, so the activity's window has a single
        // Compose root.
        activity.setContentView(this)
        idle()
    }

    @Test
    fun menuRowListsItsItemsAndATapPicksOneAndCloses() {
        val picked = mutableListOf<String>()
        menuRow(accept = true, picked)
        assertNull(find("Beta"))
        tap("Voice provider")
        // The row shows only Alpha, so Beta can come only from the open menu.
        assertNotNull("the open menu lists the items", find("Beta"))
        tap("Beta")
        assertEquals(listOf("b"), picked)
        // Only the activity's own root is left.
        assertEquals("the menu's window is gone", 1, roots().size)
        // With the menu gone, the only Beta is the one on the row.
        assertNotNull("the row shows the new value", find("Beta"))
    }

    @Test
    fun refusingListenerKeepsTheOldValue() {
        val picked = mutableListOf<String>()
        menuRow(accept = false, picked)
        tap("Voice provider")
        tap("Beta")
        // The listener still hears b, but its false answer keeps Alpha on the row.
        assertEquals(listOf("b"), picked)
        assertEquals(1, roots().size)
        assertNull(find("Beta"))
        assertNotNull(find("Alpha"))
    }

    @Test
    fun menuOpensAtTheTouchPoint() {
        menuRow(accept = true, mutableListOf())
        val row = requireNotNull(find("Voice provider")).second.boundsInRoot
        tap("Voice provider")
        // The menu's header repeats the title; it starts at the finger, not below the row.
        val header = requireNotNull(find("Voice provider")).second.boundsInRoot
        // Example: a row from 0 to 100 with a tap at 50 needs the header top between 49 and 99.
        assertTrue("menu top ${header.top} near the touch at ${row.center.y}", header.top in row.center.y - 1f..row.bottom - 1f)
    }

    @Test
    fun itemWithChildrenOpensItsSecondLevel() {
        val child = CouiMenuItem("c", "Child one", false, emptyList())
        val items = arrayListOf(CouiMenuItem("p", "Parent", false, listOf(child)), CouiMenuItem("o", "Other", false, emptyList()))
        activity.setContentView(ComposeView(activity).apply {
            setContent {
                val anchor = CouiMenuAnchor(LocalView.current)
                // expanded = true opens the menu without a tap, so only the second level waits for
                // the tap on Parent.
                CouiTheme { Menu(expanded = true, onDismissRequest = {}, items = items, onItemClick = {}, anchor = anchor, headerTitle = null) }
            }
        })
        idle()
        // Before the tap only the first level is listed.
        assertNull(find("Child one"))
        tap("Parent")
        assertNotNull("the second level lists the children", find("Child one"))
    }

    @Test
    fun confirmDialogPositiveRunsItsActionAndDismisses() {
        var confirmed = false
        // Remove is the label tapped below, and the lambda after the colour and the false flag is
        // the action that tap must run.
        CouiConfirmDialog.show(activity, "Remove the band?", "It can be added again later.", "Cancel", "Remove", null,
            AndroidColor.RED, false, { confirmed = true }, null)
        idle()
        tap("Remove")
        assertTrue(confirmed)
        // The title is gone along with the dialog's window.
        assertNull("the dialog is gone", find("Remove the band?"))
    }

    @Test
    fun loadingDialogGoesAwayAfterDismiss() {
        val dialog = CouiLoadingDialog.show(activity, false)
        idle()
        // The loading dialog shows this fixed text while open.
        assertNotNull(find("正在添加到健康…"))
        dialog.dismiss()
        idle()
        assertNull(find("正在添加到健康…"))
    }
}
