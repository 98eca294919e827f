/*
 * Puts a Compose-rendered top app bar over a scrolling source view, and gives the bar a blurred
 * backdrop by recording the source's drawing into a RenderNode. Scroll changes, size changes,
 * attaching and switching title mode all call requestCapture. requestCapture merges these into one
 * postOnAnimation run of captureBackdrop per frame, and that run also derives the large bar's
 * collapse fraction from the source's scrollY. The public setters write Compose state that the
 * composition reads. The composition in turn stores the backdrop and app bar state it creates, so
 * the capture path can reach them. Touches are claimed only when they start in the back-button
 * corner; all others return false so the parent can offer them to views beneath.
 */
package com.ralbevio.coui.host

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.RenderNode
import android.graphics.RecordingCanvas
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.widget.NestedScrollView
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdropSource
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.LocalCouiContentColor
import com.ralbevio.coui.theme.LocalCouiTextStyle
import com.ralbevio.coui.topappbar.CouiCollapsingAppBarState
import com.ralbevio.coui.topappbar.CouiTopAppBarDefaults
import com.ralbevio.coui.topappbar.CouiTopAppBarScrollBehavior
import com.ralbevio.coui.topappbar.TopAppBar
import com.ralbevio.coui.topappbar.TopAppBarButton
import com.ralbevio.coui.topappbar.LargeTopAppBar
import io.github.dorrovio.mibandoplusbridge.fly.R
import io.github.dorrovio.mibandoplusbridge.fly.ui.CouiNestedScrollView
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 承载顶部栏的容器
 *
 * compose view用于渲染顶部bar
 */
