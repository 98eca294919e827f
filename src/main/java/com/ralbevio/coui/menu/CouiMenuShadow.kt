package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier

/** Menu shadow split into a drawing modifier and a surface modifier. */
internal data class CouiMenuShadow(
    val drawing: Modifier,
    val surface: Modifier,
)
