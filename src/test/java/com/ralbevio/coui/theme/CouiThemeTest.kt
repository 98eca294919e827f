/*
 * Robolectric tests for CouiTheme. One checks that Text reports its laid-out line count through a
 * callback. The other checks that colorSchemeFor returns the supplied scheme for the theme's own
 * darkness and the Dark preset for the other, while CouiTheme.colorScheme keeps the supplied one.
 */
package com.ralbevio.coui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CouiThemeTest {
    /**
     * Idling runs the first composition and layout, so the values captured inside content are set
     * before the assertions read them.
     */
    private fun show(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContentView(ComposeView(activity).apply { setContent(content) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun rowTextReportsItsLineCount() {
        var lines = 0
        // A short title at the activity's default width lays out on one line, so the callback
        // reports 1.
        show { CouiTheme { Text(text = "Sleep protection", kind = CouiTextKind.ItemTitle, color = Color.Black, onLineCount = { lines = it }) } }
        assertEquals(1, lines)
    }

    @Test
    fun schemeForTheOtherDarknessIsItsPreset() {
        // A freshly built scheme can be told apart from any preset by identity alone.
        val own = CouiColorScheme(0, 0, 0, 0, 0, 0, 0, 0)
        val seen = arrayOfNulls<CouiColorScheme>(3)
        show {
            CouiTheme(dark = false, colors = own) {
                seen[0] = colorSchemeFor(false)
                seen[1] = colorSchemeFor(true)
                seen[2] = CouiTheme.colorScheme
            }
        }
        // assertSame checks identity, so the theme must hand back the very instance it was given,
        // not an equal copy.
        assertSame(own, seen[0])
        assertSame(CouiPresets.Dark, seen[1])
        assertSame(own, seen[2])
    }
}
