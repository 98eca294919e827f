/*
 * Shows a platform dialog whose enter and exit animation runs in Compose when the tri-state show
 * flag is non-null, and draws its card either flat or with a blurred backdrop tinted by a runtime
 * shader. CouiDialogWindow animates alpha and scale (center) or a vertical offset (bottom) on each
 * change of show, and keeps composing until the exit animation ends. It also works out the bottom
 * margin and the dialog properties, then hands everything to CouiDialogWindowContent inside
 * Dialog. After each composition, configureWindow reapplies gravity, dim, window animations and
 * soft input mode to the captured Window. DialogCard applies scale, translation and alpha in a
 * graphics layer, then fills the card from the backdrop or with the surface color and adds an
 * optional contour.
 */
package com.ralbevio.coui.dialog

import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.tappableElementIgnoringVisibility
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.dismiss
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiMaterialBlendMode
import com.ralbevio.coui.menu.LocalCouiMenuBackdrop
import com.ralbevio.coui.menu.rememberCouiKawaseBlur
import io.github.dorrovio.mibandoplusbridge.fly.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Soft input mode requested by an ancestor; null leaves the window's mode untouched, while a value
 * combined with a non-null show turns on custom IME handling.
 */
val LocalCouiDialogSoftInputMode = staticCompositionLocalOf<Int?> { null }

