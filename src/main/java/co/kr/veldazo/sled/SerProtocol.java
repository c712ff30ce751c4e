package co.kr.veldazo.sled;

import android.content.Context;
import android.hardware.SerialManager;
import android.hardware.SerialPort;
import android.os.Handler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The serial sled's protocol: the shared engine over the terminal's serial port, reached through
 * the framework's serial service (the first port it lists). The sled sleeps until a break on the
 * line wakes it (wakeup), then answers sled command 8 with its connect state; 0x70 connects and
 * 0x71 disconnects it. A read thread splits the line's bytes into frames, acknowledges each one
 * (sled command 0x7E) until the sled announces stream mode (notification 12), and passes them on
 * to the engine. The names here are the serial reader's for the engine's operations.
 */
class SerProtocol extends Protocol {
   static final String TAG = SerProtocol.class.getSimpleName();
   static final int SPEED = 921600;
   static final int SPEED_230 = 230400;
   static final int SD_CONNECT = 0x70;
   static final int SD_DISCONNECT = 0x71;
   // getState while a connect or disconnect command waits for its reply
   static final int STATE_SD_CONNECTING = 65552;
   static final int STATE_SD_DISCONNECTING = 65568;
   // sled command that acknowledges (1) or rejects (0) the last frame received

   // frames are parsed as a stream and not acknowledged once the sled sent notification 12
   volatile boolean busy;
   private volatile boolean ignoreAbort;

   private final Object portLock = new Object();
   private volatile SerialPort port;
   private ReadThread readThread;

   // a named class: the anonymous names SerProtocol$1 and $4 belong to the hopping-table threads
   private static final class ReadThread extends Thread {
      private final SerProtocol owner;
      private final SerialPort port;
      private volatile boolean active = true;

      ReadThread(SerProtocol owner, SerialPort port) {
         super("SerialReadThread");
         this.owner = owner;
         this.port = port;
         setDaemon(true);
      }

      @Override
      public void run() {
         ByteBuffer buffer = ByteBuffer.allocate(4096);
         byte[] pending = new byte[0];
         while(active) {
            int read;
            try {
               buffer.clear();
               read = port.read(buffer);
            } catch (IOException e) {
               break;
            }
            if(read > 0) {
               byte[] data = Arrays.copyOf(pending, pending.length + read);
               System.arraycopy(buffer.array(), 0, data, pending.length, read);
               pending = owner.parse(data);
            }
         }
         Logger.log(3, false, TAG, "read thread ended");
      }
   }

   SerProtocol(Context context, Handler handler) {
      super(context, handler);
   }

   static int getRegionCode(String isoCode) {
      return getRegionCodeIndex(isoCode);
   }

   // ---- the serial port ----

   boolean open() {
      return openPort(SPEED);
   }

   boolean open_230() {
      return openPort(SPEED_230);
   }

   /**
    * Opens the serial service's first port at the speed and starts the read thread; an open port
    * is closed first.
    */
   private boolean openPort(int speed) {
      SerialManager manager = (SerialManager) context.getSystemService(Context.SERIAL_SERVICE);
      if(manager == null) {
         Logger.log(0, true, TAG, "no serial service");
         return false;
      }
      String[] ports = manager.getSerialPorts();
      if(ports == null || ports.length == 0) {
         Logger.log(0, true, TAG, "no serial port");
         return false;
      }
      synchronized(portLock) {
         closePort();
         try {
            port = manager.openSerialPort(ports[0], speed);
         } catch (IOException e) {
            Logger.log(0, true, TAG, "open " + ports[0] + " failed: " + e.getMessage());
            return false;
         }
         busy = false;
         readThread = new ReadThread(this, port);
         readThread.start();
      }
      return true;
   }

   private void closePort() {
      if(readThread != null) {
         readThread.active = false;
         readThread = null;
      }
      if(port != null) {
         try {
            port.close();
         } catch (IOException e) {
            Logger.log(0, true, TAG, "close failed");
         }
         port = null;
      }
   }

   /**
    * A break on the line wakes the sled: 0, or -1 without an open port.
    */
   int wakeup() {
      synchronized(portLock) {
         if(port == null) {
            return -1;
         }
         port.sendBreak();
      }
      return 0;
   }

   /**
    * Starts the read thread again when it has ended (a read error).
    */
   void resumeReadThread() {
      synchronized(portLock) {
         if(port != null && (readThread == null || !readThread.isAlive())) {
            readThread = new ReadThread(this, port);
            readThread.start();
         }
      }
   }

   void closeSled() {
      synchronized(portLock) {
         closePort();
      }
      busy = false;
      setState(0);
   }

   boolean isSledAvailable() {
      return port != null;
   }

   @Override
   void transmit(byte[] frame) {
      synchronized(portLock) {
         if(port == null) {
            return;
         }
         try {
            port.write(ByteBuffer.wrap(frame), frame.length);
         } catch (IOException e) {
            Logger.log(0, true, TAG, "write failed: " + e.getMessage());
         }
      }
   }

