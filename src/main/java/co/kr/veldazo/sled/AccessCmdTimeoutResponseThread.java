/*
 * Serves as a one-shot timer for an access command. run waits on its own thread until the timeout
 * passes and then calls onAccessCmdTimeout on the Protocol, unless cancel comes first. Unlike
 * AccessCmdResponseThread it never asks whether the command is still running, so only cancel or
 * running going false ends the wait early.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

class AccessCmdTimeoutResponseThread extends Thread {
   private static final String TAG = AccessCmdTimeoutResponseThread.class.getSimpleName();
   private volatile boolean cancelled;
   private Protocol protocol;
   private volatile boolean running;
   private long timeout;

   public AccessCmdTimeoutResponseThread(Protocol protocol, long timeout) {
      Logger.log(3, false, TAG, "AccessCmdTimeoutResponseThread");
      if(protocol == null) {
         Logger.log(0, true, TAG, "protocol is null");
      }

      this.protocol = protocol;
      this.cancelled = false;
      Logger.log(3, false, TAG, "setTimeout");
      // A timeout of 0 picks the default: 300 ms for a SerProtocol, 5000 ms otherwise. Any other
      // value is used as given, so a negative one fires on the first check.
      if(timeout == 0L) {
         Logger.log(3, false, TAG, "setTimeoutDefault");
         if(this.protocol != null && this.protocol instanceof SerProtocol) {
            this.timeout = 300L;
         } else {
            this.timeout = 5000L;
         }
      } else {
         this.timeout = timeout;
      }

   }

   public final void cancel() {
      Logger.log(3, false, TAG, "cancel");
      this.cancelled = true;
      this.running = false;
   }

   public final long getTimeout() {
      Logger.log(3, false, TAG, "getTimeout");
      return this.timeout;
   }

   @Override
   public void run() {
      Logger.log(3, false, TAG, "AccessCmdTimeoutResponseThread::run...");
      if(this.protocol == null) {
         Logger.log(0, true, TAG, "mProtocol is null");
      } else {
         Logger.log(3, false, TAG, "Enter AccessCmdTimeoutResponseThread loop");
         this.running = true;
         long startTime = SystemClock.elapsedRealtime();
         boolean timedOut = false;

         // Either flag set by cancel ends the wait with timedOut still false, so no callback is
         // made.
         while(this.running && !this.cancelled) {
            if(SystemClock.elapsedRealtime() - startTime > this.timeout) {
               timedOut = true;
               break;
            }
         }

         if(timedOut) {
            try {
               this.protocol.onAccessCmdTimeout();
            } catch (NullPointerException e) {
               Logger.log(0, true, TAG, "exception mProtocol is null");
            }
         }

         Logger.log(3, false, TAG, "Escape AccessCmdTimeoutResponseThread loop");
         return;
      }
   }
}
