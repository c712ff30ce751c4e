package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;

/**
 * The serial link's protocol on the shared engine. Its transport and the serial reader's names
 * come with the serial reader.
 */
abstract class SerProtocol extends Protocol {
   SerProtocol(Context context, Handler handler) {
      super(context, handler);
   }
}
