/*
 * Draws a bottom tab bar in Compose on top of a recorded copy of a separate scroll view that sits
 * behind it, so the bar's backdrop shows that view's current content. setMenu parses a menu
 * resource into tabs and bumps a version counter so the composition rebuilds its item list. A tab
 * tap or check() updates the selected index and notifies the listener. requestCapture posts at
 * most one capture per frame, which records backdropSource into a render node, signals the
 * backdrop and invalidates the ComposeView. backdropSource must be assigned before that first
 * capture runs, and dispatchTouchEvent limits touch handling to the bar's region and drives the
 * right-action tooltip.
 */
package com.ralbevio.coui.host

import android.content.Context
import android.graphics.RecordingCanvas
import android.graphics.Rect
import android.graphics.RenderNode
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdropSource
import com.ralbevio.coui.backdrop.rememberCouiBackdrop
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.navigation.CouiNavigationItem
import com.ralbevio.coui.navigation.NavigationBar
import com.ralbevio.coui.theme.CouiTheme
import io.github.dorrovio.mibandoplusbridge.fly.R
import io.github.dorrovio.mibandoplusbridge.fly.ui.CouiNestedScrollView
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import androidx.compose.foundation.layout.WindowInsets as ComposeWindowInsets

/**
 * The snapshot-state fields below are read inside setContent, so the public setters that change
 * them make the bar recompose without any other call.
 */
