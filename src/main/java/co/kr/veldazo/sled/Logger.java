package co.kr.veldazo.sled;

import android.util.Log;

/**
 * Log output of the sled readers. Level 0 error, 1 warning, 2 info, 3 debug. Debug lines are
 * written only when forced or when the tag is loggable at DEBUG.
 */
final class Logger {
   private Logger() {
   }

   static void log(int level, boolean force, String tag, String msg) {
      switch(level) {
         case 0:
            Log.e(tag, msg);
            break;
         case 1:
            Log.w(tag, msg);
            break;
         case 2:
            Log.i(tag, msg);
            break;
         default:
            if(force || Log.isLoggable(tag, Log.DEBUG)) {
               Log.d(tag, msg);
            }
            break;
      }
   }
}
