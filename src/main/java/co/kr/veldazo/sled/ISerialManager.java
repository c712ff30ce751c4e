package co.kr.veldazo.sled;

/**
 * The serial link calls of the serial sled reader: wake the sled, connect and disconnect it, and
 * read its connect state (0 disconnected, 1 connected).
 */
public interface ISerialManager {
   int SD_Wakeup();
   int SD_Connect();
   int SD_Disconnect();
   int SD_GetConnectState();
}
