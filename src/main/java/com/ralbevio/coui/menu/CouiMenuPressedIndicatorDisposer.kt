package com.ralbevio.coui.menu

import androidx.compose.runtime.DisposableEffectScope

import com.ralbevio.coui.effect.CouiStateProgress

import java.lang.invoke.VarHandle

/**
 * Both ids build the same disposable for the captured progress. progress must be
 * assigned before invoke, or lateinit access throws.
 */
class CouiMenuPressedIndicatorDisposer(@JvmField val kind: Byte) : Function1<Any?, Any?> {

    lateinit var progress: CouiStateProgress

    override fun invoke(p0: Any?): Any? {
        val disposableEffectScope = p0 as DisposableEffectScope
        when (kind.toInt()) {
            0 -> {
                val disposable = CouiMenuPressedIndicatorDisposable(progress)
                // The fence keeps the progress store ahead of any store made after the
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
