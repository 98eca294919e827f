package com.ralbevio.coui.dialog

/** A dialog action's emphasis: Primary takes the host's colours, Secondary the neutral ones. */
enum class CouiDialogActionStyle {
    Primary,
    Secondary,
}
