/*
 * Serves two roles, chosen by kind. Kind 0 is a hit test: given an Offset and a Boolean, it
 * returns the panel's surface coordinates or null. Any other kind is a composable body that draws
 * a circular back button with a tinted vector icon inside a centred Box layout node. Each branch
 * reads only some of the lateinit fields. Kind 0 uses state, panel and nested. The composable
 * branch uses view, motion and nested. Those fields must be assigned before invoke runs.
 */
package com.ralbevio.coui.menu

import android.graphics.BlendModeColorFilter
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Stack
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RectKt
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.vector.PathParserKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsModifierKt
import com.ralbevio.coui.effect.CouiStateFeedbackKt
import com.ralbevio.coui.host.CouiIconButtonView
import com.ralbevio.coui.host.CouiTabBarViewLambda6
import com.ralbevio.coui.motion.CouiPressMotion
import com.ralbevio.coui.text.TextLambda0
import io.github.dorrovio.mibandoplusbridge.fly.R
import java.lang.invoke.VarHandle
import kotlin.ResultKt

/**
 * kind is fixed at construction and selects the branch on every call. Reading a lateinit field
 * before it has been set throws UninitializedPropertyAccessException.
 */
class CouiMenuSubMenuLambda0(val kind: Byte) : Function2<Any?, Any?, Any?> {
    lateinit var state: SubMenuState
    lateinit var panel: CouiMenuPanel
    lateinit var view: CouiIconButtonView
    lateinit var motion: CouiPressMotion
    /**
     * In kind 0, nested set to true always yields null. In the composable branch it is passed to
     * couiButtonFeedback.
     */
    var nested: Boolean = false

    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind.toInt()) {
        0 -> {
            // Yields the panel surface when the position hits the panel (or dismissal is forced).
            val root = state.rootCoordinates
            val position = p1 as Offset
            val dismiss = p2 as Boolean
            // A nested menu or a null root gives null. When dismiss is true, the surface is
            // returned whatever the position. Otherwise the surface is returned only when
            // panel.contains_Uv8p0NA, given the root and the position's packed value, reports a
            // hit.
            if (nested || root == null || !dismiss && !panel.contains_Uv8p0NA(root, position.packedValue)) null else panel.surfaceCoordinates
        }
        else -> {
            val composer = p1 as GapComposer
            val changed = p2 as Int

            // The body runs unless the composer allows skipping. When it skips, skipToGroupEnd
            // keeps the slot table consistent.
            if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                val colorScheme = ResultKt.getColorScheme(composer)
                val asset = RectKt.vectorResource(R.drawable.coui_back_outlined, composer)

                // The modifier is built from the inside out: fill the maximum size, clip to a
                // circle, paint colorScheme.container, add press motion, then add button feedback
                // driven by the view's interactionSource.
                val modifier = CouiStateFeedbackKt.couiButtonFeedback(
                    ResultKt.`couiPressMotion$default`(
                        ImageKt.background_bw27NRU(
                            ClipKt.clip(
                                SizeKt.FillWholeMaxSize,
                                RoundedCornerShapeKt.CircleShape
                            ), colorScheme.container, Matrix.RectangleShape
                        ), motion, false, 6
                    ),
                    nested, view.interactionSource, false, false,
                    composer, 6 shl 12, 0x34
                )

                val interactionSource = view.interactionSource
                val role = Role.box_impl(0)
                val changedInstance = composer.changedInstance(view)
                var onClick = composer.rememberedValue()
                // The click lambda is rebuilt whenever the view instance changes, so it never
                // keeps an older view. It is also built when nothing has been remembered yet.
                if (changedInstance || onClick === Composer.Empty) {
                    val lambda = CouiTabBarViewLambda6(26.toByte())
                    onClick = lambda
                    lambda.view = view
                    // The fence orders the write to lambda.view before the lambda is stored in the
                    // composer.
                    VarHandle.storeStoreFence()
                    composer.updateRememberedValue(onClick)
                }
                @Suppress("UNCHECKED_CAST")
                val modifier1 = ImageKt.`clickable_O2vRcR0$default`(
                    modifier,
                    interactionSource,
                    false,
                    role,
                    onClick as Function0<Unit>,
                    12
                )
                var semanticsBlock = composer.rememberedValue()
                // The semantics block captures nothing, so it is created once and reused on every
                // later composition.
                if (semanticsBlock === Composer.Empty) {
                    semanticsBlock = TextLambda0(4.toByte())
                    composer.updateRememberedValue(semanticsBlock)
                }
                @Suppress("UNCHECKED_CAST")
                val modifier2 = SemanticsModifierKt.semantics(
                    modifier1,
                    false,
                    semanticsBlock as Function1<Any?, Unit>
                )

                val alignment = Alignment.Companion.Center
                val measurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(alignment)
                val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                val localScope = composer.currentCompositionLocalScope()
                val materializedModifier = AbsoluteAlignment.materializeModifier(composer, modifier2)
                // Emits one layout node with a centred Box measure policy. The icon Image composed
                // below becomes its child.
                composer.startReusableNode()

                // On first insertion a new LayoutNode is created. On recomposition the node
                // already at this slot is reused.
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }

                Stack.set_impl(
                    composer,
                    measurePolicy,
                    ComposeUiNode.Companion.SetMeasurePolicy
                )
                Stack.set_impl(
                    composer,
                    localScope,
                    ComposeUiNode.Companion.SetResolvedCompositionLocals
                )
                Stack.set_impl(
                    composer,
                    compositeKeyHash,
                    ComposeUiNode.Companion.SetCompositeKeyHash
                )
                Stack.reconcile_impl(composer)
                // The modifier is applied last, after reconcile_impl, once the policy, composition
                // locals and key hash are set.
                Stack.set_impl(
                    composer,
                    materializedModifier,
                    ComposeUiNode.Companion.SetModifier
                )
                val painter = PathParserKt.rememberVectorPainter(asset, composer)
                // The icon is drawn at a fixed 22 dp.
                val modifier4 = SizeKt.size_3ABfNKs(Modifier.Companion, 22.0f)
                // Tint the icon with onSurface through blend mode 5.
                val blendMode = 5
                val tint = colorScheme.onSurface
                val argb = Matrix.toArgb_8_81llA(tint)
                val mode = Matrix.toAndroidBlendMode_s9anfk8(blendMode)
                val nativeFilter = BlendModeColorFilter(argb, mode)
                // The Compose filter wraps the platform BlendModeColorFilter and also records the
                // tint colour and blend mode.
                val colorFilter = androidx.compose.ui.graphics.BlendModeColorFilter()
                colorFilter.nativeColorFilter = nativeFilter
                colorFilter.color = tint
                colorFilter.blendMode = blendMode
                VarHandle.storeStoreFence()

                ImageKt.Image(
                    painter,
                    modifier4,
                    null,
                    null,
                    0.0f,
                    colorFilter,
                    composer,
                    0x1b8,
                )
                // Closes the node opened by startReusableNode.
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