class CouiTabBarView(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * itemId is the menu item resource id passed to the listener; iconRes is loaded with
     * ImageVector.vectorResource, so it must be a vector drawable.
     */
    data class Tab(val itemId: Int, val title: String, val iconRes: Int)

    fun interface OnTabSelectedListener {
        fun onTabSelected(itemId: Int)
    }

    /**
     * Assigned from inside the composition on every recomposition, so it stays null until the
     * first composition; captureBackdrop uses it to signal new content.
     */
    var backdrop: CouiBackdrop? = null
    /**
     * Must be set before the capture posted from onAttachedToWindow runs, because captureBackdrop
     * reads it outside its try block and an unset lateinit throws there.
     */
    lateinit var backdropSource: CouiNestedScrollView
    /**
     * setMenu mutates this list in place; the composition keeps its own copy and only sees changes
     * after tabsVersion is incremented.
     */
    var tabs = ArrayList<Tab>()
        private set
    private val backdropNode = RenderNode("CouiTabBarBackdrop")
    private val composeView = ComposeView(context)
    /**
     * Coalesces repeated requestCapture calls so only one captureRunnable is queued at a time.
     */
    private var capturePosted = false
    private var capturing = false
    private var listener: OnTabSelectedListener? = null
    private var onRightActionClick: Runnable? = null

    /**
     * Can point past the end after the tab list changes; the composition clamps it and
     * getSelectedId returns -1 for it.
     */
    private var selectedIndex by mutableIntStateOf(0)
    /**
     * Zero means no right-action icon, which also keeps the right action hidden.
     */
    private var rightActionIconRes by mutableIntStateOf(0)
    private var rightActionColor by mutableIntStateOf(0)
    private var rightContainerColor by mutableIntStateOf(0)
    private var rightActionLabel by mutableStateOf("")
    private var rightActionShown by mutableStateOf(false)
    private var rightSpinning by mutableStateOf(false)
    private var contourEnabled by mutableStateOf(true)
    private var tooltipVisible by mutableStateOf(false)
    /**
     * Used only as the remember key that makes the composition re-copy tabs.
     */
    private var tabsVersion by mutableIntStateOf(0)

    private val hideTooltip = Runnable { tooltipVisible = false }

    /**
     * Clears the flag first, so a capture requested while this one runs queues a new frame instead
     * of being dropped. It then invalidates the ComposeView and its direct children so they redraw
     * from the new node contents.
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
        addView(composeView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        composeView.setContent {
            // The snapshot is taken once per tabsVersion value, so edits to tabs without a version
            // bump are not shown.
            val tabList = remember(tabsVersion) { tabs.toList() }
            // The backdrop content is the captured render node of the scroll view behind the bar
            val rememberedBackdrop = rememberCouiBackdrop {
                drawIntoCanvas { canvas -> canvas.nativeCanvas.drawRenderNode(backdropNode) }
            }
            backdrop = rememberedBackdrop
            // Holds accumulated degrees across all turns and is never reset, so it can grow well
            // past 360.
            val rightRotation = remember { Animatable(0f) }
            LaunchedEffect(rightSpinning) {
                if (!rightSpinning) {
                    // Let the icon finish on the next full turn
                    val current = rightRotation.value
                    // Example: at 500 degrees the remainder is 140, so the icon eases on to 720.
                    // At exactly 720 the remainder is 0 and it stays where it is.
                    val remainder = current % 360.0f
                    val released = if (abs(remainder) < 0.01f) current else current + (360.0f - remainder)
                    rightRotation.animateTo(
                        released,
                        tween(520, easing = CubicBezierEasing(0.16f, 1.0f, 0.3f, 1.0f)),
                    )
                    return@LaunchedEffect
                }
                // The first turn takes 680 ms with an eased start and later turns take 900 ms
                // linear. The loop only ends when rightSpinning changes, which cancels this effect
                // and restarts it with the new key.
                var firstTurn = true
                while (true) {
                    rightRotation.animateTo(
                        rightRotation.value + 360.0f,
                        tween(
                            if (firstTurn) 680 else 900,
                            easing = if (firstTurn) CubicBezierEasing(0.2f, 0.0f, 0.2f, 1.0f) else LinearEasing,
                        ),
                    )
                    firstTurn = false
                }
            }
            CompositionLocalProvider(LocalCouiContourGlowEnabled provides contourEnabled) {
                CouiTheme {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                        Box(Modifier.fillMaxSize().couiBackdropSource(rememberedBackdrop))
                        if (tabList.isNotEmpty()) {
                            // Example: with 3 tabs and selectedIndex 5, tab 2 is highlighted.
                            val selected = selectedIndex.coerceIn(0, tabList.size - 1)
                            val rightIcon = if (rightActionIconRes != 0) {
                                ImageVector.vectorResource(rightActionIconRes)
                            } else {
                                null
                            }
                            val items = tabList.map { tab ->
                                val icon = ImageVector.vectorResource(tab.iconRes)
                                CouiNavigationItem(tab.title, icon, icon)
                            }
                            NavigationBar(
                                Modifier.fillMaxWidth(),
                                rememberedBackdrop,
                                null,
                                items,
                                selected,
                                rightIcon,
                                if (rightActionLabel.isBlank()) null else rightActionLabel,
                                rightActionShown && rightIcon != null,
                                { onRightActionClick?.run() },
                                Color(rightContainerColor),
                                Color(rightActionColor),
                                rightRotation.value,
                            ) { index ->
                                val tab = tabList.getOrNull(index)
                                if (tab != null) {
                                    selectedIndex = index
                                    listener?.onTabSelected(tab.itemId)
                                }
                            }
                        }
                        // The tooltip needs the touch flag, a visible action and a non-blank label
                        // all at once, so hiding the action or blanking the label removes it
                        // immediately.
                        if (tooltipVisible && rightActionShown && rightActionLabel.isNotBlank()) {
                            // The tappable-element inset is converted from pixels to dp. Together
                            // with the 104 dp offset, this keeps the tooltip above the same band
                            // that dispatchTouchEvent treats as the bar.
                            val bottomInset = with(LocalDensity.current) {
                                ComposeWindowInsets.tappableElement.getBottom(this).toDp()
                            }
                            Box(
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(bottom = 104.dp + bottomInset)
                                    .background(Color(0xE61C1C1E), RoundedCornerShape(16.dp))
                                    .padding(horizontal = 12.dp, vertical = 7.dp)
                            ) {
                                BasicText(
                                    rightActionLabel,
                                    style = TextStyle(
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Medium,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The bar band is the bottom 104 dp plus the bottom tappable inset. Example: with height 2000
     * px, density 3 and an inset of 48 px, touches at y ≥ 1640 are in the band.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val rightActionRegion = ev.y >= height - dp(104) -
                (rootWindowInsets?.getInsets(WindowInsets.Type.tappableElement())?.bottom ?: 0)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Touches above the bar are not handled by this view
                if (!rightActionRegion) return false
                removeCallbacks(hideTooltip)
                var showTooltip = false
                if (rightActionShown && rightActionLabel.isNotBlank()) {
                    val paddingBottom = rootWindowInsets
                        ?.getInsets(WindowInsets.Type.tappableElement())?.bottom ?: 0
                    // The tooltip hit box is the rightmost 80 dp, between 72 dp and 12 dp above
                    // the bottom inset.
                    val top = height - paddingBottom - dp(72)
                    val bottom = height - paddingBottom - dp(12)
                    showTooltip = ev.x >= width - dp(80) && ev.y <= bottom && top <= ev.y
                }
                // Any down in the band hides an earlier tooltip unless the touch lands in the hit
                // box again.
                tooltipVisible = showTooltip
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                // On release or cancel, a shown tooltip stays up for 550 ms before hideTooltip
                // clears it.
                if (tooltipVisible) {
                    removeCallbacks(hideTooltip)
                    postDelayed(hideTooltip, 550)
                }
            }
        }
        // The event still goes to the ComposeView, so the bar handles taps whether or not a
        // tooltip was shown.
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestCapture()
    }

    override fun onDetachedFromWindow() {
        // Resetting the flag lets requestCapture post again after the view is reattached.
        // Discarding the display list drops the old recording.
        removeCallbacks(captureRunnable)
        capturePosted = false
        removeCallbacks(hideTooltip)
        backdropNode.discardDisplayList()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The recording size follows the view's size, so a new size needs a new capture.
        requestCapture()
    }

    /**
     * The listener is called even when itemId is already selected.
     */
    fun check(itemId: Int) {
        // An unknown id leaves the selection unchanged and calls no listener.
        val index = tabs.indexOfFirst { it.itemId == itemId }
        if (index >= 0) {
            selectedIndex = index
            listener?.onTabSelected(itemId)
        }
    }

    fun getSelectedId(): Int {
        // Returns -1 when there are no tabs or the stored index is out of range.
        return tabs.getOrNull(selectedIndex)?.itemId ?: -1
    }

    fun setContourGlowEnabled(enabled: Boolean) {
        contourEnabled = enabled
    }

    /**
     * Items without an id or icon are skipped. The title comes from its string resource, else the
     * literal attribute, else is empty. No listener is called here.
     */
    fun setMenu() {
        tabs.clear()
        val parser = context.resources.getXml(R.menu.main_bottom)
        try {
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && parser.name == "item") {
                val id = parser.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "id",
                    View.NO_ID,
                )
                val icon = parser.getAttributeResourceValue(
                    "http://schemas.android.com/apk/res/android",
                    "icon",
                    0,
                )
                if (id != View.NO_ID && icon != 0) {
                    val titleRes = parser.getAttributeResourceValue(
                        "http://schemas.android.com/apk/res/android",
                        "title",
                        0,
                    )
                    val title = if (titleRes != 0) {
                        context.getString(titleRes)
                    } else {
                        parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "title",
                        ) ?: ""
                    }
                    tabs.add(Tab(id, title, icon))
                }
            }
            eventType = parser.next()
        }
        } finally {
            parser.close()
        }
        // The selection defaults to the tab_device item when the menu has one, and to the first
        // tab otherwise.
        val deviceIndex = tabs.indexOfFirst { it.itemId == R.id.tab_device }
        selectedIndex = if (deviceIndex >= 0) deviceIndex else 0
        // Incremented last, so the composition copies the list only after it is complete.
        tabsVersion += 1
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    /**
     * Sets a fixed icon, a fixed label and a white icon color; only the container color comes from
     * the caller, and visibility is set separately.
     */
    fun setRightAction(containerColor: Int) {
        rightActionIconRes = R.drawable.ic_sync
        rightActionLabel = "同步手环"
        rightActionColor = android.graphics.Color.WHITE
        rightContainerColor = containerColor
    }

    fun setRightActionVisible(visible: Boolean) {
        // Hiding the action also clears the tooltip so it cannot reappear with it.
        rightActionShown = visible
        if (!visible) {
            tooltipVisible = false
        }
    }

    fun setOnRightActionClickListener(listener: Runnable?) {
        onRightActionClick = listener
    }

    fun setRightActionSpinning(spinning: Boolean) {
        rightSpinning = spinning
    }

    /**
     * Truncates toward zero. Example: 104 at density 2.625 gives 273 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // Records the part of the scroll view that lies behind the bar into the backdrop render node
    private fun captureBackdrop() {
        val node = backdropNode
        val source = backdropSource
        if (visibility != VISIBLE || !isAttachedToWindow || !source.isAttachedToWindow) return
        val captureWidth = width
        val captureHeight = height
        if (captureWidth <= 0 || captureHeight <= 0) return
        try {
            val canvas = node.beginRecording(captureWidth, captureHeight)
            try {
                val barLocation = IntArray(2)
                val sourceLocation = IntArray(2)
                getLocationInWindow(barLocation)
                source.getLocationInWindow(sourceLocation)
                // Example: with the source at window y 0 and the bar at y 1800, offsetY is -1800,
                // so the source's row 1800 lands at the bar's top edge.
                val offsetX = (sourceLocation[0] - barLocation[0]).toFloat()
                val offsetY = (sourceLocation[1] - barLocation[1]).toFloat()
                drawSourceBackground(canvas, offsetX, offsetY)
                canvas.save()
                // The scroll offsets are subtracted here because draw() is called directly on the
                // source rather than through its parent.
                canvas.translate(
                    offsetX - source.scrollX,
                    offsetY - source.scrollY,
                )
                source.draw(canvas)
                canvas.restore()
            } finally {
                node.endRecording()
            }
            node.setPosition(0, 0, captureWidth, captureHeight)
            // Writing to the signal tells the backdrop that the node's contents changed.
            backdrop?.sourceSignal?.value = Unit
        } catch (_: RuntimeException) {
            node.discardDisplayList()
        }
    }

    /**
     * The background is drawn at the source's position with no scroll offset, sized to the whole
     * source view.
     */
    private fun drawSourceBackground(canvas: RecordingCanvas, offsetX: Float, offsetY: Float) {
        val source = backdropSource
        val background = source.background ?: return
        // The drawable belongs to the source view, so its bounds are saved here and restored in
        // finally, even if drawing throws.
        val oldBounds = Rect(background.bounds)
        canvas.save()
        try {
            canvas.translate(offsetX, offsetY)
            background.setBounds(0, 0, source.width, source.height)
            background.draw(canvas)
        } finally {
            background.bounds = oldBounds
            canvas.restore()
        }
    }

    /**
     * Posts on the next animation frame; further calls before that frame runs are ignored.
     */
    fun requestCapture() {
        if (capturePosted) return
        capturePosted = true
        postOnAnimation(captureRunnable)
    }

}
