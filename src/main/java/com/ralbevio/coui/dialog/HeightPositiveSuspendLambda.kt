package com.ralbevio.coui.dialog

import androidx.compose.ui.unit.IntSize

// True once the measured size has a positive height.
internal val hasPositiveHeight: suspend (IntSize) -> Boolean = { size -> size.height > 0 }
