package co.kr.veldazo.sled;

/**
 * Number and byte helpers shared by the readers and the protocols. Text that is null or not a
 * number gives -1.
 */
final class ByteUtil {
   private ByteUtil() {
   }

   static int stringToInt(String value) {
      return parseInt(value);
   }

   static int parseInt(String value) {
      return parseInt(value, 10);
   }

   static int parseInt(String value, int radix) {
      if(value == null) {
         return -1;
      }
      try {
         return Integer.parseInt(value.trim(), radix);
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   static int parseIntRadix(String value, int radix) {
      return parseInt(value, radix);
   }

   static int parseRadix(String value, int radix) {
      return parseInt(value, radix);
   }

   static byte toByte(int value) {
      return (byte)value;
   }

   /**
    * Four bytes, most significant first.
    */
   static byte[] intToBytes(int value) {
      return new byte[]{(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Packet length in 32-bit words: the 16-bit value whose high byte is at offset and low byte
    * just before it (bytes 4 and 5 of a module packet).
    */
   static int readPacketLength(byte[] data, int offset) {
      return (data[offset] & 0xFF) << 8 | (data[offset - 1] & 0xFF);
   }
}
