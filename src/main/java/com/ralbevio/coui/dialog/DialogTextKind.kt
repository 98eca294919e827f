package com.ralbevio.coui.dialog

/**
 * The dialog text roles with their weight, font family and size in sp. rememberDialogTextStyle
 * picks line heights by ordinal, so the order matters.
 */
enum class DialogTextKind(val weight: Int, val family: String, val size: Float) {
    Title(700, "sans-serif-medium", 17f),
    Message(400, "sans-serif", 14f),
    Button(500, "sans-serif-medium", 16f),
    Loading(400, "sans-serif", 14f),
    Summary(400, "sans-serif", 12f),
    Content(400, "sans-serif", 16f),
}