/**
 * 弹窗由页面状态 [show] 定义可见边界；[CouiBackdrop] 只用于复用背景材质，不参与控制显隐。
 * 窗口背景必须由外层 CouiBackdrop 提供；弹窗自身内容不会通过 [CouiBackdrop.RetainWhileComposed] 注册为自己的背景。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CouiDialogWindow(
    modifier: Modifier,
    onDismiss: () -> Unit,
    colors: CouiDialogColors,
    showContour: Boolean,
    placement: CouiDialogPlacement,
    shape: Shape = CouiDialogDefaults.shape,
    contourWidth: Dp = Dp.Unspecified,
    properties: DialogProperties,
    material: CouiDialogMaterial?,
    backdrop: CouiBackdrop?,
    show: Boolean?,
    maxWidth: Dp = CouiDialogDefaults.maxWidth,
    horizontalMargin: Dp = CouiDialogDefaults.horizontalMargin,
    content: @Composable BoxScope.() -> Unit,
) {
    val view = LocalView.current
    // Alpha starts at 0 and scale at 0.8, the same values the exit animation targets, so a center
    // enter always animates from the hidden state.
    val alphaAnim = remember { Animatable(0.0f) }
    val scaleAnim = remember { Animatable(0.8f) }
    // The second argument is the visibility threshold, so the slide settles within half a pixel.
    val offsetAnim = remember { Animatable(0.0f, 0.5f) }
    // True from the start of the enter animation until the exit animation finishes; the early
    // return below reads it to keep the dialog composed during exit.
    val isDialogVisible = remember { mutableStateOf(false) }
    // Stays false until the offset has been snapped to the measured card height; while false,
    // dialogOffset is null and DialogCard falls back to hiddenOffset.
    val isOffsetActive = remember { mutableStateOf(false) }
    // Filled by onSizeChanged on the modifier handed to the card, and read here to size the slide.
    val sourceSize = remember { mutableStateOf(IntSize.Zero) }
    // Restarting on every change of show cancels any running animation; null means the caller does
    // not drive visibility, so nothing animates here and configureWindow keeps the window
    // animations.
    LaunchedEffect(show) {
        when (show) {
            null -> Unit
            true -> {
                isDialogVisible.value = true
                if (placement == CouiDialogPlacement.Bottom) {
                    // 等待卡片完成首次测量，再从其高度处滑入
                    val height = snapshotFlow { sourceSize.value.height }.first { it > 0 }
                    // For a card 600 px tall, the offset jumps to 600 so the card starts one full
                    // height below its resting place, then eases to 0.
                    offsetAnim.snapTo(height.toFloat())
                    isOffsetActive.value = true
                    offsetAnim.animateTo(0.0f, tween(easing = CouiDialogDefaults.enterEasing))
                } else {
                    // coroutineScope returns only after both parallel animations finish, which the
                    // enter path needs before the effect ends.
                    coroutineScope {
                        launch { alphaAnim.animateTo(1.0f, tween(easing = CouiDialogDefaults.enterEasing)) }
                        launch { scaleAnim.animateTo(1.0f, tween(easing = CouiDialogDefaults.enterEasing)) }
                    }
                }
            }
            // Exit runs only after a shown state; a first composition with show=false skips it and
            // leaves through the early return below.
            false -> if (isDialogVisible.value) {
                if (placement == CouiDialogPlacement.Bottom) {
                    // If the card was never measured, the slide uses the host view height so the
                    // card still leaves the screen.
                    val height = sourceSize.value.height.takeIf { it > 0 } ?: view.height
                    offsetAnim.animateTo(height.toFloat(), tween())
                } else {
                    coroutineScope {
                        launch { alphaAnim.animateTo(0.0f, tween()) }
                        launch { scaleAnim.animateTo(0.8f, tween()) }
                    }
                }
                // Cleared only after the exit animation completes; if a new show value cancels the
                // effect first, these lines do not run.
                isOffsetActive.value = false
                isDialogVisible.value = false
            }
        }
    }
    // 退出动画结束后才离开组合
    if (show == false && !isDialogVisible.value) {
        return
    }
    // Scale and alpha animate only for non-bottom placements driven by show; in every other case
    // they stay at 1.
    val dialogScale = if (show != null && placement != CouiDialogPlacement.Bottom) scaleAnim.value else 1.0f
    // Center placement and show=null get no offset; other placements get null until
    // isOffsetActive, which parks the card at hiddenOffset.
    val dialogOffset = if (show != null && placement != CouiDialogPlacement.Center) {
        if (isOffsetActive.value) offsetAnim.value else null
    } else {
        0.0f
    }
    val dialogAlpha = if (show != null && placement != CouiDialogPlacement.Bottom) alphaAnim.value else 1.0f
    // An explicit backdrop takes priority over the one from the menu composition local.
    val effectiveBackdrop = backdrop ?: LocalCouiMenuBackdrop.current
    // A material needs a backdrop: requireNotNull throws IllegalArgumentException otherwise, and
    // RetainWhileComposed keeps that source registered while this dialog is composed.
    if (material != null) {
        requireNotNull(effectiveBackdrop) { "弹窗项目材质需要宿主提供不包含弹窗自身的窗口背景源" }
            .RetainWhileComposed()
    }
    val localContext = LocalContext.current
    val localDensity = LocalDensity.current
    // Example with gesture navigation, bottomMargin at 24 px and a 16 px inset: 24 − 16 = 8 px. An
    // inset of 30 px gives 0, which the last line turns back into 24 px. Button navigation uses
    // bottomMarginWithNavigationBar minus the inset, or bottomMargin when there is no bar.
    val dialogBottomMargin = with(localDensity) {
        val navigationBarInset = WindowInsets.navigationBars.getBottom(this)
        // A zero tappable-element inset is taken to mean gesture navigation.
        val isGestureNavigation = WindowInsets.tappableElementIgnoringVisibility.getBottom(this) == 0
        val bottomMarginPx = CouiDialogDefaults.bottomMargin.roundToPx()
        val marginPx = if (isGestureNavigation) {
            when {
                navigationBarInset > 0 -> (bottomMarginPx - navigationBarInset).coerceAtLeast(0)
                else -> 0
            }
        } else when {
            navigationBarInset > 0 ->
                CouiDialogDefaults.bottomMarginWithNavigationBar.roundToPx() - navigationBarInset
            else -> bottomMarginPx
        }
        (if (marginPx <= 0) bottomMarginPx else marginPx).toDp()
    }
    // getSystemService may return null; the touch-exploration state then starts and stays false.
    val localAccessibilityManager = remember(localContext) {
        localContext.getSystemService(AccessibilityManager::class.java)
    }
    // Seeds the state once per manager; the listener registered below keeps it current.
    val hasTouchExplorationState = remember(localAccessibilityManager) {
        mutableStateOf(localAccessibilityManager?.isTouchExplorationEnabled == true)
    }
    // The semantics dismiss lambda and the window body's outside-tap test read the latest
    // onDismiss through this state.
    val currentOnDismiss = remember { mutableStateOf<(() -> Unit)?>(null) }.apply { value = onDismiss }
    val currentSoftInputMode = LocalCouiDialogSoftInputMode.current
    // 由弹窗自身处理输入法区域时，窗口不再按系统栏适配
    val customImeHandling = show != null && currentSoftInputMode != null
    // Reading windowRef.value during composition means a later write recomposes this function, and
    // the SideEffect below then configures that window; while it is null, no window setup runs.
    val windowRef = remember { mutableStateOf<Window?>(null) }
    val currentWindow = windowRef.value
    // Keyed on the manager, so the listener is removed and re-added if the manager changes, and
    // removed when the dialog leaves composition.
    DisposableEffect(localAccessibilityManager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
            hasTouchExplorationState.value = enabled
        }
        localAccessibilityManager?.addTouchExplorationStateChangeListener(listener)
        onDispose {
            localAccessibilityManager?.removeTouchExplorationStateChangeListener(listener)
        }
    }
    // Copies the caller's properties with two overrides: outside taps never dismiss while touch
    // exploration is on, and decorFitsSystemWindows is forced off when the dialog handles the IME
    // itself.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = properties.dismissOnBackPress,
        dismissOnClickOutside = properties.dismissOnClickOutside && !hasTouchExplorationState.value,
        securePolicy = properties.securePolicy,
        usePlatformDefaultWidth = properties.usePlatformDefaultWidth,
        decorFitsSystemWindows = properties.decorFitsSystemWindows && !customImeHandling,
        windowTitle = properties.windowTitle,
        windowType = properties.windowType,
        windowToken = properties.windowToken,
    )
    Dialog(
        onDismissRequest = onDismiss,
        properties = dialogProperties,
    ) {
        Box(
            modifier = Modifier
                .semantics {
                    // 触摸浏览开启时点击外部不会关闭，改为提供无障碍关闭操作
                    if (properties.dismissOnClickOutside && hasTouchExplorationState.value) {
                        // Returns true to report the accessibility action as handled.
                        dismiss {
                            currentOnDismiss.value?.invoke()
                            true
                        }
                    }
                },
        ) {
            // The window body: window setup, insets and IME, the outside-tap test and the card.
            CouiDialogWindowContent(
                placement, colors, show, currentSoftInputMode, customImeHandling, material, shape, localDensity,
                localContext, maxWidth, properties, hasTouchExplorationState, currentOnDismiss, isDialogVisible,
                windowRef, contourWidth, dialogBottomMargin.value, horizontalMargin.value,
                modifier.onSizeChanged { sourceSize.value = it }, effectiveBackdrop,
                showContour, dialogScale, dialogOffset, dialogAlpha,
            ) {
                Box { content() }
            }
        }
    }
    // SideEffect runs after every successful composition, so changes to placement, colors, show or
    // soft input mode reach the window without a separate effect.
    SideEffect {
        currentWindow?.let { w ->
            configureWindow(placement, colors, show, currentSoftInputMode, customImeHandling, w)
        }
    }
}

/**
 * Reapplies all window settings from scratch on each call, so repeated calls from SideEffect are
 * idempotent for the same inputs.
 */
