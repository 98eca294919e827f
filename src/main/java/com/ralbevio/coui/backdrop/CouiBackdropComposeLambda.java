package com.ralbevio.coui.backdrop;

import androidx.compose.runtime.GapComposer;
import androidx.compose.runtime.Stack;
import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.ralbevio.coui.menu.CouiMenuBackdropKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Restart block for a composable.
 */
public final class CouiBackdropComposeLambda implements Function2 {

   public final byte $r8$classId;
   public Object f$0;
   public int f$1;

   public CouiBackdropComposeLambda(byte classId) {
      this.$r8$classId = classId;
   }

   /**
    * Id 0 expects a CouiBackdrop in f$0, and other ids expect a ComposableLambdaImpl. A mismatched
    * value fails the cast.
    */
   public final Object invoke(Object composer, Object changed) {
      byte classId = this.$r8$classId;
      Unit unit = Unit.INSTANCE;
      switch(classId) {
         case 0:
            ((CouiBackdrop)this.f$0).RetainWhileComposed$coui(Stack.updateChangedFlags(this.f$1 | 1), (GapComposer)composer);
            return unit;
         default:
            CouiMenuBackdropKt.ProvideCouiMenuBackdrop$1((ComposableLambdaImpl)this.f$0, (GapComposer)composer, Stack.updateChangedFlags(this.f$1 | 1));
            return unit;
      }
   }
}
