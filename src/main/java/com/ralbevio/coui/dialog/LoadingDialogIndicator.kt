/*
 * Shows the loading dialog body inside the parent box: a centred column stacks the loading
 * indicator above one hard-coded line of text in the dialog's message colour, and `rotated` is
 * passed to the indicator unchanged.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Loading 弹窗内容：居中的加载指示器与单行文案。 */
@Composable
internal fun BoxScope.LoadingDialogIndicator(
    rotated: Boolean,
    colors: CouiDialogColors,
) {
    // Width is capped before fillMaxWidth, so the column fills the width only up to 152dp. Padding
    // applies inside those bounds, which leaves at most 120dp of width for content and at least
    // 64dp of height.
    Column(
        modifier =
            Modifier
                .align(Alignment.Center)
                .widthIn(max = 152.dp)
                .fillMaxWidth()
                .heightIn(min = 120.dp)
                .padding(horizontal = 16.dp, vertical = 28.dp)
                // 合并子节点的无障碍语义。
                .semantics(true) {},
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LoadingIndicator(rotated)
        // A single line with an ellipsis stops longer text from making the dialog taller.
        BasicText(
            text = "正在添加到健康…",
            style = rememberDialogTextStyle(DialogTextKind.Loading).copy(color = colors.message, textAlign = TextAlign.Center),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