   @Override
   boolean isLinkUp() {
      return port != null;
   }

   @Override
   void startHoppingTableWrite() {
      new SerProtocol$1(this).start();
   }

   @Override
   void startHoppingChannelsWrite() {
      new SerProtocol$4(this).start();
   }

   // ---- what the line delivers ----

   /**
    * Takes every whole frame off the front of data and returns the bytes left for the next read.
    * Bytes before a header are dropped; a frame with a bad checksum is dropped and, while frames
    * are acknowledged, rejected.
    */
   byte[] parse(byte[] data) {
      int i = 0;
      while(data.length - i >= 7) {
         int h0 = data[i] & 0xFF;
         int h1 = data[i + 1] & 0xFF;
         boolean header = (h0 == 0x43 || h0 == 0x53 || h0 == 0x63 || h0 == 0x73 || h0 == 0x83) && h1 == h0 - 3;
         int length = (data[i + 3] & 0xFF) << 8 | (data[i + 4] & 0xFF);
         if(!header || data[i + 2] != 4 || length < 7) {
            ++i;
            continue;
         }
         if(data.length - i < length) {
            break;
         }
         byte[] frame = Arrays.copyOfRange(data, i, i + length);
         i += length;
         int sum = 0;
         for(int k = 0; k < length - 2; ++k) {
            sum += frame[k] & 0xFF;
         }
         if((sum & 0xFFFF) != ((frame[length - 2] & 0xFF) << 8 | (frame[length - 1] & 0xFF))) {
            Logger.log(0, true, TAG, "checksum error");
            if(!busy) {
               sendModeCommand(false);
            }
            continue;
         }
         if(!busy) {
            sendModeCommand(true);
         }
         dispatch(frame);
      }
      return Arrays.copyOfRange(data, i, data.length);
   }

   private void dispatch(byte[] frame) {
      switch(frame[0] & 0xFF) {
         case 0x43: {
            byte[] data = Arrays.copyOfRange(frame, 5, frame.length - 2);
            if(ignoreAbort && data.length == 8 && data[0] == 0x40 && data[1] == 3) {
               ignoreAbort = false;
               return;
            }
            handleInventoryResponse(data);
            break;
         }
         case 0x53:
            handleSdResponse(frame);
            break;
         case 0x63:
            notification(frame);
            break;
         default:
            handleAccessResponse(frame);
            break;
      }
   }

   /**
    * A sled notification: [5] subcode, [6] argument, [7] 0.
    */
   private void notification(byte[] frame) {
      if(frame.length <= 8) {
         return;
      }
      int argument = frame[6];
      switch(frame[5]) {
         case 0:
         case 1: {
            boolean press = frame[5] == 0;
            if(argument == 0) {
               if(press) {
                  indyPress();
               } else {
                  indyRelease();
               }
            } else if(argument == 1 && barcodeController != null) {
               if(press) {
                  barcodeController.pressTrigger();
               } else {
                  barcodeController.releaseTrigger(false);
               }
            } else if(argument == 2) {
               if(press) {
                  newTriggerPress();
               } else {
                  newTriggerRelease();
               }
            }
            break;
         }
         case 2:
            batteryChanged(frame[6]);
            if(argument <= 7 && getState() == STATE_INVENTORY) {
               sendMessageToHandler(MSG_BATTERY, 2, 0, null);
            }
            break;
         case 3:
            if(argument == 0) {
               releaseBarcodeTrigger(true);
               modeChanged(0);
            } else if(argument == 1) {
               modeChanged(1);
            }
            break;
         case 5:
            sendSimpleCommand(frame[6]);
            break;
         case 7:
            if(argument == 0 || argument == 1) {
               ignoreAbort = argument == 0;
            }
            break;
         case 8:
            sendCachedStatus();
            break;
         case 11:
            if(argument == 0 || argument == 1) {
               hotswapChanged(argument);
            }
            break;
         case 12:
            busy = true;
            break;
         default:
            break;
      }
   }

   /**
    * Sends a sled frame without waiting for a reply: what 1 is the sled controller, arg1 the code,
    * arg2 its value byte, obj (byte[]) more data. (1, 47, 0) tells the woken sled that the host
    * saw its wake-up.
    */
   void sendDataToSLED(int what, int arg1, int arg2, Object obj) {
      if(what != MSG_SD) {
         return;
      }
      byte[] extra = obj instanceof byte[] ? (byte[])obj : new byte[0];
      byte[] payload = new byte[2 + extra.length];
      payload[0] = (byte)arg1;
      payload[1] = (byte)arg2;
      System.arraycopy(extra, 0, payload, 2, extra.length);
      transmit(makeFrame(0x53, 0x50, payload));
   }

   // ---- the serial reader's names for the engine's operations ----

