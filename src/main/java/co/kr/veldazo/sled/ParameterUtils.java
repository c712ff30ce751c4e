package co.kr.veldazo.sled;

/**
 * Parameters of the sled's barcode module that SB_GetParamValue / SB_SetParamValue accept, with the
 * value range of each. On the wire a parameter id up to 0xEF is one byte; a larger id is a page
 * byte 0xF0 + (id >> 8) followed by its low byte.
 */
class ParameterUtils {
   // id, lowest value, highest value
   private static final int[][] PARAMS = {
         {1, 0, 1}, {2, 0, 1}, {3, 0, 1}, {4, 0, 1}, {8, 0, 1}, {9, 0, 1}, {13, 0, 1},
         {15, 0, 1}, {22, 0, 55}, {23, 0, 55}, {136, 5, 99}, {138, 0, 2}, {140, 0, 3},
         {145, 0, 1}, {240, 0, 1}, {280, 0, 1}, {297, 0, 1}, {573, 1, 10}};

   private static int[] find(int param) {
      for(int[] entry : PARAMS) {
         if(entry[0] == param) {
            return entry;
         }
      }
      return null;
   }

   boolean isValidParam(int param) {
      return find(param) != null;
   }

   boolean isValidRange(int param, int value) {
      int[] entry = find(param);
      return entry != null && value >= entry[1] && value <= entry[2];
   }

   static byte[] getRealParamValue(int param) {
      if(param <= 0xEF) {
         return new byte[]{(byte)param};
      }
      return new byte[]{(byte)(0xF0 + (param >> 8)), (byte)param};
   }
}
