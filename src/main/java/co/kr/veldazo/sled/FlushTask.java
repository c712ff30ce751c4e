package co.kr.veldazo.sled;

import java.util.TimerTask;

/**
 * Ends a drain loop of the communication thread once no input came for the timer's delay.
 */
class FlushTask extends TimerTask {
   private final BluetoothInterface.CommunicationThread owner;

   FlushTask(BluetoothInterface.CommunicationThread owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      owner.running = false;
   }
}
