/*
 * Hosts a Compose settings row inside a classic view: it shows a title, an optional summary and
 * the label of the current value, and opens a dropdown menu of value/label pairs when tapped. The
 * public setters write into Compose state fields that the content lambda reads, so each call
 * recomposes the row. A tap records the anchor's click position and expands the menu. Picking a
 * different item asks the listener, which can refuse, before the selection is stored. `setItems`
 * keeps values and labels the same length, which the composition relies on when it indexes labels
 * by value position.
 */
package com.ralbevio.coui.host

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.menu.CouiMenuAnchor
import com.ralbevio.coui.menu.CouiMenuItem
import com.ralbevio.coui.menu.Menu
import com.ralbevio.coui.menu.couiMenuAnchor
import com.ralbevio.coui.menu.ProvideCouiMenuBackdrop
import com.ralbevio.coui.text.CouiTextKind
import com.ralbevio.coui.text.Text
import com.ralbevio.coui.theme.CouiTheme
import com.ralbevio.coui.theme.colorSchemeFor

class CouiMenuRowView(
    activity: AppCompatActivity,
) : FrameLayout(activity) {
    /**
     * Each of these is snapshot state read inside `setContent`, so assigning it from a setter on
     * the main thread triggers recomposition rather than needing a manual invalidate.
     */
    private var titleState by mutableStateOf("")
    private var summaryState by mutableStateOf("")
    private var valuesState by mutableStateOf<List<String>>(emptyList())
    private var labelsState by mutableStateOf<List<String>>(emptyList())
    /**
     * This value need not appear in `valuesState`; when it does not, the row shows the raw value
     * instead of a label.
     */
    private var selectedValueState by mutableStateOf("")
    private var contourEnabled by mutableStateOf(true)
    /**
     * This is a plain field rather than state, because it is only read when an item is clicked, so
     * replacing it needs no recomposition.
     */
    private var listener: OnValueSelectedListener? = null

    init {
        // Clipping is off so content drawn by the row can extend beyond this frame's bounds.
        clipChildren = false
        clipToPadding = false

        val composeView = ComposeView(activity).apply {
            // The composition is disposed on detach and rebuilt on reattach, so `menuExpanded` and
            // the anchor start fresh each time.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindow,
            )
        }
        addView(
            composeView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )

        composeView.setContent {
            // Night mode is read from the configuration on every composition, so the theme follows
            // the current configuration.
            val isDark = (resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            var menuExpanded by remember { mutableStateOf(false) }
            val localView = LocalView.current
            // Keyed on the hosting view, so a new anchor is created only if `LocalView` changes.
            val anchor = remember(localView) {
                CouiMenuAnchor(localView)
            }
            val scheme = colorSchemeFor(isDark)
            // Rebuilt on every recomposition. `labelsState[index]` would throw if labels were
            // shorter than values, which `setItems` prevents.
            val items = valuesState.mapIndexed { index, value ->
                CouiMenuItem(
                    value,
                    labelsState[index],
                    value == selectedValueState,
                    emptyList(),
                )
            }
            // For values ["a","b"], labels ["Alpha","Beta"] and selection "b", the index is 1, so
            // the row shows "Beta". For selection "z", `indexOf` gives -1, `getOrNull` gives null,
            // and the row shows "z".
            val selectedLabel = labelsState.getOrNull(
                valuesState.indexOf(selectedValueState),
            ) ?: selectedValueState

            CompositionLocalProvider(LocalCouiContourGlowEnabled provides contourEnabled) {
                CouiTheme(isDark) {
                    ProvideCouiMenuBackdrop { menuBackdrop ->
                        Box(
                            modifier = menuBackdrop.then(Modifier.fillMaxWidth()),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // `onGloballyPositioned` stores the row's coordinates on the anchor
                            // for the menu's placement. Padding comes after `clickable`, so the
                            // whole padded area responds to taps.
                            val triggerMod = Modifier
                                .fillMaxWidth()
                                .defaultMinSize()
                                .onGloballyPositioned { anchor.coordinates = it }
                                .couiMenuAnchor(anchor)
                                .semantics(mergeDescendants = true) { role = Role.Button }
                                .clickable(role = Role.DropdownList) {
                                    // The touch point recorded on the way down becomes the menu's
                                    // origin; it is used once.
                                    anchor.clickPosition = anchor.pendingTouchPosition
                                    anchor.pendingTouchPosition = null
                                    menuExpanded = true
                                }
                                .padding(horizontal = 20.dp, vertical = 12.dp)
                            Row(
                                modifier = triggerMod,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The weight makes the title column take all width left over,
                                // pushing the value label and chevron to the end.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        text = titleState,
                                        kind = CouiTextKind.ItemTitle,
                                        color = scheme.onSurface,
                                    )
                                    // An empty summary drops both the spacer and the second line.
                                    if (summaryState.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(2.dp))
                                        Text(
                                            text = summaryState,
                                            kind = CouiTextKind.ItemSummary,
                                            color = scheme.onSurfaceVariant,
                                        )
                                    }
                                }
                                Text(
                                    text = selectedLabel,
                                    kind = CouiTextKind.ItemValue,
                                    color = scheme.accentOnSurface,
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "⌄",
                                    kind = CouiTextKind.ItemValue,
                                    color = scheme.onSurfaceVariant,
                                )
                            }
                            // The menu gets a copy of the items, with the row title as its header.
                            // The `as String` cast in the click handler holds because every item
                            // value comes from `valuesState`.
                            Menu(
                                expanded = menuExpanded,
                                anchor = anchor,
                                headerTitle = titleState,
                                items = ArrayList(items),
                                onDismissRequest = { menuExpanded = false },
                                onItemClick = { item ->
                                    menuExpanded = false
                                    val selectedValue = item.value as String
                                    if (selectedValue != selectedValueState) {
                                        // The listener may veto the change by returning false.
                                        val allowed = listener?.onValueSelected(selectedValue) ?: true
                                        // With no listener the change is accepted. A false return
                                        // keeps the old selection, although the menu has already
                                        // closed. Reselecting the current value skips the listener
                                        // entirely.
                                        if (allowed) {
                                            selectedValueState = selectedValue
                                        }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes effect on the next recomposition through the composition local provider.
     */
    fun setContourGlowEnabled(enabled: Boolean) {
        contourEnabled = enabled
    }

    fun setItems(
        values: Array<String>,
        labels: Array<String>,
    ) {
        // A size mismatch throws `IllegalArgumentException` before either list is replaced, so the
        // previous items stay intact.
        require(values.size == labels.size) {
            "COUI menu values and labels must have equal size"
        }
        // `toList` copies the arrays, so later changes to the caller's arrays do not reach the
        // menu.
        valuesState = values.toList()
        labelsState = labels.toList()
    }

    /**
     * Passing null removes the listener, after which every new selection is accepted.
     */
    fun setOnValueSelectedListener(listener: OnValueSelectedListener?) {
        this.listener = listener
    }

    /**
     * Sets the selection directly, without consulting the listener and without checking the value
     * against the current items.
     */
    fun setSelectedValue(value: String) {
        selectedValueState = value
    }

    /**
     * An empty string hides the summary line.
     */
    fun setSummary(summary: String) {
        summaryState = summary
    }

    fun setTitle(title: String) {
        titleState = title
    }

    /**
     * Returning true lets the picked value become the selection; returning false keeps the current
     * one.
     */
    interface OnValueSelectedListener {
        fun onValueSelected(value: String): Boolean
    }
}
