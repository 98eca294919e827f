package com.ralbevio.coui.topappbar

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralbevio.coui.theme.colorSchemeFor

/** 顶栏颜色：标题、导航图标、操作图标与背景。 */
class CouiTopAppBarColors(
    val titleColor: Color,
    val navigationIconColor: Color,
    val actionIconColor: Color,
    /** Unspecified lets the surface fall back to black or white by darkness. */
    val backgroundColor: Color,
)

object CouiTopAppBarDefaults {
    /** A large bar collapses by 116dp, from 168dp to the 52dp row. */
    val expandedHeight: Dp = 168.dp
    val collapsedHeight: Dp = 52.dp
    val horizontalPadding: Dp = 16.dp
    /** Space between the title and the navigation or trailing items. */
    val titleGap: Dp = 8.dp
    val expandedTitleStart: Dp = 16.dp
    /** Collapsed title size when no navigation icon is shown. */
    val titleOnlyCollapsedSize: TextUnit = 20.sp
    val fadeHeight: Dp = 24.dp
    val referenceBlurRadius: Dp = 15.dp
    val bottomExtension: Dp = 24.dp

    /** Text and icons take the scheme's onSurface of [isDark]; the background is left to the surface. */
    @Composable
    fun colors(isDark: Boolean): CouiTopAppBarColors {
        val onSurface = colorSchemeFor(isDark).onSurface
        return CouiTopAppBarColors(onSurface, onSurface, onSurface, Color.Unspecified)
    }
}

object CouiCollapsingAppBarDefaults {
    /** Eases the large title's scale and start offset over the linear collapse fraction. */
    val titleEasing: Easing = FastOutSlowInEasing
}
