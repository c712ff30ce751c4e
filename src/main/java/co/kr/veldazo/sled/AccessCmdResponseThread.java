/*
 * Watches an access command on a background thread. run polls the Protocol until the command stops
 * running, the thread is cancelled or the timeout passes. Only when the timeout passes and the
 * command is still running does it call onAccessCmdFailed. The timeout is fixed once in the
 * constructor, in elapsedRealtime milliseconds.
 */
package co.kr.veldazo.sled;

import android.os.SystemClock;

class AccessCmdResponseThread extends Thread {
   private static final String TAG = AccessCmdResponseThread.class.getSimpleName();
   /**
    * Kept apart from running because run sets running to true on entry, so a cancel made before
    * start still makes the loop exit at once.
    */
   private volatile boolean cancelled;
   private Protocol protocol;
   private volatile boolean running;
   private long timeout;

   public AccessCmdResponseThread(Protocol protocol) {
      Logger.log(3, false, TAG, "AccessCmdResponseThread");
      if(protocol == null) {
         Logger.log(0, true, TAG, "protocol is null");
      }

      this.protocol = protocol;
      this.cancelled = false;
      Logger.log(3, false, TAG, "setTimeout");
      // The requested value is always 0 here, so the default branch always runs: 300 ms for a
      // SerProtocol and 5000 ms for anything else, a null protocol included.
      long requestedTimeout = 0L;
      this.timeout = requestedTimeout;
      if(0L == requestedTimeout) {
         Logger.log(3, false, TAG, "setTimeoutDefault");
         if(this.protocol != null && this.protocol instanceof SerProtocol) {
            this.timeout = 300L;
         } else {
            this.timeout = 5000L;
         }
      }

   }

   public final long getTimeout() {
      Logger.log(3, false, TAG, "getTimeout");
      return this.timeout;
   }

   public final void cancel() {
      Logger.log(3, false, TAG, "cancel");
      this.cancelled = true;
      this.running = false;
   }

   @Override
   public void run() {
      Logger.log(3, false, TAG, "AccessCmdResponseThread::run...");
      if(this.protocol == null) {
         Logger.log(0, true, TAG, "mProtocol is null");
      } else {
         Logger.log(3, false, TAG, "Enter AccessCmdResponseThread loop");
         this.running = true;
         long startTime = SystemClock.elapsedRealtime();
         boolean timedOut = false;

         while(this.running && !this.cancelled && this.protocol.isAccessCmdRunning()) {
            // The test is strictly greater, so with the 300 ms default the loop stops once 301 ms
            // have passed.
            if(SystemClock.elapsedRealtime() - startTime > this.timeout) {
               timedOut = true;
               break;
            }
         }

         try {
            // Checked again so a command that ended right at the deadline is not reported as
            // failed.
            if(timedOut && this.protocol.isAccessCmdRunning()) {
               this.protocol.onAccessCmdFailed();
            }
         } catch (NullPointerException e) {
            Logger.log(0, true, TAG, "exception mProtocol is null");
         }

         Logger.log(3, false, TAG, "Escape AccessCmdResponseThread loop");
         return;
      }
   }
}
