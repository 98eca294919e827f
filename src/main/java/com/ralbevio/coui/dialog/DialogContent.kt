/*
 * Lays out a dialog body: a scrolling region holding the optional title, the optional message and
 * the caller's content, with the action row below it. Two int states feed back from layout: the
 * message's line count and whether the actions stack. DialogStateSetter writes both from
 * callbacks, and together they choose the message padding. A layout pass can therefore change a
 * state and cause one more composition.
 */
package com.ralbevio.coui.dialog

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

@Composable
internal fun BoxScope.DialogContent(
    title: String?,
    message: String?,
    primaryAction: CouiDialogAction?,
    secondaryAction: CouiDialogAction?,
    tertiaryAction: CouiDialogAction?,
    colors: CouiDialogColors,
    dismissible: Boolean,
    material: CouiDialogMaterial?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val configuration = LocalConfiguration.current
    val hasTitle = !title.isNullOrEmpty()
    // Resets to 1 whenever message changes, so the first pass treats the message as one line until
    // its layout reports the real count.
    val titleLineCount = remember(message) { mutableIntStateOf(1) }
    // Remembered without keys, so the secondaryAction check sets only the starting value; after
    // that, only the actions' stacking callback writes 1 or 0 here.
    val hasMessageScroll = remember { mutableIntStateOf(if (secondaryAction != null) 1 else 0) }
    // 文本超过 1 行，或 hasMessageScroll 为 1 且存在 primary/secondary 按钮时为 true
    val alwaysShowActions = titleLineCount.intValue > 1 ||
        (hasMessageScroll.intValue == 1 && (primaryAction != null || secondaryAction != null))
    // FillWholeMaxWidth 占满最大宽度，不跟随子节点
    Column(modifier = Modifier.fillMaxWidth()) {
        // 滚动区
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // The enclosing column uses weight(1f, fill = false), so it takes only its content's
            // height but shrinks and scrolls when space runs short, keeping the actions visible.
            if (!title.isNullOrEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = CouiDialogDefaults.contentPadding,
                            top = CouiDialogDefaults.titleTop,
                            end = CouiDialogDefaults.contentPadding,
                            bottom = CouiDialogDefaults.titleBottom,
                        ),
                ) {
                    DialogText(
                        modifier = Modifier.fillMaxWidth().heightIn(
                            max = when {
                                // For example, a 600 dp screen caps the title at 160 dp, 400 dp at
                                // 120 dp and 250 dp at 80 dp; a longer title scrolls within that
                                // cap.
                                configuration.screenHeightDp >= 560 -> 160.dp
                                configuration.screenHeightDp >= 300 -> 120.dp
                                else -> 80.dp
                            },
                        ).verticalScroll(rememberScrollState()),
                        text = title,
                        kind = DialogTextKind.Title,
                        color = colors.title,
                    )
                }
            }
            // When the message lays out on more lines or the actions stack, an untitled message
            // drops its extra top padding and takes messageBottom, then lays out again.
            if (!message.isNullOrEmpty()) {
                DialogText(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = CouiDialogDefaults.contentPadding)
                        .padding(
                            top = if (!hasTitle && !alwaysShowActions) CouiDialogDefaults.messageTopWithoutTitle else 0.dp,
                            bottom = if (!hasTitle && !alwaysShowActions) CouiDialogDefaults.messageBottomWithoutTitle else CouiDialogDefaults.messageBottom,
                        ),
                    text = message,
                    kind = DialogTextKind.Message,
                    color = colors.message,
                    onTextLayout = remember(titleLineCount) {
                        // This needs the Int variant, because the line count is cast to Int.
                        DialogStateSetter(titleLineCount, fromBoolean = false)
                    }.let { setter -> { result -> setter(result.lineCount) } },
                )
            }
            // The caller's content shares the scroll region with the texts, so they scroll
            // together.
            content()
        }
        // Any non-null material switches the actions to their translucent style.
        val enhanceLegibility = material != null
        val updateShowActions = remember {
            DialogStateSetter(hasMessageScroll, fromBoolean = true)
        }
        // When the actions stack and a primary or secondary action exists, alwaysShowActions
        // becomes true and the message padding above changes.
        DialogActions(
            tertiaryAction = tertiaryAction,
            primaryAction = primaryAction,
            secondaryAction = secondaryAction,
            colors = colors,
            darkTheme = isSystemInDarkTheme(),
            translucent = enhanceLegibility,
            onStackedChange = { updateShowActions(it) },
        )
    }
}
