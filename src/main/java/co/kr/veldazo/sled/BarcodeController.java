package co.kr.veldazo.sled;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

/**
 * The terminal's own barcode scanner, reached through the scanner service's provider calls. Only
 * made when the terminal has that service. Every call answers "result" (0 success, negative
 * failure) and, for a get, "value".
 */
class BarcodeController {
   static final String AUTHORITY = "terminal.scanner";
   private static final Uri URI = Uri.parse("content://" + AUTHORITY);
   private final Context context;

   private BarcodeController(Context context) {
      this.context = context;
   }

   /**
    * Null when the terminal has no scanner service.
    */
   static BarcodeController open(Context context) {
      ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(AUTHORITY);
      if(client == null) {
         return null;
      }
      client.close();
      return new BarcodeController(context);
   }

   private Bundle call(String method, String arg, Bundle extras) {
      try {
         return context.getContentResolver().call(URI, method, arg, extras);
      } catch (RuntimeException e) {
         Logger.log(0, true, "BarcodeController", method + " failed: " + e);
         return null;
      }
   }

   private int result(Bundle reply) {
      return reply == null ? -35 : reply.getInt("result", -35);
   }

   boolean pressTrigger() {
      return result(call("press", null, null)) == 0;
   }

   /**
    * force releases even a trigger the scanner does not hold pressed.
    */
   boolean releaseTrigger(boolean force) {
      return result(call("release", force ? "force" : null, null)) == 0;
   }

   int enable() {
      return result(call("enable", null, null));
   }

   boolean disable() {
      return result(call("disable", null, null)) == 0;
   }

   int setParam(int param, String key, String value) {
      Bundle extras = new Bundle();
      extras.putString(key, value);
      return result(call("set", Integer.toString(param), extras));
   }

   /**
    * The value text, or the failure code as text ("-35").
    */
   String getParam(int param, String key) {
      Bundle reply = call("get", Integer.toString(param), null);
      int result = result(reply);
      if(result != 0) {
         return Integer.toString(result);
      }
      return reply.getString(key);
   }
}
