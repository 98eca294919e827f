package com.ralbevio.coui.dialog

import androidx.compose.ui.graphics.Color

import com.ralbevio.coui.effect.CouiMaterialBlendMode

/**
 * The tinting of a dialog's blurred backdrop: a luminosity [mix] and a [blend] colour applied with
 * [blendMode].
 */
data class CouiDialogMaterial(
    val mix: Color,
    val blend: Color,
    // blurRadius 200 is printed as text and also added as 200 in hashCode, so the two must
    // change together.
    val blurRadius: Int = 200,
    val blendMode: CouiMaterialBlendMode,
)