@SuppressLint("ViewConstructor")
internal class CouiTopBarView(
    context: Context,
    private val backdropSource: CouiNestedScrollView,
) : FrameLayout(context) {

    /**
     * Hosts the whole bar and fills this container.
     */
    private val composeView = ComposeView(context)
    /**
     * Recorded by captureBackdrop and replayed by the backdrop draw lambda; its display list is
     * dropped on detach or when recording throws.
     */
    private val backdropNode = RenderNode("coui-top-bar-backdrop")
    /**
     * Set from inside the composition, so it stays null until the first composition; every use
     * goes through a safe call.
     */
    private var backdrop: CouiBackdrop? = null
    /**
     * Also set from the composition; setLargeTitle and captureBackdrop write the collapse fraction
     * through it when it exists.
     */
    private var appBarState: CouiCollapsingAppBarState? = null

    /**
     * Compose state, so each setter below triggers recomposition of the bar.
     */
    private var largeTitleMode by mutableStateOf(true)
    private var titleText by mutableStateOf("")
    private var backShown by mutableStateOf(false)
    private var contourEnabled by mutableStateOf(true)
    /**
     * Plain field, not state: the click lambda reads it at click time, so replacing the listener
     * needs no recomposition.
     */
    private var onBackClick: Runnable? = null

    /**
     * Last fraction pushed to appBarState, used to skip repeated writes of the same value.
     */
    private var collapseFraction = 0f
    /**
     * True from posting captureRunnable until it runs, so several requests within one frame cause
     * a single capture.
     */
    private var capturePosted = false
    private var capturing = false
    /**
     * Whether the current gesture began in the back-button zone; it decides whether later events
     * of that gesture are forwarded.
     */
    private var barGesture = false

    /**
     * Clears the flag first, so a request made during the capture posts a fresh run; it then
     * invalidates the ComposeView and its direct children so the recorded node is drawn again.
     */
    private val captureRunnable = Runnable {
        capturePosted = false
        captureBackdrop()
        composeView.invalidate()
        for (index in 0 until composeView.childCount) {
            composeView.getChildAt(index).invalidate()
        }
    }

    init {
        // Keeps bar content that extends past this view's bounds from being cut off, and the same
        // is set on the ComposeView below.
        clipChildren = false
        clipToPadding = false
        // Disposes the composition on detach, which runs the DisposableEffect cleanup further
        // down.
        composeView.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
        composeView.clipChildren = false
        composeView.clipToPadding = false
        // Each scroll of the source recaptures, which also moves the collapse to the new scrollY.
        backdropSource.setOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener { _, _, _, _, _ -> requestCapture() }
        )
        addView(
            composeView,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        composeView.setContent {
            // Read from the current configuration, so a night-mode change recomposes with the new
            // theme.
            val isDark =
                (LocalConfiguration.current.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            // 模糊背景取自 captureBackdrop 录制的 RenderNode
            val backdrop = rememberCouiBackdrop {
                // Replays whatever captureBackdrop last recorded, so new backdrop content appears
                // on redraw without recomposition.
                drawIntoCanvas { canvas -> canvas.nativeCanvas.drawRenderNode(backdropNode) }
            }
            this@CouiTopBarView.backdrop = backdrop
            // Reports whether the source can still scroll in the positive direction, downward
            // through its content.
            val canScroll = { backdropSource.canScrollVertically(1) }
            val density = LocalDensity.current
            // Collapse distance for the saveable state, for example 116 dp at density 3 gives 348f
            // px; captureBackdrop instead uses expanded minus collapsed height from the defaults.
            val collapsibleHeightPx = with(density) { 116.dp.roundToPx() }.toFloat()
            // Only the fraction is saved; restore rebuilds the state with the current collapsible
            // height and reapplies it, so a fraction of 0.5 survives recreation.
            val collapsingState = rememberSaveable(
                saver = listSaver(
                    save = { listOf(it.collapsedFraction) },
                    restore = {
                        CouiCollapsingAppBarState(collapsibleHeightPx).apply { collapsedFraction = it[0] }
                    },
                ),
            ) { CouiCollapsingAppBarState(collapsibleHeightPx) }
            // Runs after every successful composition, so density and canScroll, which the saver
            // does not keep, are refreshed each time.
            SideEffect {
                collapsingState.density = density
                collapsingState.canScroll = canScroll
            }
            DisposableEffect(collapsingState) {
                // Replaces the scroll check with a constant false, so a disposed state no longer
                // queries the source view.
                onDispose { collapsingState.canScroll = { false } }
            }
            // A new behavior is built only when the state instance changes.
            val behavior = remember(collapsingState) {
                CouiTopAppBarScrollBehavior(collapsingState)
            }
            appBarState = behavior.state
            CompositionLocalProvider(
                LocalCouiContourGlowEnabled provides contourEnabled,
            ) {
                CouiTheme(
                    dark = isDark,
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .couiBackdropSource(backdrop),
                        )
                        // One line, ellipsized, coloured with the theme's current content colour.
                        val title: @Composable () -> Unit = {
                            BasicText(
                                text = titleText,
                                style = LocalCouiTextStyle.current.copy(
                                    color = LocalCouiContentColor.current,
                                ),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // Emits nothing while backShown is false; dispatchTouchEvent also requires
                        // backShown before claiming a touch.
                        val navigation: @Composable () -> Unit = {
                            if (backShown) {
                                val backIcon = ImageVector.vectorResource(R.drawable.coui_back_outlined)
                                TopAppBarButton(
                                    onClick = { onBackClick?.run() },
                                    modifier = Modifier.semantics { },
                                ) {
                                    val backColor = CouiTheme.colorScheme.onSurface
                                    val painter = rememberVectorPainter(backIcon)
                                    Image(
                                        painter = painter,
                                        contentDescription = null,
                                        modifier = Modifier.size(22.dp),
                                        colorFilter = ColorFilter.tint(
                                            backColor,
                                            BlendMode.SrcIn,
                                        ),
                                    )
                                }
                            }
                        }
                        // Only the large bar receives the scroll behavior; the small bar gets no
                        // collapse state.
                        if (largeTitleMode) {
                            LargeTopAppBar(
                                title = title,
                                navigationIcon = navigation,
                                modifier = Modifier.align(Alignment.TopCenter),
                                scrollBehavior = behavior,
                                isDark = isDark,
                                backdrop = backdrop,
                            )
                        } else {
                            TopAppBar(
                                title = title,
                                navigationIcon = navigation,
                                modifier = Modifier.align(Alignment.TopCenter),
                                isDark = isDark,
                                backdrop = backdrop,
                            )
                        }
                    }
                }
            }
        }
    }

    fun setTitle(title: String) {
        titleText = title
    }

    fun setLargeTitle(enabled: Boolean) {
        // An unchanged value returns early; otherwise both the local fraction and the composed
        // state reset to 0, and the queued capture recomputes the fraction from scrollY in large
        // mode.
        if (largeTitleMode == enabled) return
        largeTitleMode = enabled
        collapseFraction = 0f
        appBarState?.collapsedFraction = 0f
        requestCapture()
    }

    fun setBackVisible(visible: Boolean) {
        backShown = visible
    }

    fun setOnBackClickListener(listener: Runnable?) {
        onBackClick = listener
    }

    fun setContourGlowEnabled(enabled: Boolean) {
        contourEnabled = enabled
    }

    fun expandedHeightPx(): Int {
        // Converts the dp value to pixels and rounds, for instance 100 dp at density 2.5 gives
        // 250.
        return (CouiTopAppBarDefaults.expandedHeight.value * resources.displayMetrics.density).roundToInt()
    }

    fun collapsedHeightPx(): Int {
        return (CouiTopAppBarDefaults.collapsedHeight.value * resources.displayMetrics.density).roundToInt()
    }

    fun contentHeightPx(): Int {
        // Full bar height for the current mode: expanded in large-title mode, collapsed otherwise.
        return if (largeTitleMode) expandedHeightPx() else collapsedHeightPx()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A gesture is claimed only on ACTION_DOWN inside a zone 60 dp wide from the left
        // system-bar inset and one collapsed bar height tall from the top inset. For example, at
        // density 3 with insets 0 and 72, x runs from 0 to 180 and y from 72 to 72 plus the
        // collapsed height.
        val dispatched = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // rootWindowInsets is null while detached, and each inset then falls back to 0.
                val safeLeft = rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())?.left ?: 0
                val safeTop = rootWindowInsets?.getInsets(WindowInsets.Type.systemBars())?.top ?: 0
                // Only the collapsed-height strip counts, even in large-title mode.
                val barHeight = collapsedHeightPx().toFloat()
                val density = resources.displayMetrics.density
                val edge = 60f * density

                val inTopLeft = backShown &&
                    event.x >= safeLeft &&
                    event.x <= safeLeft + edge &&
                    event.y >= safeTop &&
                    event.y <= safeTop + barHeight
                barGesture = inTopLeft
                if (inTopLeft) super.dispatchTouchEvent(event) else false
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // The && short-circuits, so an unclaimed gesture's end is never dispatched; the
                // flag then clears for the next gesture.
                val result = barGesture && super.dispatchTouchEvent(event)
                barGesture = false
                result
            }

            else -> {
                // Moves and other events follow the decision made at ACTION_DOWN.
                if (barGesture) {
                    super.dispatchTouchEvent(event)
                } else {
                    false
                }
            }
        }
        return dispatched
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The recording is sized to this view, so a new size needs a new capture.
        requestCapture()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestCapture()
    }

    override fun onDetachedFromWindow() {
        // Removing the run without clearing the flag would leave capturePosted true, and every
        // later requestCapture, including the one on reattach, would return early.
        removeCallbacks(captureRunnable)
        capturePosted = false
        // Drops the recording while detached; the next attach records it again.
        backdropNode.discardDisplayList()
        super.onDetachedFromWindow()
    }

    private fun requestCapture() {
        if (capturePosted) return
        capturePosted = true
        postOnAnimation(captureRunnable)
    }

    private fun captureBackdrop() {
        val node = backdropNode
        // Skips while hidden, detached or sized zero, leaving the previous recording in place.
        if (visibility != View.VISIBLE || !isAttachedToWindow) return
        val source = backdropSource
        if (!source.isAttachedToWindow) return

        val width = width
        val height = height
        if (width <= 0 || height <= 0) return

        if (largeTitleMode) {
            // The fraction is scrollY over the collapse distance, clamped to 0..1; for example a
            // distance of 300 px gives 0.5 at scrollY 150 and 1 at scrollY 450. coerceAtLeast(1)
            // prevents division by zero when both heights are equal.
            val collapsible = (expandedHeightPx() - collapsedHeightPx()).coerceAtLeast(1)
            val next = (source.scrollY / collapsible.toFloat()).coerceIn(0f, 1f)
            if (next != collapseFraction) {
                collapseFraction = next
                appBarState?.collapsedFraction = next
            }
        }

        try {
            val canvas = node.beginRecording(width, height)
            try {
                // The source's window position minus this view's window position places the source
                // in this view's coordinates; a source 40 px lower gives an offsetY of 40.
                val rootPosition = IntArray(2)
                val sourcePosition = IntArray(2)
                getLocationInWindow(rootPosition)
                source.getLocationInWindow(sourcePosition)
                val offsetX = (sourcePosition[0] - rootPosition[0]).toFloat()
                val offsetY = (sourcePosition[1] - rootPosition[1]).toFloat()
                // The background is painted unscrolled at the source's position. The source is
                // then drawn shifted by minus its scroll, so with scrollY 200 its content at y 200
                // lands at y 0 of the bar.
                drawSourceBackground(canvas, offsetX, offsetY)
                canvas.save()
                canvas.translate(offsetX - source.scrollX, offsetY - source.scrollY)
                source.draw(canvas)
                canvas.restore()
            } finally {
                // Ending the recording in finally keeps the node from staying mid-recording when
                // drawing throws.
                node.endRecording()
            }
            // Bounds match this view, so the replay covers the whole bar.
            node.setPosition(0, 0, width, height)
            // Skipped until the composition has set backdrop.
            backdrop?.sourceSignal?.value = Unit
        } catch (_: RuntimeException) {
            // A failed recording is dropped, so no half-recorded content is replayed.
            node.discardDisplayList()
        }
    }

    private fun drawSourceBackground(canvas: RecordingCanvas, offsetX: Float, offsetY: Float) {
        // Without a background nothing is drawn. Otherwise its bounds are set to the source's full
        // size for this draw, and the old bounds and canvas state are restored in finally, so the
        // source's own later drawing is unchanged.
        val background = backdropSource.background ?: return
        val oldBounds = Rect(background.bounds)
        canvas.save()
        try {
            canvas.translate(offsetX, offsetY)
            background.setBounds(0, 0, backdropSource.width, backdropSource.height)
            background.draw(canvas)
        } finally {
            background.bounds = oldBounds
            canvas.restore()
        }
    }
}
