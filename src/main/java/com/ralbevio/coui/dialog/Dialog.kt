/*
 * Builds the dialog UI in Compose: a window with optional title, message, custom content and up to
 * three action buttons, plus a loading dialog with a spinning arc. Dialog and LoadingDialog both
 * hand their body to CouiDialogWindow and lay it out in a Column. DialogActions measures each
 * action label with a TextMeasurer and chooses between an equal-width row and a scrolling stacked
 * column. Each button goes through DialogActionButton into DialogButton, which layers touch and
 * press motion, a spotlight, a contour and click handling. All text, including button labels, is
 * drawn by DialogText, whose style comes from rememberDialogTextStyle.
 */
package com.ralbevio.coui.dialog

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.effect.SpotlightPreset
import com.ralbevio.coui.effect.couiButtonFeedback
import com.ralbevio.coui.effect.rememberCouiSpotlight
import com.ralbevio.coui.motion.couiPressMotion
import com.ralbevio.coui.motion.couiTouchMotion
import com.ralbevio.coui.motion.rememberCouiPressMotion
import com.ralbevio.coui.motion.rememberCouiTouchMotion
import com.ralbevio.coui.text.couiTextStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun CouiActionButton(
    text: String,
    onClick: () -> Unit,
    isPrimary: Boolean,
    primaryColor: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean,
    darkTheme: Boolean,
    minHeight: Dp,
    fontSize: Float?,
    glowEnabled: Boolean,
) {
    // Primary buttons get white content on primaryColor, and their disabled surface is
    // primaryColor at lower alpha. Secondary buttons take the shared defaults with translucency
    // off.
    val colors: CouiDialogActionColors = if (isPrimary) {
        CouiDialogActionColors(
            primaryColor,
            Color.White,
            primaryColor.copy(alpha = 0.3019608f),
            Color(0x4DFFFFFF),
        )
    } else {
        DialogButtonDefaults.secondaryColors(darkTheme, false)
    }
    // The glow flag is provided only to this subtree, so DialogButton reads it from
    // LocalCouiContourGlowEnabled and decides whether to build a contour.
    CompositionLocalProvider(LocalCouiContourGlowEnabled provides glowEnabled) {
        DialogButton(
            modifier = modifier.heightIn(min = minHeight),
            text = text,
            onClick = onClick,
            darkTheme = darkTheme,
            enabled = enabled,
            style = if (isPrimary) CouiDialogActionStyle.Primary else CouiDialogActionStyle.Secondary,
            colors = colors,
            fontSize = fontSize,
        )
    }
}

@Composable
fun Dialog(
    modifier: Modifier = Modifier,
    onDismissRequest: () -> Unit,
    primaryAction: CouiDialogAction?,
    darkTheme: Boolean,
    title: String?,
    message: String?,
    secondaryAction: CouiDialogAction?,
    tertiaryAction: CouiDialogAction?,
    placement: CouiDialogPlacement,
    colors: CouiDialogColors,
    shape: Shape = CouiDialogDefaults.shape,
    width: Dp = Dp.Unspecified,
    material: CouiDialogMaterial,
    backdrop: CouiBackdrop?,
    properties: DialogProperties = DialogProperties(usePlatformDefaultWidth = false),
    releaseHostBackdrop: Boolean?,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // The window takes the glow flag from the surrounding composition rather than as a parameter,
    // so a caller changes it by providing LocalCouiContourGlowEnabled higher up.
    CouiDialogWindow(
        modifier,
        onDismissRequest,
        colors,
        LocalCouiContourGlowEnabled.current,
        placement,
        shape,
        width,
        properties,
        material,
        backdrop,
        releaseHostBackdrop,
    ) {
        val textColor = if (darkTheme) Color.White else Color.Black
        Column(Modifier.fillMaxWidth()) {
            // A null title or message is skipped entirely instead of taking up an empty line.
            // Custom content is placed between the message and the action buttons.
            if (title != null) {
                DialogText(text = title, kind = DialogTextKind.Title, color = textColor)
            }
            if (message != null) {
                DialogText(text = message, kind = DialogTextKind.Message, color = textColor)
            }
            content()
            // The action area is added only when at least one action exists. Its stacked state is
            // not used here, so the callback is a no-op.
            if (primaryAction != null || secondaryAction != null || tertiaryAction != null) {
                DialogActions(
                    primaryAction,
                    secondaryAction,
                    tertiaryAction,
                    colors,
                    darkTheme,
                    false,
                    onStackedChange = {},
                )
            }
        }
    }
}

