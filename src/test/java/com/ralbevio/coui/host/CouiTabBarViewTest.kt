/*
 * Robolectric tests for the coui tab bar. Each test builds a bar over a tall nested scroll view
 * that serves as its backdrop, gives it its menu and then the test's own setup, and lays both out
 * in one activity. Selection is then driven through check and through the bar's listener, and the
 * right action is hit with raw touch events so that the bar's own hit testing is exercised.
 */
package com.ralbevio.coui.host

import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import io.github.dorrovio.mibandoplusbridge.fly.R
import io.github.dorrovio.mibandoplusbridge.fly.ui.CouiNestedScrollView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouiTabBarViewTest {
    /**
     * The setUp block runs after setMenu, so it sees the menu's tabs. The 4000px child makes the
     * scroll view scrollable behind the bar. Idling the main looper for a simulated second lets
     * layout and any posted work finish before the bar is returned.
     */
    private fun show(setUp: CouiTabBarView.() -> Unit): CouiTabBarView {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val scroll = CouiNestedScrollView(activity)
        scroll.addView(View(activity).apply { minimumHeight = 4000 })
        val bar = CouiTabBarView(activity, null)
        bar.backdropSource = scroll
        bar.setMenu()
        bar.setUp()
        activity.setContentView(FrameLayout(activity).apply {
            addView(scroll)
            addView(bar)
        })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return bar
    }

    @Test
    fun menuSelectsTheDeviceTabAndCheckSelectsAnother() {
        val selected = ArrayList<Int>()
        // The listener is attached only after setMenu has already picked tab_device. That first
        // selection is therefore not recorded, and selected holds only what check adds.
        val bar = show { setOnTabSelectedListener { selected += it } }
        assertEquals(R.id.tab_device, bar.getSelectedId())
        bar.check(R.id.tab_tools)
        assertEquals(listOf(R.id.tab_tools), selected)
        assertEquals(R.id.tab_tools, bar.getSelectedId())
    }

    @Test
    fun tapOnTheRightActionRunsItsListener() {
        var clicks = 0
        val bar = show {
            setRightAction(Color.BLUE)
            setRightActionVisible(true)
            setOnRightActionClickListener { clicks++ }
        }
        // The action is the bar's last 56dp node, 12dp in from the right and bottom edges.
        val offset = 40 * bar.resources.displayMetrics.density
        val x = bar.width - offset
        val y = bar.height - offset
        val time = SystemClock.uptimeMillis()
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        // The click is posted from ACTION_UP, so the looper must run before the count is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, clicks)
    }
}
