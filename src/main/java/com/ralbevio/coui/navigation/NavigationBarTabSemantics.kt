/*
 * Fills a semantics receiver for one tab: it sets the role with value 4, marks Selected from f$0,
 * and installs an unlabeled click action. That action's lambda captures the tab index and the two
 * MutableState objects.
 */
package com.ralbevio.coui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertiesKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import java.lang.invoke.VarHandle

// Semantics of a navigation tab: role, selection state and click action.
class NavigationBarTabSemantics : Function1<Any?, Any?> {
    @JvmField var `f$0`: Boolean = false
    @JvmField var `f$1`: Int = 0
    lateinit var `f$2`: MutableState<*>
    lateinit var `f$3`: MutableState<*>

    override fun invoke(receiverArg: Any?): Any? {
        val selected = `f$0`
        val index = `f$1`
        val firstState = `f$2`
        val secondState = `f$3`
        val receiver = receiverArg as SemanticsPropertyReceiver
        SemanticsPropertiesKt.setRole_kuIjeqM(receiver, 4)
        val key = SemanticsProperties.Selected
        receiver.set(key, selected)
        // A fresh click lambda is made on every invoke, so it always carries the current index and
        // states.
        val lambda = NavigationBarKtExternalSyntheticLambda22()
        lambda.`f$0` = index
        lambda.`f$1` = firstState
        lambda.`f$2` = secondState
        VarHandle.storeStoreFence()
        receiver.set(SemanticsActions.OnClick, AccessibilityAction(null, lambda))
        return Unit
    }
}
