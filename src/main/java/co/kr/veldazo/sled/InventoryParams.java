/*
 * Every value starts at -1, meaning nothing saved, and reset returns to that state, so a caller
 * can tell a saved value from an empty one. The alias accessors share one field each, so a value
 * stored through either name reads back through both.
 */
package co.kr.veldazo.sled;

/**
 * Inventory settings saved before a locating run and written back when it stops. The serial and
 * the Bluetooth reader name the same values differently (Singulation / SingulationControl, Dwell /
 * Dwelltime, Power / RadioPower, applied / valid).
 */
class InventoryParams {
   private int singulation;
   private int minSingulation;
   private int maxSingulation;
   private int dutyCycle;
   private int dwell;
   private int power;
   private int toggle;
   private int selectionFlag;
   private boolean applied;

   /**
    * Starting from reset keeps construction and clearing in one place, so a fresh object matches a
    * cleared one.
    */
   InventoryParams() {
      reset();
   }

   /**
    * Clears applied too, so isApplied and isValid both read false until setApplied or setValid is
    * called again.
    */
   void reset() {
      singulation = -1;
      minSingulation = -1;
      maxSingulation = -1;
      dutyCycle = -1;
      dwell = -1;
      power = -1;
      toggle = -1;
      selectionFlag = -1;
      applied = false;
   }

   int getSingulation() {
      return singulation;
   }

   void setSingulation(int value) {
      singulation = value;
   }

   int getSingulationControl() {
      return singulation;
   }

   void setSingulationControl(int value) {
      singulation = value;
   }

   int getMinSingulation() {
      return minSingulation;
   }

   void setMinSingulation(int value) {
      minSingulation = value;
   }

   int getMaxSingulation() {
      return maxSingulation;
   }

   void setMaxSingulation(int value) {
      maxSingulation = value;
   }

   int getDutyCycle() {
      return dutyCycle;
   }

   void setDutyCycle(int value) {
      dutyCycle = value;
   }

   int getDwell() {
      return dwell;
   }

   void setDwell(int value) {
      dwell = value;
   }

   int getDwelltime() {
      return dwell;
   }

   void setDwelltime(int value) {
      dwell = value;
   }

   int getPower() {
      return power;
   }

   void setPower(int value) {
      power = value;
   }

   int getRadioPower() {
      return power;
   }

   void setRadioPower(int value) {
      power = value;
   }

   int getToggle() {
      return toggle;
   }

   void setToggle(int value) {
      toggle = value;
   }

   int getSelectionFlag() {
      return selectionFlag;
   }

   void setSelectionFlag(int value) {
      selectionFlag = value;
   }

   boolean isApplied() {
      return applied;
   }

   void setApplied(boolean value) {
      applied = value;
   }

   /**
    * Same flag as isApplied; setValid(false) also makes isApplied false.
    */
   boolean isValid() {
      return applied;
   }

   void setValid(boolean value) {
      applied = value;
   }
}
