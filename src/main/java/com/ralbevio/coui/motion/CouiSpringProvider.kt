/*
 * Maps an integer id to a default value. The value is returned through the function interface, so
 * an instance can stand in for a value-producing lambda.
 */
package com.ralbevio.coui.motion

import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 按编号提供各处使用的默认值。
 */
class CouiSpringProvider(private val id: Int) : () -> Any? {
    override fun invoke(): Any? = when (id) {
        0, 1 -> Unit
        2 -> true
        3 -> null
        4 -> 1f
        // Id 5 has no default, and invoking it always throws.
        5 -> throw IllegalStateException("菜单样式必须由 Menu 提供")
        6, 7, 8 -> null
        9 -> {
            // Id 9 yields this 16 sp sans-serif style with font padding included.
            val body = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
            TextStyle(
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.4.sp,
                lineHeight = 16.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
            TextStyle(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.1.sp,
                lineHeight = 20.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = true),
            )
            body
        }
        // Ids 10 and 11 give null, and every other unlisted id, negative ones included, falls
        // through to 0.dp.
        10, 11 -> null
        else -> 0.dp
    }
}
