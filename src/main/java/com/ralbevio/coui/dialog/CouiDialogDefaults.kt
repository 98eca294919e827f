package com.ralbevio.coui.dialog

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified

import com.ralbevio.coui.effect.CouiContour
import com.ralbevio.coui.effect.CouiContourStyle
import com.ralbevio.coui.effect.CouiMaterialBlendMode
import com.ralbevio.coui.shape.CouiShape
import com.ralbevio.coui.theme.colorSchemeFor

object CouiDialogDefaults {
    /**
     * Both curves start with control point (0.3, 0). The exit curve's second point is (1, 1), so
     * it speeds up into the end instead of easing out.
     */
    val enterEasing = CubicBezierEasing(0.3f, 0.0f, 0.1f, 1.0f)
    val exitEasing = CubicBezierEasing(0.3f, 0.0f, 1.0f, 1.0f)
    val shape = CouiShape(45.0f, 3.0f)
    /** The dialog contour, shared by every dialog. */
    val contour by lazy { CouiContour(CouiContourStyle.Dialog) }
    val maxWidth = 392.0.dp
    val maxHeight = 632.0.dp
    val landscapeMaxHeight = 306.0.dp
    val horizontalMargin = 16.0.dp
    val bottomMargin = 32.0.dp
    val bottomMarginWithNavigationBar = 60.0.dp
    val contentPadding = 24.0.dp
    val titleTop = 24.0.dp
    val titleBottom = 6.0.dp
    val messageBottom = 16.0.dp
    val messageTopWithoutTitle = 22.0.dp
    val messageBottomWithoutTitle = 4.0.dp
    val buttonHeight = 44.0.dp
    val multilineButtonHeight = 56.0.dp
    val buttonHorizontalPadding = 12.0.dp
    val buttonEdgePadding = 16.0.dp
    val buttonInsidePadding = 4.0.dp
    val buttonTopPadding = 4.0.dp
    val buttonBottomPadding = 16.0.dp

    /**
     * Returns a new material on each call: dark takes Overlay, light takes ColorDodge, each with
     * its own mix and blend colour.
     */
    fun material(dark: Boolean): CouiDialogMaterial = CouiDialogMaterial(
        mix = Color(if (dark) 0x8C777777 else 0xDC909090),
        blend = Color(if (dark) 0xB2292929 else 0x509F9F9FL),
        blendMode = if (dark) CouiMaterialBlendMode.Overlay else CouiMaterialBlendMode.ColorDodge,
    )

    @Composable
    fun themeColors(dark: Boolean): CouiDialogColors {
        val scheme = colorSchemeFor(dark)
        // onSurface fills two colour slots, so those two always share one value.
        return CouiDialogColors(
            scheme.surface, scheme.onSurface, scheme.onSurfaceVariant, scheme.onSurface,
            Color(if (dark) 0x28FFFFFF else 0x42000000), Color(if (dark) 0xFFFF6C61 else 0xFFDB382C),
            if (dark) 0.6f else 0.2f,
        )
    }
}

/** An explicit [cornerRadius] wins; otherwise a CouiShape gives its own radius, any other shape 0. */
fun resolveCouiCornerRadius(shape: Shape, cornerRadius: Dp): Dp =
    if (cornerRadius.isSpecified) cornerRadius else ((shape as? CouiShape)?.radius ?: 0f).dp