@Composable
fun DialogActionButton(
    action: CouiDialogAction,
    colors: CouiDialogColors,
    darkTheme: Boolean,
    translucent: Boolean,
    modifier: Modifier,
    isMultiLine: Boolean = false,
) {
    // Per-action colors win when set. Otherwise the button uses the default secondary surfaces,
    // with content colors taken from the dialog's action and disabledAction colors.
    val resolvedColors: CouiDialogActionColors = action.colors ?: run {
        val secondary = DialogButtonDefaults.secondaryColors(darkTheme, translucent)
        CouiDialogActionColors(secondary.surface, colors.action, secondary.disabledSurface, colors.disabledAction)
    }
    // The button is always enabled, and a label that DialogActions judged multi-line gets the
    // taller minimum height.
    DialogButton(
        modifier.heightIn(
            min = if (isMultiLine) CouiDialogDefaults.multilineButtonHeight else CouiDialogDefaults.buttonHeight,
        ),
        action.text,
        action.onClick,
        darkTheme,
        true,
        action.style,
        translucent,
        resolvedColors,
        null,
    )
}

@Composable
fun DialogActions(
    primaryAction: CouiDialogAction?,
    secondaryAction: CouiDialogAction?,
    tertiaryAction: CouiDialogAction?,
    colors: CouiDialogColors,
    darkTheme: Boolean,
    translucent: Boolean,
    onStackedChange: (Boolean) -> Unit,
) {
    // The row order is secondary, tertiary, primary, so the primary action ends up last. When
    // stacked, the order becomes tertiary, primary, secondary. Null actions are dropped from both
    // lists.
    val horizontalActions = listOfNotNull(secondaryAction, tertiaryAction, primaryAction)
    val stackedActions = listOfNotNull(tertiaryAction, primaryAction, secondaryAction)
    val density = LocalDensity.current
    val textStyle = rememberDialogTextStyle(DialogTextKind.Button)
    val textMeasurer = rememberTextMeasurer()
    val scrollState = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxWidth().zIndex(1f)) {
        val maxWidthPx = constraints.maxWidth
        // Each row button gets an equal share of the width. For example, 900 px shared by three
        // actions gives 300 px each. The empty check avoids dividing by zero when no action is
        // present.
        val rowButtonWidth = if (horizontalActions.isEmpty()) maxWidthPx else maxWidthPx / horizontalActions.size
        val singleLineHeight = with(density) { CouiDialogDefaults.buttonHeight.roundToPx() }
        // A label has the button's width less its horizontal padding on both sides.
        val buttonPaddingPx = with(density) { CouiDialogDefaults.buttonHorizontalPadding.roundToPx() } * 2
        // Buttons are stacked if any label, laid out in its row-button width less padding, would
        // need more height than a single-line button. For example, with 300 px per button and 24
        // px of padding on each side, every label is measured at 252 px.
        val stacked = horizontalActions.any { buttonHeight(textMeasurer, textStyle, density, it, rowButtonWidth - buttonPaddingPx, false) > singleLineHeight }
        // SideEffect reports the stacked decision to the caller after each successful composition,
        // not during it.
        SideEffect { onStackedChange(stacked) }
        if (stacked) {
            // Stacked buttons span the full width and scroll vertically, so a tall stack does not
            // push the dialog past its limits. Each stacked button is measured again at the full
            // width to decide whether it needs the multi-line minimum height.
            Column(Modifier.fillMaxWidth().verticalScroll(scrollState)) {
                stackedActions.forEach { action ->
                    DialogActionButton(
                        action,
                        colors,
                        darkTheme,
                        translucent,
                        Modifier.fillMaxWidth(),
                        buttonHeight(textMeasurer, textStyle, density, action, maxWidthPx - buttonPaddingPx, true) > singleLineHeight,
                    )
                }
            }
        } else {
            // weight(1f) gives every row button the same width as the rowButtonWidth used in the
            // stacking check, so the measurement and the layout agree.
            Row(Modifier.fillMaxWidth()) {
                horizontalActions.forEach { action ->
                    DialogActionButton(action, colors, darkTheme, translucent, Modifier.weight(1f))
                }
            }
        }
    }
}

// Height a button needs for the action's text at the given width, never below the default button height
internal fun buttonHeight(textMeasurer: TextMeasurer, textStyle: TextStyle, density: Density, action: CouiDialogAction, maxWidth: Int, multiLine: Boolean): Int {
    // The label is measured at the given width, so wrapping onto a second line raises the text
    // height.
    val textHeight = textMeasurer.measure(
        text = action.text,
        style = textStyle,
        constraints = Constraints(maxWidth = if (maxWidth < 0) 0 else maxWidth),
    ).size.height
    // Adding 4 dp twice matches the vertical padding DialogButton puts around its label. For
    // example, at density 2 a 40 px label gives 16 + 40 = 56 px, and the result is that or the
    // default height in px, whichever is larger.
    return max(
        with(density) { 4.dp.roundToPx() } * 2 + textHeight,
        with(density) {
            (if (multiLine) CouiDialogDefaults.multilineButtonHeight else CouiDialogDefaults.buttonHeight).roundToPx()
        },
    )
}

