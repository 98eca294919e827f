package com.ralbevio.coui.menu;

import kotlin.jvm.functions.Function0;

public final class CouiMenuMotionReads implements Function0 {

   public final byte $r8$classId;

   public CouiMenuMotion f$0;

   public CouiMenuMotionReads(byte classId) {
      this.$r8$classId = classId;
   }

   /**
    * classId 0 yields the frame alpha; any other value yields the current motion path.
    */
   @Override
   public final Object invoke() {
      CouiMenuMotion motion = this.f$0;
      if (this.$r8$classId != 0) {
         return motion.getPath();
      } else {
         return motion.getFrame().getAlpha();
      }
   }
}
