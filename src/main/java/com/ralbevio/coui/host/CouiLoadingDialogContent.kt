/*
 * Lays out the loading dialog over a full-size box registered as the backdrop's source, so the
 * dialog's material can draw the captured content behind it. visible, the theme colors and the
 * material pass straight into LoadingDialog.
 */
package com.ralbevio.coui.host

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.backdrop.couiBackdropSource
import com.ralbevio.coui.dialog.CouiDialogDefaults
import com.ralbevio.coui.dialog.CouiDialogMaterial
import com.ralbevio.coui.dialog.LoadingDialog
import com.ralbevio.coui.theme.CouiTheme

@Composable
internal fun CouiLoadingDialogContent(
    darkTheme: Boolean,
    dialog: CouiLoadingDialog,
    backdrop: CouiBackdrop,
    material: CouiDialogMaterial,
) {
    CouiTheme(dark = darkTheme) {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Drawn first, so it sits beneath the dialog and covers the whole area as the backdrop
            // source.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .couiBackdropSource(backdrop),
            )
            LoadingDialog(
                Modifier,
                dialog.visible,
                darkTheme,
                CouiDialogDefaults.themeColors(darkTheme),
                material,
                backdrop,
            )
        }
    }
}
