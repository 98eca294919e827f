/*
 * Wraps a Compose CouiActionButton in a FrameLayout so View-based screens can use it. Each setter
 * writes a Compose state that the content lambda reads, so changes recompose the button without
 * rebuilding it. Clicks come from the composable, pass through onActionClick, and run the single
 * stored action, which both setOnClickListener and setOnAction replace.
 */
package com.ralbevio.coui.host

import android.view.View
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.dialog.CouiActionButton
import com.ralbevio.coui.theme.CouiTheme
import io.github.dorrovio.mibandoplusbridge.fly.ui.OnboardingActivity
import kotlin.math.roundToInt

class CouiActionButtonView : FrameLayout {
    private var action: Runnable? = null
    /**
     * Compose-backed states read inside setContent; plain fields would not trigger recomposition.
     */
    private var labelState: String by mutableStateOf("")
    private var primaryState: Boolean by mutableStateOf(false)
    private var buttonEnabled: Boolean by mutableStateOf(true)
    private var accentState: Int by mutableStateOf(0xFF1A7F37.toInt())
    private var minHeightState: Float by mutableStateOf(52f)
    /**
     * Stays null until setTextSizeSp is called, and the null is passed on unchanged.
     */
    private var textSizeState: Float? by mutableStateOf<Float?>(null)
    private var contourState: Boolean by mutableStateOf(true)
    private var darkThemeState: Boolean by mutableStateOf(false)

    // Stays false while the superclass constructor runs, before the states exist.
    val ready: Boolean

    constructor(activity: OnboardingActivity) : super(activity, null) {
        val composeView = ComposeView(activity)
        // Clipping is off on both views, so anything the button draws past its bounds stays
        // visible.
        composeView.clipChildren = false
        composeView.clipToPadding = false
        setClipChildren(false)
        setClipToPadding(false)
        // 64dp is the 52dp default button height plus the 6dp top and bottom padding in the
        // content.
        minimumHeight = dp(64f)
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // The ComposeView reaches 16dp past each side, and the 16dp horizontal padding in the
            // content brings the button back to the frame's width.
            leftMargin = -dp(16f)
            rightMargin = -dp(16f)
        }
        addView(composeView, params)
        composeView.setContent {
            CouiTheme(dark = darkThemeState) {
                // Remembered per view, so every recomposition passes the same click lambda.
                val click = remember(this@CouiActionButtonView) { { onActionClick(this@CouiActionButtonView) } }
                CouiActionButton(
                    labelState,
                    click,
                    primaryState,
                    Color(accentState),
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp),
                    buttonEnabled,
                    darkThemeState,
                    minHeightState.dp,
                    textSizeState,
                    contourState
                )
            }
        }
        ready = true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Mirrors the flag into Compose state, so the button shows as disabled and onActionClick
        // ignores taps.
        if (ready) buttonEnabled = enabled
    }

    override fun setOnClickListener(listener: View.OnClickListener?) {
        // Super isn't called, so the View's own click handling stays off. The listener becomes the
        // action, replacing any runnable from setOnAction, and null clears it.
        action = listener?.let { clickListener ->
            Runnable {
                clickListener.onClick(this@CouiActionButtonView)
            }
        }
    }

    var text: String
        get() = labelState
        set(value) {
            labelState = value
        }

    fun setPrimary(primary: Boolean) {
        primaryState = primary
    }

    fun setAccentColor(color: Int) {
        accentState = color
    }

    fun setMinHeightDp(height: Float) {
        minHeightState = height
        // Adds 12dp for the 6dp vertical padding on each side; for example, 52 gives a 64dp
        // minimum.
        minimumHeight = dp(height + 12f)
    }

    fun setTextSizeSp(size: Float) {
        textSizeState = size
    }

    fun setContourGlowEnabled(enabled: Boolean) {
        contourState = enabled
    }

    fun setDarkTheme(darkTheme: Boolean) {
        darkThemeState = darkTheme
    }

    fun setOnAction(action: Runnable?) {
        this.action = action
    }

    fun dp(value: Float): Int {
        // Rounds to whole pixels: at density 2.75, 16dp gives 44.
        return (value * resources.displayMetrics.density).roundToInt()
    }

    companion object {
        private fun onActionClick(view: CouiActionButtonView) {
            // Checks the Compose-side flag, so taps are dropped after setEnabled(false) even if
            // the composable still delivers them.
            if (!view.buttonEnabled) return
            view.action?.run()
        }
    }
}
