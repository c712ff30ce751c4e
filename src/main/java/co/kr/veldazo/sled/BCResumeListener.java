package co.kr.veldazo.sled;

/**
 * Told the result of resuming the host barcode scanner: 0 on success or a negative code.
 */
public interface BCResumeListener {
   void onCompleted(int result);
}
