package com.ralbevio.coui.menu

import android.graphics.RuntimeShader
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.rememberGraphicsLayer
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdrop
import com.ralbevio.coui.backdrop.rememberCouiBackdrop

/** The backdrop that menus and dialogs blur behind their panels; null draws them flat. */
val LocalCouiMenuBackdrop = staticCompositionLocalOf<CouiBackdrop?> { null }

/**
 * Provides a backdrop to menus and dialogs inside [content]. The content puts the modifier it is
 * given on the part of the page the panels should blur.
 */
@Composable
fun ProvideCouiMenuBackdrop(content: @Composable (sourceModifier: Modifier) -> Unit) {
    val backdrop = rememberCouiBackdrop()
    CompositionLocalProvider(LocalCouiMenuBackdrop provides backdrop) {
        content(Modifier.couiBackdrop(backdrop))
    }
}

/** A Kawase blur of [backdrop] over a [color] fill; [radius] 10 to 100 widens the passes. */
@Composable
fun rememberCouiKawaseBlur(backdrop: CouiBackdrop, color: Color, radius: Int): CouiMenuBlur {
    val layers = List(10) { rememberGraphicsLayer() }
    return remember(backdrop, color, radius) {
        CouiMenuBlur(
            backdrop, color, radius.toShort(), RuntimeShader(DOWNSAMPLE_SHADER),
            ArrayList(List(9) { RuntimeShader(KAWASE_SHADER) }), ArrayList(layers),
        )
    }
}

private const val DOWNSAMPLE_SHADER = """
    uniform shader child;
    uniform float2 inputSize;

    half4 main(float2 coordinate) {
        return (child.eval(coordinate + float2(-0.5, -0.5)) + child.eval(coordinate + float2(0.5, -0.5)) +
            child.eval(coordinate + float2(-0.5, 0.5)) + child.eval(coordinate + float2(0.5, 0.5))) * 0.25;
    }
"""

private const val KAWASE_SHADER = """
    uniform shader child;
    uniform float2 inputSize;
    uniform float in_blurOffset;

    half4 main(float2 coordinate) {
        float2 offset = float2(in_blurOffset * 4.0 + 0.5);
        half4 sum = child.eval(coordinate) * 4.0;
        sum += child.eval(clamp(coordinate + float2(-offset.x, -offset.y), float2(0.0), inputSize));
        sum += child.eval(clamp(coordinate + float2(offset.x, -offset.y), float2(0.0), inputSize));
        sum += child.eval(clamp(coordinate + float2(-offset.x, offset.y), float2(0.0), inputSize));
        sum += child.eval(clamp(coordinate + float2(offset.x, offset.y), float2(0.0), inputSize));
        return sum / 8.0;
    }
"""
