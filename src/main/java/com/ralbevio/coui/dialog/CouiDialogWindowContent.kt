/*
 * Composes the body of a dialog window. It finds the platform Window that hosts the dialog,
 * publishes it through the shared window state and applies placement, colour, IME and cutout
 * settings to it. It then builds an outer box that can dismiss the dialog on outside taps, and
 * hands the card layout to BoxWithConstraintsContent. The caller's MutableState holders are shared
 * with this code, and the layout coordinates of the outer box and the card are kept in state so
 * that taps can be tested in window space.
 */
package com.ralbevio.coui.dialog

import android.content.Context
import android.content.res.Configuration
import android.view.Window
import android.view.animation.AnimationUtils
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.shape.CouiShape

/**
 * Bundles the CouiDialogWindow arguments so the window can be invoked later as a composable with
 * no parameters. Every value passes through unchanged.
 */
internal class CouiDialogWindowContent(
    private val modifier: Modifier,
    private val onDismiss: () -> Unit,
    private val colors: CouiDialogColors,
    private val cancelable: Boolean,
    private val placement: CouiDialogPlacement,
    private val shape: Shape,
    private val bottomInset: Dp,
    private val properties: DialogProperties,
    private val material: CouiDialogMaterial,
    private val backdrop: CouiBackdrop?,
    private val darkMode: Boolean?,
    private val maxHeight: Dp,
    private val topOffset: Dp,
    private val content: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        CouiDialogWindow(
            modifier = modifier,
            onDismiss = onDismiss,
            colors = colors,
            showContour = cancelable,
            placement = placement,
            shape = shape,
            contourWidth = bottomInset,
            properties = properties,
            material = material,
            backdrop = backdrop,
            show = darkMode,
            maxWidth = maxHeight,
            horizontalMargin = topOffset,
            content = { content() },
        )
    }
}

