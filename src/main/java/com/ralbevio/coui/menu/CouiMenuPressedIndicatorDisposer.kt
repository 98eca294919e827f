package com.ralbevio.coui.menu

import androidx.compose.runtime.DisposableEffectScope

import com.ralbevio.coui.effect.CouiStateProgress

import java.lang.invoke.VarHandle

/**
 * Both ids build the same disposable for the captured progress. `f$0` must be
 * assigned before invoke, or lateinit access throws.
 */
class CouiMenuPressedIndicatorDisposer(@JvmField val `$r8$classId`: Byte) : Function1<Any?, Any?> {

    lateinit var `f$0`: CouiStateProgress

    override fun invoke(p0: Any?): Any? {
        val arity = `$r8$classId`
        val progress = `f$0`
        val disposableEffectScope = p0 as DisposableEffectScope
        when (arity.toInt()) {
            0 -> {
                val disposable = CouiMenuPressedIndicatorDisposable(progress)
                // The fence keeps the `$progress$inlined` store ahead of any store made after the
                // disposable is handed back.
                VarHandle.storeStoreFence()
                return disposable
            }

            else -> {
                val disposable = CouiMenuPressedIndicatorDisposable(progress)
                VarHandle.storeStoreFence()
                return disposable
            }
        }
    }
}
