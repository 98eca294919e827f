/*
 * Robolectric tests for the coui top bar tied to a nested scroll view. A shared fixture lays the
 * bar out at its expanded height over 10,000px of scroll content. One test reads the bar's private
 * collapse state by reflection as the scroll moves, and the other taps the back button with raw
 * touch events.
 */
package com.ralbevio.coui.host

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState
import io.github.dorrovio.mibandoplusbridge.fly.ui.CouiNestedScrollView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouiTopBarViewTest {
    private val scroll: CouiNestedScrollView
    private val bar: CouiTopBarView

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh activity, bar and
     * scroll position.
     */
    init {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        scroll = CouiNestedScrollView(activity)
        scroll.addView(View(activity).apply { minimumHeight = 10_000 })
        bar = CouiTopBarView(activity, scroll)
        activity.setContentView(FrameLayout(activity).apply {
            addView(scroll)
            // Fixing the bar's height at expandedHeightPx makes the collapsible range exactly
            // expandedHeightPx minus collapsedHeightPx, which the collapse test relies on.
            addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, bar.expandedHeightPx()))
        })
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun collapsedFraction(): Float {
        // appBarState is private and is read by reflection. Renaming the field or changing its
        // type breaks this helper at run time, not at compile time.
        val field = CouiTopBarView::class.java.getDeclaredField("appBarState").apply { isAccessible = true }
        return (field.get(bar) as CouiCollapsingAppBarState).collapsedFraction
    }

    @Test
    fun collapseFollowsTheScrollViewPastTheCollapsibleHeight() {
        val collapsible = bar.expandedHeightPx() - bar.collapsedHeightPx()
        assertEquals(0f, collapsedFraction(), 0f)
        // Half the collapsible distance should give about half collapsed. For example, with 100px
        // collapsible, scrollTo(0, 50) gives 0.5. Scrolling twice the range must clamp to exactly
        // 1.
        scroll.scrollTo(0, collapsible / 2)
        idle()
        assertEquals(0.5f, collapsedFraction(), 0.01f)
        scroll.scrollTo(0, collapsible * 2)
        idle()
        assertEquals(1f, collapsedFraction(), 0f)
    }

    @Test
    fun tapOnTheBackButtonRunsItsListener() {
        var clicks = 0
        bar.setBackVisible(true)
        bar.setOnBackClickListener { clicks++ }
        idle()
        // The 40dp button sits at the start of the 52dp collapsed row.
        val density = bar.resources.displayMetrics.density
        val time = SystemClock.uptimeMillis()
        // 20dp is half the 40dp button and 26dp is half the 52dp row, so both events land on the
        // button's centre.
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20 * density, 26 * density, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 20 * density, 26 * density, 0))
        idle()
        assertEquals(1, clicks)
    }
}