/**
 * Must be composed inside a dialog window, because it reads the DialogWindowProvider from the
 * parent of the current view.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
internal fun CouiDialogWindowContent(
    placement: CouiDialogPlacement,
    colors: CouiDialogColors,
    imeAnimation: Boolean?,
    systemBarMode: Int?,
    fullscreen: Boolean,
    material: CouiDialogMaterial?,
    shape: Shape,
    density: Density,
    context: Context,
    dialogWidth: Dp,
    properties: DialogProperties,
    isTouchExplorationEnabled: MutableState<Boolean>,
    onDismissRequestInternal: MutableState<(() -> Unit)?>,
    visible: MutableState<Boolean>,
    window: MutableState<Window?>,
    cornerRadius: Dp,
    contentPadding: Float,
    elevation: Float,
    modifier: Modifier,
    backdrop: CouiBackdrop?,
    glow: Boolean,
    borderWidth: Float,
    shadowRadius: Float?,
    alpha: Float,
    content: @Composable (() -> Unit),
) {
    // Keyed on Unit, so visible becomes true once when this content enters composition and false
    // when it leaves.
    DisposableEffect(Unit) {
        visible.value = true
        onDispose { visible.value = false }
    }
    // Fails with an error when the view's parent is not a DialogWindowProvider, since nothing
    // below can work without the hosting Window.
    val dialogWindow = (LocalView.current.parent as? DialogWindowProvider)?.window
        ?: error("未找到对话框所属 Window")
    // SideEffect runs the action after every successful composition, and remember keeps the same
    // SetWindowAction instance until the window or one of the window settings changes.
    SideEffect(
        remember(dialogWindow, placement, colors, imeAnimation, systemBarMode, fullscreen) {
            SetWindowAction(
                windowState = window,
                window = dialogWindow,
                placement = placement,
                colors = colors,
                imeAnimation = imeAnimation,
                displayCutoutMode = systemBarMode,
                fullscreen = fullscreen
            )
        }
    )
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val rawMaxHeight = if (isLandscape) CouiDialogDefaults.landscapeMaxHeight else CouiDialogDefaults.maxHeight
    // Bottom dialogs subtract the bottom margin from the height cap. The result is clamped at
    // 0.dp, so a margin larger than the cap cannot give a negative height.
    val maxHeight = if (placement == CouiDialogPlacement.Bottom) {
        (rawMaxHeight - CouiDialogDefaults.bottomMargin).coerceAtLeast(0.dp)
    } else rawMaxHeight

    val couiServiceEnabled = LocalCouiContourGlowEnabled.current
    // Keyed on whether a material is set rather than on the material itself, so switching between
    // two non-null materials keeps the same contour.
    val contourEffect = remember(material != null, couiServiceEnabled) {
        if (material != null && couiServiceEnabled) CouiContour(CouiContourStyle.Dialog) else null
    }
    // The pixel radius is resolved only when a contour is drawn; otherwise it stays 0f.
    val dialogRadiusPx = if (contourEffect != null) {
        with(LocalDensity.current) { resolveCouiCornerRadius(shape, cornerRadius).toPx() }
    } else 0f
    val couiCornerWeight = (shape as? CouiShape)?.cornerWeight ?: 3f

    // Follows the IME's target bottom inset with the platform's decelerating animation.
    val imeOffset = if (fullscreen) {
        // Read in pixels from the IME's animation target, so this is the final bottom inset rather
        // than the inset partway through the animation.
        val imeTarget = WindowInsets.imeAnimationTarget.getBottom(density).toFloat()
        // Starts at the current target so the first frame does not animate up from zero, and any
        // change under half a pixel counts as settled.
        val animatable = remember { Animatable(imeTarget, visibilityThreshold = 0.5f) }
        val easing = remember(context) {
            InterpolatorEasing(AnimationUtils.loadInterpolator(context, android.R.interpolator.decelerate_quint))
        }
        val duration = context.resources.getInteger(android.R.integer.config_mediumAnimTime)
        // Restarts whenever the target changes, which cancels any running animation, and animateTo
        // continues from the current value. Only an explicit false snaps; null and true both
        // animate over the platform's medium animation time.
        LaunchedEffect(imeTarget, imeAnimation) {
            if (imeAnimation == false) {
                animatable.snapTo(imeTarget)
            } else {
                animatable.animateTo(imeTarget, tween(durationMillis = duration, easing = easing))
            }
        }
        animatable.value
    } else 0f
    val outerCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val cardCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Fullscreen boxes fill the window and pad only for the horizontal and top safe-drawing
    // insets. Otherwise the box width is capped at dialogWidth.
    val boxModifier = if (fullscreen) {
        Modifier.fillMaxSize().windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        )
    } else {
        Modifier.widthIn(max = dialogWidth).fillMaxWidth()
    }.onGloballyPositioned {
        outerCoordinates.value = it
    }
    val touchExplorationEnabled = isTouchExplorationEnabled.value
    // Taps outside the dialog card dismiss the dialog when allowed.
    val pointerInputModifier = boxModifier.pointerInput(
        properties.dismissOnClickOutside,
        touchExplorationEnabled
    ) {
        // The keys restart this block when either flag changes. While outside dismissal is off or
        // touch exploration is on, no tap detector is installed.
        if (!properties.dismissOnClickOutside || isTouchExplorationEnabled.value) return@pointerInput
        detectTapGestures { offset ->
            val outer = outerCoordinates.value ?: return@detectTapGestures
            val card = cardCoordinates.value ?: return@detectTapGestures
            // The tap offset is local to the outer box, so it is converted to window coordinates
            // before it is tested against the card's window bounds. For example, a tap at (10, 10)
            // in a box placed at (0, 100) becomes (10, 110).
            if (!card.boundsInWindow().contains(outer.localToWindow(offset))) {
                onDismissRequestInternal.value?.invoke()
            }
        }
    }
    // Only a fullscreen bottom dialog anchors to the bottom edge; every other case is centred.
    val alignment = if (placement == CouiDialogPlacement.Bottom && fullscreen)
        Alignment.BottomCenter else Alignment.Center
    BoxWithConstraints(
        modifier = pointerInputModifier,
        contentAlignment = alignment
    ) {
        // cardCoordinates is passed down to be filled with the card's layout coordinates, which
        // the outside-tap test reads.
        CouiDialogWindowBoxContent(
            placement,
            contentPadding,
            fullscreen,
            density,
            maxHeight.value,
            imeOffset,
            dialogWidth.value,
            elevation,
            remember { mutableStateOf<LayoutCoordinates?>(null) },
            modifier,
            material,
            backdrop,
            colors,
            shape,
            contourEffect,
            glow,
            dialogRadiusPx,
            couiCornerWeight,
            borderWidth,
            shadowRadius,
            alpha,
            content,
            cardCoordinates
        ).invoke(this)
    }
}
