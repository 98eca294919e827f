/*
 * Draws the trailing node's icon when a vector is present. While the icon is enabled and has an
 * onClick, it is also clickable and hoverable, with a hover mask drawn behind it. One remembered
 * MutableInteractionSource feeds both the hover state and the click, so hover tracking carries
 * across recompositions. Remembered values are read in a fixed order: the interaction source, then
 * the draw mask inside its own group, then the layer block. Each branch opens its own replace
 * group, so slot positions stay stable whichever branch runs.
 */
package com.ralbevio.coui.navigation

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import com.ralbevio.coui.effect.CouiStateFeedbackKt
import com.ralbevio.coui.effect.CouiStateFeedbackKtExternalSyntheticLambda7
import com.ralbevio.coui.menu.CouiMenuMotionKtExternalSyntheticLambda0
import java.lang.invoke.VarHandle
import kotlin.ResultKt
import kotlin.math.MathKt

// Icon of the trailing floating node; clickable with a hover mask while enabled.
class NavigationBarActionIconBody : Function2<Any?, Any?, Any?> {
    @JvmField var `f$0`: ImageVector? = null
    @JvmField var `f$1`: Boolean = false
    @JvmField var `f$2`: String? = null
    @JvmField var `f$3`: Function0<Unit>? = null
    @JvmField var `f$4`: Boolean = false
    @JvmField var `f$5`: Float = 0f
    @JvmField var `f$6`: Long = 0L

    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val vector = `f$0`
        val enabled = `f$1`
        var description = `f$2`
        val onClick = `f$3`
        val darkTheme = `f$4`
        val iconProgress = `f$5`
        val tint = `f$6`
        val composer = composerArg as GapComposer
        val changed = changedArg as Int
        // The body runs unless the composer may skip, which needs the low two bits of changed to
        // equal 2; on a skip, skipToGroupEnd keeps the earlier output.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
            var interaction = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            // The source is created only on first composition, and later passes reuse the same
            // instance.
            if (interaction === empty) {
                interaction = MathKt.MutableInteractionSource()
                composer.updateRememberedValue(interaction)
            }
            val interactionSource = interaction as MutableInteractionSourceImpl
            if (vector != null) {
                composer.startReplaceGroup(2071489017)
                // A disabled icon gets no content description.
                if (!enabled) {
                    description = null
                }
                val fillModifier = SizeKt.FillWholeMaxSize
                var clickModifier: Modifier = Modifier
                // Click and hover wiring needs both enabled and a non-null onClick, so a disabled
                // icon that has a callback stays inert.
                if (enabled && onClick != null) {
                    composer.startReplaceGroup(-1318643107)
                    val progress = CouiStateFeedbackKt.rememberMaskProgress(
                        MathKt.collectIsHoveredAsState(interactionSource, composer, 6).value as Boolean, composer)
                    val hoverModifier = ImageKt.hoverable(clickModifier, interactionSource, true)
                    // The mask lambda is rebuilt when the progress state or the theme flag
                    // changes, so drawBehind always sees the current pair.
                    val invalid = composer.changed(progress) or composer.changed(darkTheme)
                    var drawMask = composer.rememberedValue()
                    if (invalid || drawMask === empty) {
                        val lambda = CouiStateFeedbackKtExternalSyntheticLambda7()
                        drawMask = lambda
                        lambda.`f$0` = progress
                        lambda.`f$1` = darkTheme
                        // The fence makes the captured fields visible before the lambda is stored
                        // in the slot table.
                        VarHandle.storeStoreFence()
                        composer.updateRememberedValue(drawMask)
                    }
                    clickModifier = ImageKt.`clickable_O2vRcR0$default`(
                        ClipKt.drawBehind(hoverModifier, drawMask as Function1<*, *>), interactionSource,
                        false, Role.box_impl(0), onClick, 12)
                    composer.end(false)
                } else {
                    // An empty group with its own key keeps the group structure consistent when
                    // the clickable branch does not run.
                    composer.startReplaceGroup(-1318636893)
                    composer.end(false)
                }
                val iconModifier = fillModifier.then(clickModifier)
                // The graphics layer block is rebuilt only when iconProgress changes; an unchanged
                // progress reuses the stored lambda.
                val progressChanged = composer.changed(iconProgress)
                var layerBlock = composer.rememberedValue()
                if (progressChanged || layerBlock === empty) {
                    val lambda = CouiMenuMotionKtExternalSyntheticLambda0(1.toByte())
                    layerBlock = lambda
                    lambda.`f$0` = iconProgress
                    VarHandle.storeStoreFence()
                    composer.updateRememberedValue(layerBlock)
                }
                ResultKt.CouiIcon_ww6aTOc_2(
                    OffsetKt.padding_3ABfNKs(Matrix.graphicsLayer(iconModifier, layerBlock as Function1<*, *>)),
                    vector, description, tint, composer, 0)
                composer.end(false)
            } else {
                // Without a vector nothing is drawn, but an empty group still takes its place.
                composer.startReplaceGroup(2072025255)
                composer.end(false)
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
