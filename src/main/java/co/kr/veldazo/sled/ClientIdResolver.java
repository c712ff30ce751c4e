package co.kr.veldazo.sled;

/**
 * Keeps the client id given to SD_Open; null or empty text stands for "default".
 */
final class ClientIdResolver {
   private static String clientId = "default";

   private ClientIdResolver() {
   }

   static synchronized String getClientId(String id) {
      if(id != null && id.length() > 0) {
         clientId = id;
      }
      return clientId;
   }
}