internal fun configureWindow(
    placement: CouiDialogPlacement,
    colors: CouiDialogColors,
    show: Boolean?,
    targetSoftInputMode: Int?,
    customImeHandling: Boolean,
    window: Window,
) {
    val isBottom = placement == CouiDialogPlacement.Bottom
    val gravity = if (isBottom) {
        Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    } else {
        Gravity.CENTER
    }
    window.setGravity(gravity)
    // A transparent window background with platform blur cleared leaves the card's own drawing as
    // the only visible surface.
    window.setBackgroundDrawable(ColorDrawable(0))
    window.clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
    window.setBackgroundBlurRadius(0)
    window.setDimAmount(colors.dimAmount)
    // Clearing the dim flag as soon as show turns false removes the dim while the card's exit
    // animation is still playing.
    if (show == false) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }
    // 由 show 控制时动画在 Compose 中完成，窗口本身不再播放动画
    window.setWindowAnimations(
        when {
            // A value of 0 turns window animations off, because Compose already animates the card.
            show != null -> 0
            isBottom -> R.style.CouiDialogAnimation_Bottom
            else -> R.style.CouiDialogAnimation_Center
        },
    )
    // Without a requested mode, the window's soft input mode is not touched.
    if (targetSoftInputMode != null) {
        window.setSoftInputMode(
            when (customImeHandling) {
                false -> targetSoftInputMode
                // The infix and/or run left to right, so the adjust bits are masked out first and
                // then replaced with ADJUST_NOTHING while the state bits stay. For example,
                // ADJUST_RESIZE with STATE_VISIBLE becomes ADJUST_NOTHING with STATE_VISIBLE.
                true -> targetSoftInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST.inv() or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            },
        )
    }
}

