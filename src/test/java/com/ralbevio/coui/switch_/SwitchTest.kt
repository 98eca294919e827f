/*
 * Robolectric tests for the Compose Switch inside CouiTheme. The switch is bound to a
 * snapshot-state field that its callback both logs and updates, and is located in the semantics
 * tree by its toggleable state. It is driven with raw MotionEvents, so a tap and a drag both go
 * through the switch's own gesture handling before the reported state is checked.
 */
package com.ralbevio.coui.switch_

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.state.ToggleableState
import com.ralbevio.coui.theme.CouiTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SwitchTest {
    /**
     * 500 simulated milliseconds give time for recomposition and the thumb animation to finish.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * The ComposeView's first child is its compose root. single fails unless exactly one node
     * carries ToggleableState, so adding another toggleable to the content would break this
     * lookup.
     */
    private fun switchNode(view: ComposeView): SemanticsNode =
        (view.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(true)
            .single { SemanticsProperties.ToggleableState in it.config }

    /**
     * Because checked is snapshot state, a write from onCheckedChange recomposes the Switch with
     * the new value. asked keeps every value the switch requested, in order.
     */
    private var checked by mutableStateOf(false)
    private val asked = mutableListOf<Boolean>()

    private fun show(): ComposeView {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val view = ComposeView(activity).apply {
            setContent { CouiTheme { Switch(checked = checked, onCheckedChange = { asked += it; checked = it }) } }
        }
        activity.setContentView(view)
        settle()
        return view
    }

    /**
     * Every event keeps the gesture's downTime but takes the current event time. It then advances
     * about one 16ms frame, so the switch sees a timed sequence of moves.
     */
    private fun touch(view: ComposeView, downTime: Long, action: Int, x: Float, y: Float) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    @Test
    fun showsItsCheckedStateAndATapFlipsIt() {
        val view = show()
        assertEquals(ToggleableState.Off, switchNode(view).config[SemanticsProperties.ToggleableState])

        val center = switchNode(view).boundsInRoot.center
        val downTime = SystemClock.uptimeMillis()
        // A down and an up at the same point 50ms apart count as a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, center.x, center.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, center.x, center.y, 0))
        settle()

        // Exactly one request, for true, shows that the tap fired once and that settling did not
        // fire it again.
        assertEquals(listOf(true), asked)
        assertEquals(ToggleableState.On, switchNode(view).config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun aDragPastTheMiddleCommitsTheOtherSide() {
        val view = show()
        val bounds = switchNode(view).boundsInRoot
        val y = bounds.center.y
        val downTime = SystemClock.uptimeMillis()
        touch(view, downTime, MotionEvent.ACTION_DOWN, bounds.left + 4f, y)
        // Eight moves, each a tenth of the width further on. For example, with a width of 100 the
        // pointer runs from left+14 to left+84.
        for (step in 1..8) touch(view, downTime, MotionEvent.ACTION_MOVE, bounds.left + 4f + step * bounds.width / 10f, y)
        // The release at 80% of the width is past the middle, so the drag commits On. asked
        // holding a single true shows the moves themselves requested nothing.
        touch(view, downTime, MotionEvent.ACTION_UP, bounds.left + 4f + 0.8f * bounds.width, y)
        settle()

        assertEquals(listOf(true), asked)
        assertEquals(ToggleableState.On, switchNode(view).config[SemanticsProperties.ToggleableState])
    }
}