@Composable
fun DialogButton(
    modifier: Modifier,
    text: String,
    onClick: () -> Unit,
    darkTheme: Boolean,
    enabled: Boolean,
    style: CouiDialogActionStyle,
    translucent: Boolean = false,
    colors: CouiDialogActionColors?,
    fontSize: Float? = null,
) {
    // A null colors value is allowed only for the Secondary style. Any other style fails with an
    // IllegalStateException, because only secondary colors have defaults.
    val resolvedColors: CouiDialogActionColors = colors ?: run {
        if (style != CouiDialogActionStyle.Secondary) {
            error("\u4e3b\u64cd\u4f5c\u5fc5\u987b\u7531\u5bbf\u4e3b\u663e\u5f0f\u63d0\u4f9b\u914d\u8272")
        }
        DialogButtonDefaults.secondaryColors(darkTheme, translucent)
    }
    // One interaction source is shared by clickable, couiButtonFeedback and the pressed and
    // focused states, so all of them see the same presses.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val touchMotion = rememberCouiTouchMotion(enabled)
    val pressMotion = rememberCouiPressMotion()
    val spotlightPreset = if (style == CouiDialogActionStyle.Primary) {
        SpotlightPreset.OpaqueMedium1
    } else {
        SpotlightPreset.OpaqueMedium2
    }
    val (spotlightModifier, drawSpotlight) = rememberCouiSpotlight(enabled, spotlightPreset, darkTheme)
    val surface = if (enabled) resolvedColors.surface else resolvedColors.disabledSurface
    val glowEnabled = LocalCouiContourGlowEnabled.current
    // The contour is rebuilt only when the glow flag changes, and it stays null while glow is off.
    val contour = remember(glowEnabled) {
        if (glowEnabled) CouiContour(CouiContourStyle.Button) else null
    }
    // A single anti-aliased Paint is kept across recompositions and handed to the draw lambda, so
    // drawing does not create a new Paint each time.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
    Box(
        modifier = modifier
            .heightIn(min = CouiDialogDefaults.buttonHeight)
            .graphicsLayer {
                // Both motion objects write into the same graphics layer. The touch motion is
                // applied before the press motion.
                touchMotion.applyTo(this)
                pressMotion.applyTo(this)
            }
            .couiTouchMotion(touchMotion, enabled)
            .couiPressMotion(pressMotion, enabled, true)
            .then(spotlightModifier)
            .clip(DialogButtonDefaults.shape)
            .drawWithContent {
                // The spotlight is drawn after the content, so it sits above the surface and label
                // drawn by the inner modifiers. When drawSpotlight is null, only the content is
                // drawn.
                drawContent()
                drawSpotlight?.invoke(this)
            }
            .drawWithContent(CouiDialogButtonDrawLambda().also {
                it.color = surface
                it.contour = contour
                it.style = style
                it.pressed = pressed
                it.focused = focused
                it.paint = paint
            })
            .couiButtonFeedback(darkTheme, interactionSource, enabled, !translucent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = CouiDialogDefaults.buttonHorizontalPadding, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        DialogText(
            text = text,
            kind = DialogTextKind.Button,
            color = if (enabled) resolvedColors.content else resolvedColors.disabledContent,
            fontSize = fontSize,
        )
    }
}

@Composable
fun DialogText(
    modifier: Modifier = Modifier,
    text: String,
    kind: DialogTextKind,
    color: Color,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    fontSize: Float? = null,
) {
    // Only messages track their line count. The count is keyed by text, so a new message starts
    // again at one line and is first laid out centred.
    val lineCount = if (kind == DialogTextKind.Message) {
        remember(text) { mutableIntStateOf(1) }
    } else {
        null
    }
    val textStyle = rememberDialogTextStyle(kind, fontSize)
    val semanticsModifier = if (kind == DialogTextKind.Title) {
        Modifier.semantics { heading() }
    } else {
        Modifier
    }
    // After layout reports more than one line, the state changes and the message recomposes
    // start-aligned. A one-line message stays centred.
    BasicText(
        text = text,
        modifier = modifier.then(semanticsModifier),
        // Messages that wrap onto several lines are start-aligned, everything else is centred
        style = textStyle.copy(
            color = color,
            textAlign = if ((lineCount?.intValue ?: 1) > 1) TextAlign.Start else TextAlign.Center,
        ),
        onTextLayout = { result ->
            lineCount?.intValue = result.lineCount
            onTextLayout(result)
        },
        overflow = if (kind == DialogTextKind.Button) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (kind == DialogTextKind.Button) 2 else Int.MAX_VALUE,
    )
}

@Composable
fun LoadingDialog(
    modifier: Modifier = Modifier,
    releaseHostBackdrop: Boolean,
    darkTheme: Boolean,
    colors: CouiDialogColors,
    material: CouiDialogMaterial,
    backdrop: CouiBackdrop?,
) {
    val message = "\u6b63\u5728\u6dfb\u52a0\u5230\u5065\u5eb7\u2026"
    require(message.isNotBlank()) { "\u52a0\u8f7d\u63d0\u793a\u4e0d\u80fd\u4e3a\u7a7a" }
    // The dismiss callback does nothing, and back press and outside clicks are turned off, so the
    // loading dialog disappears only when the caller removes it from composition.
    CouiDialogWindow(
        modifier,
        {},
        colors,
        LocalCouiContourGlowEnabled.current,
        CouiDialogPlacement.Center,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
        material = material,
        backdrop = backdrop,
        show = releaseHostBackdrop,
        maxWidth = 180.dp,
        horizontalMargin = 0.dp,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            LoadingIndicator(darkTheme)
            DialogText(
                text = message,
                kind = DialogTextKind.Message,
                color = if (darkTheme) Color.White else Color.Black,
            )
        }
    }
}