   /**
    * Connect (0x70) and disconnect (0x71) hold getState at 65552 / 65568 until the sled answers.
    */
   int sendSDCommand(byte command) {
      int code = command & 0xFF;
      int linkState = code == SD_CONNECT ? STATE_SD_CONNECTING : code == SD_DISCONNECT ? STATE_SD_DISCONNECTING : 0;
      if(linkState != 0) {
         setState(linkState);
      }
      try {
         return processSDCommand(command);
      } finally {
         if(linkState != 0 && getState() == linkState) {
            setState(0);
         }
      }
   }

   int sendSDCommandWithValue(byte command, byte value) {
      return processSDCommandWithParam(command, value);
   }

   String sendSDCommandForString(byte command) {
      return processSDCommandString(command);
   }

   int processSDCmdWithBytes(byte command, byte[] data) {
      return processSDCommandWithData(command, data);
   }

   int sendSBCommand(byte command) {
      return processSBCommand(command);
   }

   int sendSBCommandWithData(byte command, byte[] data) {
      return processSBCommandWithData(command, data);
   }

   String processSBCmdString() {
      return processSBCommandString();
   }

   int getRegionChannelCount(int region) {
      return getRfCommandType(region);
   }

   int getRfConfig(int id) {
      return getOemSetting(id);
   }

   int setRfConfig(int id, String value) {
      return setOemSetting(id, value);
   }

   String getRfParam(int id) {
      return getSetting(id);
   }

   int setRfParam(int id, String value) {
      return setSetting(id, value);
   }

   int getRfValue(int id) {
      return getRegSetting(id);
   }

   int setRfParams(int id, String v1, String v2, String v3, String v4) {
      return setRegSetting(id, v1, v2, v3, v4);
   }

   /**
    * Reads one of the write-info registers (68 to 71).
    */
   int requestWriteInfo(int id) {
      return getRegSetting(id);
   }

   String[] getEnableChannels() {
      return getRegChannelSettings();
   }

   String[] getDefaultChannels(int region) {
      return getRegionChannels(region);
   }

   boolean resetToFactoryDefaults() {
      return setSettingsDefault();
   }

   int copySelectionCriterias(SelectionCriterias criterias) {
      return applySelectionCriteria(criterias);
   }

   SelectionCriterias getSelectionCriterias() {
      return getRegSelSetting();
   }

   int performInventory(boolean turboMode, boolean ignorePC, boolean forLocating, boolean withLocating,
         boolean withPhase, boolean withFrequency) {
      return startInventory(turboMode, ignorePC, forLocating, withLocating, withPhase, withFrequency);
   }

   int inventoryCustom(int memType, int start, int length, String accessPassword) {
      return startCustomRead(memType, start, length, accessPassword);
   }

   int indyStop() {
      return stopOperation();
   }

   int readMemory(int memType, int start, int length, String accessPassword) {
      return indyRead(memType, start, length, accessPassword);
   }

   int writeMemory(int memType, int start, String data, String accessPassword, int code) {
      return indyWrite(memType, start, data, accessPassword, code);
   }

   int blockWrite(int memType, int offset, String data, String accessPassword) {
      return indyBlockWrite(memType, offset, data, accessPassword);
   }

   int blockErase(int memType, int offset, int count, String accessPassword) {
      return indyBlockErase(memType, offset, count, accessPassword);
   }

   int blockPermalock(int blockPtr, int blockRange, int action, String accessPassword) {
      return indyBlockPermaLock(blockPtr, blockRange, action, accessPassword);
   }

   int kill(String killPassword, String accessPassword) {
      return indyKill(killPassword, accessPassword);
   }

   int lock(String lockMask, String action, String accessPassword) {
      return indyLock(lockMask, action, accessPassword);
   }

   int nxpKeyInsertion(int tam, String keyData) {
      return indyWriteData(tam, keyData);
   }

   int nxpKeyVerification(int tam) {
      return indyNdKeyVerification(tam);
   }

   int nxpKeyActivation(int tam) {
      return indyNdKeyActivation(tam);
   }

   int nxpAuthenticateTam1() {
      return indyNdAuthenticateTam1();
   }

   int nxpAuthenticateTam2(int memType, int blockPtr, int blockLen) {
      return indyNdAuthenticateTam2(memType, blockPtr, blockLen);
   }

   int upgradeFirmware(String path) {
      return upgradeIndyFirmware(path);
   }

   int upgradeFirmwareFromFile(String path, boolean smart) {
      return upgradeSledFirmware(path, smart, false);
   }

   boolean barcodePressed() {
      return pressBarcodeTrigger();
   }

   boolean barcodeReleased(boolean force) {
      return releaseBarcodeTrigger(force);
   }

   boolean pauseBarcode() {
      return disableBarcode();
   }

   boolean resumeBarcode(BCResumeListener listener) {
      return enableBarcode(listener);
   }

   int setBarcodeProfile(int param, String key, String value) {
      return barcodeSetStrParam(param, key, value);
   }

   String getBarcodeProfileString(int param, String key) {
      return barcodeGetStrParam(param, key);
   }

   int getBarcodeProfileInt(int param, String key) {
      return barcodeGetIntParam(param, key);
   }
}
