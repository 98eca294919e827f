package com.ralbevio.coui.menu

import androidx.compose.ui.Modifier

/**
 * The defaults are empty modifiers and no source, so a bare instance changes nothing.
 */
data class CouiMenuMaterial(
    val drawing: Modifier = Modifier,
    val input: Modifier = Modifier,
    val source: CouiMenuMaterialSource? = null
)