@Composable
fun LoadingIndicator(darkTheme: Boolean) {
    val transition = rememberInfiniteTransition()
    // progress runs linearly from 0 to 76 over 1267 ms and then jumps back to 0.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 76f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1267, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
    )
    val color = if (darkTheme) Color.White else Color.Black
    // The stroke width is one twelfth of the canvas size, which is 3 dp for the 36 dp canvas.
    Canvas(Modifier.size(36.dp)) {
        val strokeWidth = size.minDimension / 12f
        // progress is mapped to a full turn, so for example 19 gives 19 / 76 × 360 = 90 degrees.
        // The 270-degree arc leaves a 90-degree gap that turns with it.
        rotate(degrees = progress / 76f * 360f) {
            drawArc(
                color = color,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }
    }
}

@Composable
fun rememberDialogTextStyle(kind: DialogTextKind, fontSize: Float? = null): TextStyle {
    val weight = kind.weight
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    // The family's normal typeface is created first, then derived at the kind's weight without
    // italics. The result is kept for as long as the kind stays the same.
    val typeface = remember(kind) {
        Typeface.create(Typeface.create(kind.family, Typeface.NORMAL), weight, false)
    }
    // The style is rebuilt whenever the configuration, density or explicit font size changes, so
    // font-scale and locale changes take effect.
    return remember(kind, configuration, density, typeface, fontSize) {
        // An explicit fontSize is converted from sp as given and skips both rounding and the
        // font-scale cap below.
        val textSize: Float = if (fontSize != null) {
            with(density) { fontSize.sp.toPx() }
        } else {
            var size = with(density) { kind.size.sp.toPx() }.roundToInt().toFloat()
            if (kind == DialogTextKind.Button) {
                // Button text follows the system font scale only up to 1.35x, and not at all on small
                // or 296/300 dpi screens
                val densityDpi = configuration.densityDpi
                val fontScale = if (densityDpi != 300 && densityDpi != 296 && configuration.smallestScreenWidthDp > 210) {
                    configuration.fontScale
                } else {
                    1.0f
                }
                // The label size is divided by the system font scale and rounded, then multiplied
                // by the effective scale capped at 1.35. For example, 48 px at scale 1.5 gives 32
                // × 1.35 = 43.2 px, and on an excluded screen it gives 32 px.
                size = (size / configuration.fontScale).roundToInt() * (if (fontScale > 1.35f) 1.35f else fontScale)
            }
            size
        }
        // The line-height multiplier depends on the enum's position. Ordinal 0 uses 1.2 for the
        // "my"/"MM" locale and 1.1429 otherwise, and ordinals above 5 throw.
        val lineHeightMultiplier = when (kind.ordinal) {
            0 -> {
                val locale = configuration.locales.get(0)
                if (locale.language == "my" && locale.country == "MM") 1.2f else 1.1429f
            }
            1 -> 1.1739f
            2 -> 1.2245f
            3 -> 1.1579f
            4 -> 1.1321f
            5 -> 1.0f
            else -> throw NoWhenBranchMatchedException()
        }
        couiTextStyle(typeface, kind.weight, textSize, lineHeightMultiplier, true, density)
    }
}
