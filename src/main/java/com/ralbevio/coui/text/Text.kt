package com.ralbevio.coui.text

import android.graphics.Typeface
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.theme.LocalCouiContentColor
import com.ralbevio.coui.theme.LocalCouiTextStyle

/** Text kinds of a list row, each with its size in sp, weight and line height multiplier. */
enum class CouiTextKind(val size: Float, val weight: Int, val lineHeightMultiplier: Float) {
    ItemTitle(16f, 500, 1.25f),
    ItemSummary(14f, 400, 1.2857f),
    ItemValue(14f, 400, 1.2857f),
}

/** A style of [typeface] at [sizePx] pixels, its line [lineHeightMultiplier] times the size. */
fun couiTextStyle(
    typeface: Typeface,
    weight: Int,
    sizePx: Float,
    lineHeightMultiplier: Float,
    includeFontPadding: Boolean,
    density: Density,
): TextStyle = with(density) {
    TextStyle(
        fontSize = sizePx.toSp(),
        fontWeight = FontWeight(weight),
        fontFamily = FontFamily(typeface),
        lineHeight = (sizePx * lineHeightMultiplier).toSp(),
        platformStyle = PlatformTextStyle(includeFontPadding),
    )
}

/** The top bar's title styles: kind 0 is the compact title, kind 2 the large one. */
@Composable
fun rememberCouiSystemTextStyle(kind: Int): TextStyle {
    val density = LocalDensity.current
    return remember(kind, density) {
        val size = when (kind) {
            0 -> 20f
            2 -> 30f
            else -> throw IllegalArgumentException("kind $kind")
        }
        val typeface = Typeface.create(Typeface.SANS_SERIF, 500, false)
        couiTextStyle(typeface, 500, with(density) { size.sp.toPx() }, 1.2f, true, density)
    }
}

/**
 * Text in the enclosing COUI style. Unspecified color, size, spacing and alignment keep the
 * style's; a style without a color takes the enclosing content color.
 */
@Composable
fun CouiText(
    modifier: Modifier = Modifier,
    text: String,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign = TextAlign.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalCouiTextStyle.current,
) {
    val textColor = color.takeOrElse { style.color.takeOrElse { LocalCouiContentColor.current } }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.merge(
            color = textColor,
            fontSize = fontSize,
            fontWeight = fontWeight,
            textAlign = textAlign,
            letterSpacing = letterSpacing,
        ),
        overflow = overflow,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}

/** A row text of [kind]; [onLineCount], when given, hears the line count of each layout. */
@Suppress("UNCHECKED_CAST")
@Composable
fun Text(
    modifier: Modifier = Modifier,
    text: String,
    kind: CouiTextKind,
    color: Color,
    onLineCount: ((Int) -> Unit)? = null,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
) {
    val density = LocalDensity.current
    val style = remember(kind, density) {
        val typeface = Typeface.create(Typeface.SANS_SERIF, kind.weight, false)
        couiTextStyle(typeface, kind.weight, with(density) { kind.size.sp.toPx() }, kind.lineHeightMultiplier, true, density)
    }
    val onTextLayout = onLineCount?.let {
        CouiTextCallbackForward(0.toByte()).apply { target = it } as (TextLayoutResult) -> Unit
    }
    BasicText(
        text = text,
        modifier = modifier,
        style = style.copy(color = color),
        onTextLayout = onTextLayout,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}
