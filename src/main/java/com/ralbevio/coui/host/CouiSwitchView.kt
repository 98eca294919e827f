/*
 * Hosts a Compose Switch inside a FrameLayout and keeps its checked and contour-glow flags in
 * Compose snapshot state, so the setters redraw it. A user tap and toggle() follow the same path.
 * Each writes the new state first, then reads `f$0` and `f$1` from a listener cast to
 * ToggleListenerOrRowFilter. If `f$1` returns false, each calls setChecked with the opposite value
 * on `f$0`'s toggle. setChecked never notifies.
 */
package com.ralbevio.coui.host

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import com.ralbevio.coui.effect.LocalCouiContourGlowEnabled
import com.ralbevio.coui.switch_.Switch
import com.ralbevio.coui.theme.CouiTheme
import io.github.dorrovio.mibandoplusbridge.fly.ui.BridgeScreen
import io.github.dorrovio.mibandoplusbridge.fly.ui.ToggleListenerOrRowFilter

/**
 * CouiSwitchView is a custom Switch view that integrates the CoUI Switch component.
 * It delegates state management to a Compose-side state to ensure visual synchronization.
 */
class CouiSwitchView constructor(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * This interface declares no members, and both notify paths cast the listener to
     * ToggleListenerOrRowFilter, so any other implementation throws ClassCastException on the
     * first change.
     */
    interface OnCheckedChangeListener

    private var listener: OnCheckedChangeListener? = null
    /**
     * This is snapshot state read inside setContent, so writes from any method recompose the
     * Switch. It starts unchecked.
     */
    private var checkedState by mutableStateOf(false)
    private var contourEnabled by mutableStateOf(false)

    init {
        addView(ComposeView(context).apply {
            setContent {
                // Reading contourEnabled here means setContourGlowEnabled re-provides
                // LocalCouiContourGlowEnabled to everything inside CouiTheme.
                CompositionLocalProvider(LocalCouiContourGlowEnabled provides contourEnabled) {
                    CouiTheme {
                        Switch(
                            checked = checkedState,
                            onCheckedChange = { newChecked ->
                                // Update the Compose-side state first, then notify the listener.
                                checkedState = newChecked
                                listener?.let { l ->
                                    // The listener carries the row and its state listener; a rejected
                                    // change reverts the row's switch.
                                    val lambda = l as ToggleListenerOrRowFilter
                                    val toggleRow = lambda.`f$0` as BridgeScreen.ToggleRow
                                    // The state listener may be null. In that case the change
                                    // stands without being checked.
                                    val stateListener = lambda.`f$1` as BridgeScreen.ToggleRow.OnStateChangeListener?
                                    if (stateListener != null && !stateListener.onStateChange(newChecked)) {
                                        toggleRow.toggle.setChecked(!newChecked)
                                    }
                                }
                            }
                        )
                    }
                }
            }
        })
    }

    /**
     * This reads the Compose state, so it already reflects a tap and any later revert.
     */
    val isChecked: Boolean get() = checkedState

    /**
     * This only writes state, so programmatic changes never reach onStateChange.
     */
    fun setChecked(checked: Boolean) {
        checkedState = checked
    }
    
    fun setContourGlowEnabled(enabled: Boolean) {
        contourEnabled = enabled
    }

    /**
     * With null, both notify paths are skipped, so no change is ever reverted.
     */
    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }
    
    // Flips the state and notifies the listener like a user toggle.
    fun toggle() {
        // For example, when unchecked, newState is true and is stored before onStateChange(true)
        // is asked.
        val newState = !checkedState
        checkedState = newState
        val l = listener
        if (l != null) {
            val toggleRow = (l as ToggleListenerOrRowFilter).`f$0` as BridgeScreen.ToggleRow
            val stateListener = l.`f$1` as BridgeScreen.ToggleRow.OnStateChangeListener?
            if (stateListener != null && !stateListener.onStateChange(newState)) {
                toggleRow.toggle.setChecked(!newState)
            }
        }
    }
}
