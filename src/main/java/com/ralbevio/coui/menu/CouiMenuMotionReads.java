/*
 * A no-argument Kotlin function that reads one value from a menu motion, picked by a byte tag; set
 * motion before invoke.
 */
package com.ralbevio.coui.menu;

import kotlin.jvm.functions.Function0;

public final class CouiMenuMotionReads implements Function0 {

   public final byte classId;

   public CouiMenuMotion motion;

   public CouiMenuMotionReads(byte classId) {
      this.classId = classId;
   }

   @Override
   public final Object invoke() {
      // Any nonzero tag returns the path; only zero returns the frame's alpha.
      if (this.classId != 0) {
         return motion.getPath();
      } else {
         return motion.getFrame().getAlpha();
      }
   }
}
