package com.ralbevio.coui.effect

import androidx.compose.runtime.compositionLocalOf

/** 是否渲染轮廓辉光。 */
val LocalCouiContourGlowEnabled = compositionLocalOf { false }
