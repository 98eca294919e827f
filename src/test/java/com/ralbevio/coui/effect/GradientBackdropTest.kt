/*
 * Draws a gradient backdrop node over a page that is half red and half blue, in Robolectric's
 * native graphics mode, and checks from a pixel copy of the window that the node's bottom row
 * shows the page directly behind it. Composition and layout run on the paused main looper, so the
 * test idles it before reading the node's window position and again after asking for the copy.
 */
package com.ralbevio.coui.effect

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import com.ralbevio.coui.backdrop.couiBackdropSource
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GradientBackdropTest {
    @Test
    fun theBlurredBackdropLinesUpWithTheNode() {
        // render nodes and their effects only draw on a hardware canvas
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        // setup() brings the activity to the resumed, visible state, so setContent below attaches
        // to a live window with a measured decor view.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Holds the node's window position from onGloballyPositioned; it only has a real value
        // after the looper is idled at 651.
        var node = Offset.Zero
        activity.setContent {
            // px is one pixel in dp, so px * 120 by px * 50 gives a node of exactly 120 by 50
            // pixels at any density.
            val px = with(LocalDensity.current) { 1f.toDp() }
            // the page behind: red left of x 100, blue right of it; only the node shows it
            val backdrop = rememberCouiBackdrop {
                drawRect(Color.Red, size = Size(100f, size.height))
                // With no size given the blue rect runs from x 100 to the right and bottom edges,
                // so the split at x 100 holds for the full height.
                drawRect(Color.Blue, topLeft = Offset(100f, 0f))
            }
            Box(Modifier.fillMaxSize().couiBackdropSource(backdrop))
            Box(
                Modifier.offset { IntOffset(40, 40) }.size(px * 120, px * 50)
                    .onGloballyPositioned { node = it.positionInWindow() }
                    .then(drawCouiGradientBackdrop(backdrop, 20f, 10f, null))
            )
        }
        // Runs the pending composition, layout and draw.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        // The bitmap covers the whole decor view, so window coordinates from positionInWindow
        // index it directly.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
            // Lets the main looper run what the copy request queued before any pixel is read.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            // Cleared in finally so the hardware render mode does not carry over into other tests
            // in the same JVM, even when the copy throws.
            System.clearProperty("robolectric.pixelCopyRenderMode")
        }
        // the node's bottom row is sharp: its x 50 shows the page's x 90, red, and its x 70 the page's x 110
        val y = node.y.toInt() + 49
        assertEquals(Color.Red.toArgb(), bitmap.getPixel(node.x.toInt() + 50, y))
        assertEquals(Color.Blue.toArgb(), bitmap.getPixel(node.x.toInt() + 70, y))
    }
}
