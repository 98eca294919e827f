package com.ralbevio.coui.backdrop;

import androidx.compose.ui.node.LayoutNodeDrawScope;

import com.ralbevio.coui.diagnostic.CouiRenderDiagnostics;

import java.util.LinkedHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs the backdrop's drawSource against the stored scope. The argument passed to invoke is
 * ignored.
 */
public final class CouiBackdropDrawLambda implements Function1 {

   public final byte classId;
   public CouiBackdrop backdrop;
   public LayoutNodeDrawScope scope;

   public CouiBackdropDrawLambda(byte classId) {
      this.classId = classId;
   }

   /**
    * Both backdrop and scope must be set first, and both ids run the same draw.
    */
   public final Object invoke(Object drawScope) {
      switch(classId) {
         case 0:
            CouiBackdrop diagnosedBackdrop = this.backdrop;
            LayoutNodeDrawScope diagnosedScope = this.scope;
            LinkedHashMap sources = CouiRenderDiagnostics.sources;
            diagnosedBackdrop.drawSource.invoke(diagnosedScope);
            return Unit.INSTANCE;
         default:
            CouiBackdrop backdrop = this.backdrop;
            LayoutNodeDrawScope scope = this.scope;
            backdrop.drawSource.invoke(scope);
            return Unit.INSTANCE;
      }
   }
}
