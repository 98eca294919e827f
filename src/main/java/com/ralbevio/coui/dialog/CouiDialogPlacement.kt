package com.ralbevio.coui.dialog

/** Where a dialog sits in its window. */
enum class CouiDialogPlacement {
    Center,
    Bottom,
}
