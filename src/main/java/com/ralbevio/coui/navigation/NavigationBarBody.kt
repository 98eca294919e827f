/*
 * Builds the navigation bar inside a BoxWithConstraints scope as a full-width row 56 tall. The
 * row's modifier draws three floating surfaces from the backdrop, renderer, materials and layers.
 * Its three FloatingNode children are spaced apart and vertically centered. The side nodes are 56
 * wide, and the middle node gets the bounded width minus 136, clamped at zero. Callbacks for
 * positioning, expansion and node placement are kept in composer slots and capture the shared
 * MutableState objects f$15 to f$18. The three-entry lists must line up with the three surfaces,
 * and layers 0, 1 and 2 go to the leading, middle and trailing nodes in that order.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.Stack
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.`SaversKt$$ExternalSyntheticLambda7`
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import com.ralbevio.coui.backdrop.CouiBackdrop
import com.ralbevio.coui.effect.CouiEdgeKt
import com.ralbevio.coui.effect.CouiFloatingMaterial
import com.ralbevio.coui.effect.CouiFloatingRenderer
import com.ralbevio.coui.menu.MenuKtExternalSyntheticLambda20
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.motion.CouiTouchMotion
import java.lang.invoke.VarHandle
import kotlin.ResultKt

// Lays out the navigation bar: three floating nodes in a row over shared floating surfaces.
class NavigationBarBody : Function3<Any?, Any?, Any?, Any?> {
    lateinit var `f$0`: CouiBackdrop
    lateinit var `f$1`: CouiFloatingRenderer
    /**
     * Materials, surface specs, surface styles and layers must each hold exactly three entries,
     * which is checked during composition.
     */
    lateinit var `f$2`: List<CouiFloatingMaterial>
    lateinit var `f$3`: List<*>
    lateinit var `f$4`: List<*>
    lateinit var `f$5`: ArrayList<GraphicsLayer>
    @JvmField var `f$6`: Boolean = false
    lateinit var `f$7`: CouiFabExpansion
    lateinit var `f$8`: CouiTouchMotion
    lateinit var `f$9`: CouiPressMotion
    lateinit var `f$10`: CouiTouchMotion
    lateinit var `f$11`: CouiPressMotion
    lateinit var `f$12`: CouiFabExpansion
    lateinit var `f$13`: CouiTouchMotion
    lateinit var `f$14`: CouiPressMotion
    /**
     * f$15 is captured by the positioning callback and by every placement callback; f$16 to f$18
     * are the leading, middle and trailing states.
     */
    lateinit var `f$15`: MutableState<*>
    lateinit var `f$16`: MutableState<*>
    lateinit var `f$17`: MutableState<*>
    lateinit var `f$18`: MutableState<*>
    @JvmField var `f$19`: Boolean = false
    lateinit var `f$20`: Shape
    @JvmField var `f$21`: Long = 0L
    @JvmField var `f$22`: Boolean = false
    lateinit var `f$23`: Shape
    @JvmField var `f$24`: Boolean = false
    @JvmField var `f$28`: Long = 0L
    lateinit var `f$29`: ArrayList<*>
    lateinit var `f$30`: MutableState<*>
    lateinit var `f$31`: MutableState<*>
    lateinit var `f$32`: ParcelableSnapshotMutableIntState
    @JvmField var `f$33`: Long = 0L
    @JvmField var `f$34`: Long = 0L
    @JvmField var `f$35`: ImageVector? = null
    @JvmField var `f$36`: String? = null
    @JvmField var `f$37`: Function0<Unit>? = null
    @JvmField var `f$38`: Float = 0f
    @JvmField var `f$39`: Long = 0L

    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        val scope = scopeArg as BoxWithConstraintsScopeImpl
        val composer = composerArg as GapComposer
        var changed = changedArg as Int
        // When the caller gives no information about the scope, bit 4 or bit 2 records whether it
        // changed since the last pass.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }
        // The composer may skip only when changed masked with 0x13 equals 18.
        if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
            val density = scope.density
            val constraints = scope.constraints
            // Width left for the middle node, never below zero
            val availableDp = Dp.box_impl((if (Constraints.getHasBoundedWidth_impl(constraints))
                density.toDp_u2uoSUM(Constraints.getMaxWidth_impl(constraints)) else Float.POSITIVE_INFINITY)
                    - 136.0f + 0.0f)
            val zeroDp = Dp.box_impl(0.0f)
            // Example: a bounded max width of 400 dp gives 264 for the middle node, 100 dp gives
            // -36, which this comparison clamps to 0, and an unbounded width leaves infinity.
            val middleWidth = (if (availableDp.compareTo(zeroDp) < 0) zeroDp else availableDp).value
            val barModifier = SizeKt.height_3ABfNKs(SizeKt.FillWholeMaxWidth, 56.0f)
            var onPositioned = composer.rememberedValue()
            val barState = `f$15`
            val empty = Composer.Companion.Empty
            // The callback is built once on first composition, so it keeps the barState instance
            // it captured then.
            if (onPositioned === empty) {
                val lambda = MenuKtExternalSyntheticLambda20(14.toByte())
                onPositioned = lambda
                lambda.`f$0` = barState
                VarHandle.storeStoreFence()
                composer.updateRememberedValue(onPositioned)
            }
            val positionedModifier = RulerKt.onGloballyPositioned(barModifier, onPositioned as Function1<*, *>)
            val leadingExpansion = `f$7`
            // changedInstance compares by identity, so a new instance of any of the eight motion
            // or expansion objects rebuilds the expand callback.
            var invalid = composer.changedInstance(leadingExpansion)
            val leadingTouch = `f$8`
            invalid = invalid or composer.changedInstance(leadingTouch)
            val leadingPress = `f$9`
            invalid = invalid or composer.changedInstance(leadingPress)
            val middleTouch = `f$10`
            invalid = invalid or composer.changedInstance(middleTouch)
            val middlePress = `f$11`
            invalid = invalid or composer.changedInstance(middlePress)
            val trailingExpansion = `f$12`
            invalid = invalid or composer.changedInstance(trailingExpansion)
            val trailingTouch = `f$13`
            invalid = invalid or composer.changedInstance(trailingTouch)
            val trailingPress = `f$14`
            invalid = invalid or composer.changedInstance(trailingPress)
            var onExpand = composer.rememberedValue()
            val leadingState = `f$16`
            val middleState = `f$17`
            val trailingState = `f$18`
            // The three node states are captured at build time but are not part of the change
            // check, so a rebuild depends only on the eight instances above.
            if (invalid || onExpand === empty) {
                val lambda = NavigationBarKtExternalSyntheticLambda4()
                onExpand = lambda
                lambda.`f$0` = leadingExpansion
                lambda.`f$1` = leadingTouch
                lambda.`f$2` = leadingPress
                lambda.`f$3` = leadingState
                lambda.`f$4` = middleTouch
                lambda.`f$5` = middlePress
                lambda.`f$6` = middleState
                lambda.`f$7` = trailingExpansion
                lambda.`f$8` = trailingTouch
                lambda.`f$9` = trailingPress
                lambda.`f$10` = trailingState
                VarHandle.storeStoreFence()
                composer.updateRememberedValue(onExpand)
            }
            val expandCallback = onExpand as Function0<*>
            val backdrop = `f$0`
            val renderer = `f$1`
            val materials = `f$2`
            val surfaceSpecs = `f$3`
            val surfaceStyles = `f$4`
            // These require calls throw IllegalArgumentException on a miscount, before any row
            // node is emitted.
            require(renderer.surfaceCount == 3)
            require(materials.size == 3 && surfaceSpecs.size == 3 && surfaceStyles.size == 3)
            val layers = `f$5`
            require(layers.size == 3)
            // Material indexes must be one 1 and two 2s in any order: 2, 1, 2 sorts to [1, 2, 2]
            // and passes, while 1, 1, 2 throws.
            require(materials.map { it.index }.sorted() == listOf(1, 2, 2))
            // The surfaces modifier wraps the positioning modifier and carries the expand
            // callback, so it applies to the whole row rather than to one node.
            val surfacesModifier = CouiEdgeKt.floatingSurfaces(positionedModifier, backdrop, renderer, materials,
                surfaceSpecs, surfaceStyles, layers, `f$6`, null, expandCallback, composer, 582, 0, 1920)
            // SpaceBetween puts the leading and trailing nodes at the ends, with the middle one
            // between them.
            val rowPolicy = RowKt.rowMeasurePolicy(OffsetKt.SpaceBetween,
                Alignment.Companion.CenterVertically, composer, 54)
            val keyHash = composer.compositeKeyHashCode.hashCode()
            val localMap = composer.currentCompositionLocalScope()
            val rowModifier = AbsoluteAlignment.materializeModifier(composer, surfacesModifier)
            // The row layout node is created on insertion and reused otherwise. Its measure
            // policy, locals and key hash are then set, reconcile_impl runs, and the modifier is
            // set last.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Stack.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
            Stack.set_impl(composer, localMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Stack.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
            Stack.reconcile_impl(composer)
            Stack.set_impl(composer, rowModifier, ComposeUiNode.Companion.SetModifier)

            // Leading node
            val leadingLayer = layers[0]
            // Each placement callback is built once and pairs barState with its own node's state;
            // the byte argument 0, 1 or 2 is the only other difference among the three.
            var leadingPlaced = composer.rememberedValue()
            if (leadingPlaced === empty) {
                val lambda = NavigationBarKtExternalSyntheticLambda5(0.toByte())
                leadingPlaced = lambda
                lambda.`f$0` = barState
                lambda.`f$1` = leadingState
                VarHandle.storeStoreFence()
                composer.updateRememberedValue(leadingPlaced)
            }
            val leadingContentLambda = `SaversKt$$ExternalSyntheticLambda7`(11.toByte())
            VarHandle.storeStoreFence()
            // rememberComposableLambda keeps one stored wrapper under this key and swaps in the
            // new lambda each pass, so the node's content identity stays stable.
            val leadingContent = Expect_jvmKt.rememberComposableLambda(-916079773, leadingContentLambda, composer)
            val darkTheme = `f$19`
            val sideShape = `f$20`
            val nodeColor = `f$21`
            // The leading node is 56 wide, not marked trailing, uses the shared node color and
            // f$22 as enabled, and gets the leading expansion.
            ResultKt.FloatingNode_yppBhlo(56.0f, leadingTouch, leadingPress, darkTheme, sideShape, leadingLayer, false,
                nodeColor, `f$22`, leadingExpansion, leadingPlaced as Function1<*, *>, leadingContent, composer,
                1074004550, 64)

            // Middle node
            val middleLayer = layers[1]
            var middlePlaced = composer.rememberedValue()
            if (middlePlaced === empty) {
                val lambda = NavigationBarKtExternalSyntheticLambda5(1.toByte())
                middlePlaced = lambda
                lambda.`f$0` = barState
                lambda.`f$1` = middleState
                VarHandle.storeStoreFence()
                composer.updateRememberedValue(middlePlaced)
            }
            // The middle content captures f$29 to f$34 and the theme flag; it is built anew each
            // composition and then stored through rememberComposableLambda.
            val middleContentLambda = NavigationBarKtExternalSyntheticLambda8()
            middleContentLambda.`f$0` = `f$29`
            middleContentLambda.`f$1` = `f$30`
            middleContentLambda.`f$2` = `f$31`
            middleContentLambda.`f$3` = `f$32`
            middleContentLambda.`f$4` = `f$33`
            middleContentLambda.`f$5` = `f$34`
            middleContentLambda.`f$6` = darkTheme
            VarHandle.storeStoreFence()
            val middleContent = Expect_jvmKt.rememberComposableLambda(1628474010, middleContentLambda, composer)
            // The middle node takes the computed width and its own shape f$23, is passed false for
            // enabled and no expansion, yet shares the node color.
            ResultKt.FloatingNode_yppBhlo(middleWidth, middleTouch, middlePress, darkTheme, `f$23`, middleLayer, false,
                nodeColor, false, null, middlePlaced as Function1<*, *>, middleContent, composer, 262720, 832)

            // Trailing node
            val trailingLayer = layers[2]
            var trailingPlaced = composer.rememberedValue()
            if (trailingPlaced === empty) {
                val lambda = NavigationBarKtExternalSyntheticLambda5(2.toByte())
                trailingPlaced = lambda
                lambda.`f$0` = barState
                lambda.`f$1` = trailingState
                VarHandle.storeStoreFence()
                composer.updateRememberedValue(trailingPlaced)
            }
            // The trailing icon body receives f$24 as its enabled flag, the same value the
            // trailing node gets, so node and icon agree on enabled state.
            val trailingContentLambda = NavigationBarActionIconBody()
            trailingContentLambda.`f$0` = `f$35`
            val trailingEnabled = `f$24`
            trailingContentLambda.`f$1` = trailingEnabled
            trailingContentLambda.`f$2` = `f$36`
            trailingContentLambda.`f$3` = `f$37`
            trailingContentLambda.`f$4` = darkTheme
            trailingContentLambda.`f$5` = `f$38`
            trailingContentLambda.`f$6` = `f$39`
            VarHandle.storeStoreFence()
            // The trailing node is 56 wide, marked trailing, passes 0L as its color and carries
            // the trailing expansion.
            ResultKt.FloatingNode_yppBhlo(56.0f, trailingTouch, trailingPress, darkTheme, sideShape, trailingLayer, true,
                0L, trailingEnabled, trailingExpansion, trailingPlaced as Function1<*, *>,
                Expect_jvmKt.rememberComposableLambda(-130980965, trailingContentLambda, composer), composer,
                1075577414, 128)
            // Closes the row node opened by startReusableNode after all three children are
            // emitted.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