/**
 * Renders the card itself; the caller supplies the animated scale, offset and alpha, plus
 * hiddenOffset to use while offset is null.
 */
@Composable
internal fun DialogCard(
    modifier: Modifier,
    material: CouiDialogMaterial?,
    backdrop: CouiBackdrop?,
    colors: CouiDialogColors,
    shape: Shape,
    contour: CouiContour?,
    showContour: Boolean,
    contourWidth: Float,
    bottomMargin: Float,
    scale: Float,
    offset: Float?,
    alpha: Float,
    hiddenOffset: Float,
    onGloballyPositioned: (LayoutCoordinates) -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    val surfaceBackdrop = if (material != null) {
        // Created only when a material is set, and requireNotNull throws if no backdrop came with
        // it.
        rememberCouiKawaseBlur(requireNotNull(backdrop), colors.surface, 200)
    } else {
        null
    }
    val dynamicMaterialEffect = if (material != null) {
        val mixColor = material.mix
        val blendColor = material.blend
        val blendMode = material.blendMode
        remember(mixColor, blendColor, blendMode) {
            // Keyed on the three material inputs, so the shader is rebuilt only when they change.
            // It first moves each pixel toward a luminosity blend with the mix color, weighted by
            // mix alpha. Then it either overlays the blend color weighted by blend alpha, or, in
            // color-dodge mode, divides by 1 − blend without clamping. Overlay example:
            // destination 0.25 is below 0.5, so with source 0.6 the result is 2 × 0.6 × 0.25 =
            // 0.3.
            RenderEffect.createRuntimeShaderEffect(
                RuntimeShader(
                    """
    float lum(float3 color) {
        return dot(color, float3(0.3, 0.59, 0.11));
    }

    float3 luminosity(float3 source, float3 destination) {
        float destinationLum = lum(destination);
        float sourceLum = lum(source);
        float3 color = destination + (sourceLum - destinationLum);
        float minColor = min(min(color.x, color.y), color.z);
        float maxColor = max(max(color.x, color.y), color.z);
        if (minColor < 0.0) {
            return sourceLum + ((color - sourceLum) * sourceLum) / (sourceLum - minColor);
        } else if (maxColor > 1.0) {
            return sourceLum + ((color - sourceLum) * (1.0 - sourceLum)) / (maxColor - sourceLum);
        }
        return color;
    }

    float overlay(float source, float destination) {
        return destination < 0.5
            ? 2.0 * source * destination
            : 1.0 - 2.0 * (1.0 - source) * (1.0 - destination);
    }

    float3 overlay(float3 source, float3 destination) {
        return float3(
            overlay(source.x, destination.x),
            overlay(source.y, destination.y),
            overlay(source.z, destination.z)
        );
    }

    half4 couiMaterial(half4 inColor, float4 mixColor, float4 blendColor) {
        float3 luminosityColor = luminosity(mixColor.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, luminosityColor, mixColor.a);
        float3 overlayColor = overlay(blendColor.rgb, inColor.rgb);
        inColor.rgb = mix(inColor.rgb, overlayColor, blendColor.a);
        return inColor;
    }

    uniform shader content;
    uniform float4 uMixColor;
    uniform float4 uBlendColor;
    uniform float uColorDodge;

    half4 main(float2 coordinate) {
        half4 color = content.eval(coordinate);
        if (uColorDodge < 0.5) return couiMaterial(color, uMixColor, uBlendColor);
        color.rgb = mix(color.rgb, luminosity(uMixColor.rgb, color.rgb), uMixColor.a);
        // MaterialFilter::appendColorDodge：不提前限幅；在最终 SDR 输出处合成。
        color.rgb = mix(color.rgb, color.rgb / (1.0 - uBlendColor.rgb), uBlendColor.a);
        return color;
    }
""",
                ).apply {
                    setFloatUniform("uMixColor", mixColor.red, mixColor.green, mixColor.blue, mixColor.alpha)
                    setFloatUniform("uBlendColor", blendColor.red, blendColor.green, blendColor.blue, blendColor.alpha)
                    // Passed as a float because the shader branches on uColorDodge < 0.5.
                    setFloatUniform("uColorDodge", if (blendMode == CouiMaterialBlendMode.ColorDodge) 1f else 0f)
                },
                "content",
            )
        }
    } else {
        null
    }
    // One layer is kept across frames and recorded again on every draw of the card.
    val compositingLayer = rememberGraphicsLayer()
    val localDensity = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val surfacePaint = remember { android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG) }
    // neverEqualPolicy makes each positioning callback count as a change even when it passes an
    // equal object, so drawBehind, which reads this state, is invalidated again.
    val cardCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }

    // Coordinates come from the outer box, before the inner graphicsLayer scale and translation
    // are applied.
    Box(modifier = modifier.onGloballyPositioned { cardCoordinates.value = it }) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                    // 尚未测量出位移时先把卡片移出屏幕
                    translationY = offset ?: hiddenOffset
                    this.alpha = alpha
                }
                .onGloballyPositioned(onGloballyPositioned)
                .clip(shape)
                .drawBehind {
                    val outline = shape.createOutline(size, layoutDirection, localDensity)
                    val coordinates = cardCoordinates.value
                    // Until the outer coordinates arrive, or when no material is set, the card is
                    // a flat fill of the surface color.
                    if (surfaceBackdrop != null && coordinates != null) {
                        compositingLayer.renderEffect = dynamicMaterialEffect?.asComposeRenderEffect()
                        compositingLayer.record {
                            // The backdrop gets the same scale and vertical translation as the
                            // graphics layer above, plus the window dim amount.
                            surfaceBackdrop.draw(this, coordinates, scale, Offset(0f, offset ?: hiddenOffset), colors.dimAmount)
                        }
                        drawLayer(compositingLayer)
                    } else {
                        drawOutline(outline, colors.surface)
                    }
                    if (showContour) {
                        // The contour fills the whole card rectangle, and clip(shape) trims it to
                        // the outline; the single Paint is reused with a new shader on each draw.
                        contour?.let { drawIntoCanvas { canvas -> canvas.nativeCanvas.drawRect(0f, 0f, size.width, size.height, surfacePaint.apply { shader = it.shader_4eM_0sE(size.packedValue, density, contourWidth, bottomMargin, 0.4f, 0.6f, density * 4f) }) } }
                    }
                },
        ) {
            content()
        }
    }
}
