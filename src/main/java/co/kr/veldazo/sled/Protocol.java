package co.kr.veldazo.sled;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The engine both sled readers share: frames, send and wait with a time-out, sled (SD) and sled
 * barcode (SB) commands, RF module registers and OEM data, regions and channels, selection,
 * inventory and tag reports to the app's Handler, tag access and TAM commands, firmware transfer.
 * A subclass brings the transport (transmit, isLinkUp) and starts the hopping-table threads.
 *
 * Frames both ways: H0 H1 04 LENhi LENlo payload SUMhi SUMlo, LEN the whole frame length and SUM
 * the low 16 bits of the byte sum before it. Headers 43 40 RF module, 53 50 sled, 73 70 sled
 * barcode module. A sled or barcode payload starts with the command code, and the reply repeats
 * it before its value bytes. RF module replies are packets of 8 + 4 x N bytes (N in bytes 4 and
 * 5, low byte first); a register, OEM or selection request gets one fixed-size block instead.
 */
abstract class Protocol {
   private static final String LOG_TAG = "Protocol";
   private static final String LIB_VERSION = "1.0.0";

   // Message.what of the reports to the app's Handler
   static final int MSG_RF = 0;
   static final int MSG_SD = 1;
   static final int MSG_BATTERY = 2;
   static final int MSG_BT = 3;
   // arg1 of MSG_RF; arg2 is 0 or a negative code, obj the data text
   static final int RF_TAG = 10;
   static final int RF_STOPPED = 11;
   static final int RF_CUSTOM = 12;
   static final int RF_READ = 13;
   static final int RF_WRITE = 14;
   static final int RF_LOCK = 17;
   static final int RF_KILL = 18;
   static final int RF_BLOCK_WRITE = 19;
   static final int RF_BLOCK_ERASE = 23;
   static final int RF_BLOCK_PERMALOCK = 24;
   static final int RF_TAM = 25;
   static final int RF_FIRMWARE = 26;
   // arg1 of MSG_SD
   static final int SD_TRIGGER_PRESSED = 10;
   static final int SD_TRIGGER_RELEASED = 11;
   static final int SD_BATTERY = 12;
   static final int SD_MODE = 0x7E;
   static final int SD_MODE_KEY = 13;
   static final int SD_HOTSWAP = 14;
   static final int SD_BARCODE = 15;
   static final int SD_FIRMWARE = 16;

   // getState values besides 0 (idle) and 2 (inventory). A request in a sized state waits for a
   // block of a fixed size (BluetoothInterface.PacketAnalyzer).
   static final int STATE_INVENTORY = 2;
   static final int STATE_ACCESS = 4;
   static final int STATE_CUSTOM = 8;
   static final int STATE_REGISTER = 512;
   static final int STATE_OEM = 1024;
   static final int STATE_SELECTION = 2048;
   static final int STATE_TAM1 = 16384;
   static final int STATE_TAM2 = 32768;

   // RF module command codes (first payload byte)
   static final int RF_CMD_REG_READ = 0x01;
   static final int RF_CMD_REG_WRITE = 0x02;
   static final int RF_CMD_OEM_READ = 0x03;
   static final int RF_CMD_OEM_WRITE = 0x04;
   static final int RF_CMD_SEL_READ = 0x05;
   static final int RF_CMD_SEL_WRITE = 0x06;
   static final int RF_CMD_SEL_ENABLE = 0x08;
   static final int RF_CMD_FACTORY = 0x09;
   static final int RF_CMD_INVENTORY = 0x10;
   static final int RF_CMD_ACCESS = 0x11;
   static final int RF_CMD_CUSTOM = 0x12;
   static final int RF_CMD_TAM = 0x13;
   static final int RF_CMD_FW_BEGIN = 0x20;
   static final int RF_CMD_FW_BLOCK = 0x21;
   static final int RF_CMD_FW_END = 0x22;
   static final int RF_CMD_ABORT = 0x40;
   // access operations (second payload byte of RF_CMD_ACCESS)
   static final int OP_READ = 1;
   static final int OP_WRITE = 2;
   static final int OP_LOCK = 3;
   static final int OP_KILL = 4;
   static final int OP_BLOCK_WRITE = 5;
   static final int OP_BLOCK_ERASE = 6;
   static final int OP_BLOCK_PERMALOCK = 7;
   // TAM operations (second payload byte of RF_CMD_TAM)
   static final int TAM_KEY_INSERT = 1;
   static final int TAM_KEY_VERIFY = 2;
   static final int TAM_KEY_ACTIVATE = 3;
   static final int TAM_AUTH1 = 4;
   static final int TAM_AUTH2 = 5;
   // RF module packet types (bytes 2 and 3, low byte first)
   static final int PACKET_TAG = 0x0005;
   static final int PACKET_ACCESS = 0x0006;
   // sled firmware codes
   static final int SD_FW_BEGIN = 0xF0;
   static final int SD_FW_BLOCK = 0xF1;
   static final int SD_FW_END = 0xF2;
   static final int SB_REVISION = 0xA3;
   private static final int FW_BLOCK_SIZE = 128;

   // OEM addresses of the settings read and written through getOemSetting / setOemSetting
   static final int OEM_REGION = 172;
   static final int OEM_RF_MODE = 352;
   static final int OEM_POWER_LIMIT = 353;

   private static final int REPLY_SD = 1;
   private static final int REPLY_SB = 2;
   private static final int REPLY_RF = 3;
   private static final long REPLY_TIMEOUT = 500L;

   // ISO 3166 codes by region index, KOREA (0) to NICARAGUA (35); the ETSI region is "EU", the
   // FCC region "US", JAPAN_2 "J2".
   private static final String[] REGION_CODES = {
         "KR", "EU", "US", "AU", "BD", "BR", "BN", "CN", "HK", "IN", "ID", "IR", "IL", "JP", "J2",
         "JO", "MY", "MA", "NZ", "PK", "PE", "PH", "SG", "ZA", "TW", "TH", "UY", "VE", "VN", "RU",
         "DZ", "EG", "CL", "GT", "MO", "NI"};
   // band by region index: 0 the N modules, 1 the W modules, 2 JAPAN_1, 3 JAPAN_2, 4 CHINA,
   // 5 EGYPT, 6 ALGERIA, 7 MOROCCO, 8 CHILE
   private static final int[] REGION_BANDS = {
         0, 1, 0, 0, 0, 0, 0, 4, 0, 1, 0, 1, 0, 2, 3, 1, 0, 7, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
         6, 5, 8, 0, 0, 0};

   Context context;
   Handler handler;
   volatile boolean firmwareUpdating;
   HoppingTable sledProtocol;
   BarcodeController barcodeController;

   private volatile int state;
   private volatile boolean hotswap;
   private final Map<Integer, String> settings = new HashMap<>();

   private final Object replyLock = new Object();
   private int replyKind;
   private int replyCode;
   private byte[] reply;

   private final Object stopLock = new Object();
   private volatile boolean accessRunning;
   private int accessCode;
   private AccessCmdTimeoutResponseThread accessTimer;
   private boolean ignorePC;
   private boolean reportRssi;
   private boolean locating;
   private boolean phaseFreq;

   Protocol(Context context, Handler handler) {
      this.context = context;
      this.handler = handler;
      resetSettings();
      barcodeController = BarcodeController.open(context);
   }

   /**
    * Sends a whole frame over the link.
    */
   abstract void transmit(byte[] frame);

   abstract boolean isLinkUp();

   /**
    * Starts the thread that writes sledProtocol's channel table (after a region write).
    */
   abstract void startHoppingTableWrite();

   /**
    * Starts the thread that writes only sledProtocol's hopping channels (after setEnableChannels).
    */
   abstract void startHoppingChannelsWrite();

   /**
    * Acknowledges a frame received while frames are parsed one at a time.
    */
   void sendModeCommand(boolean good) {
      transmit(makeFrame(0x53, 0x50, new byte[]{(byte)SD_MODE, (byte)(good ? 1 : 0)}));
   }

   void reInit(Context context, Handler handler) {
      this.context = context;
      this.handler = handler;
      if(barcodeController == null) {
         barcodeController = BarcodeController.open(context);
      }
   }

   private void resetSettings() {
      synchronized(settings) {
         settings.clear();
         settings.put(17, "0");
         settings.put(21, LIB_VERSION);
         settings.put(25, "0");
         settings.put(38, "0");
         settings.put(39, "1");
         settings.put(51, "1000");
         settings.put(52, "0");
      }
   }

   int getState() {
      return state;
   }

   void setState(int state) {
      this.state = state;
   }

   boolean isFirmwareUpdating() {
      return firmwareUpdating;
   }

   void sendMessageToHandler(int what, int arg1, int arg2, Object obj) {
      Handler target = handler;
      if(target != null) {
         target.obtainMessage(what, arg1, arg2, obj).sendToTarget();
      }
   }

   // ---- frames and requests ----

   static byte[] makeFrame(int h0, int h1, byte[] payload) {
      int length = payload.length + 7;
      byte[] frame = new byte[length];
      frame[0] = (byte)h0;
      frame[1] = (byte)h1;
      frame[2] = 4;
      frame[3] = (byte)(length >> 8);
      frame[4] = (byte)length;
      System.arraycopy(payload, 0, frame, 5, payload.length);
      int sum = 0;
      for(int i = 0; i < length - 2; ++i) {
         sum += frame[i] & 0xFF;
      }
      frame[length - 2] = (byte)(sum >> 8);
      frame[length - 1] = (byte)sum;
      return frame;
   }

   static byte[] payload(int code, byte[] data) {
      int n = data == null ? 0 : data.length;
      byte[] payload = new byte[n + 1];
      payload[0] = (byte)code;
      if(n > 0) {
         System.arraycopy(data, 0, payload, 1, n);
      }
      return payload;
   }

   /**
    * Sends the frame and waits for the matching reply: the value bytes of a sled or barcode reply
    * (after the echoed code), or the RF block received in the given state. Null on time-out.
    */
   private byte[] request(int kind, int code, byte[] frame, int requestState) {
      if(!isLinkUp()) {
         return null;
      }
      synchronized(replyLock) {
         replyKind = kind;
         replyCode = code;
         reply = null;
         if(requestState != 0) {
            state = requestState;
         }
      }
      transmit(frame);
      byte[] result;
      synchronized(replyLock) {
         long end = System.currentTimeMillis() + REPLY_TIMEOUT;
         long left;
         while(reply == null && (left = end - System.currentTimeMillis()) > 0) {
            try {
               replyLock.wait(left);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
         }
         result = reply;
         reply = null;
         replyKind = 0;
         if(requestState != 0 && state == requestState) {
            state = 0;
         }
      }
      if(result == null) {
         Logger.log(0, true, LOG_TAG, "no reply to " + code);
      }
      return result;
   }

   private boolean offerReply(int kind, int code, byte[] value) {
      synchronized(replyLock) {
         if(replyKind != kind || (kind != REPLY_RF && replyCode != code)) {
            return false;
         }
         reply = value;
         replyKind = 0;
         replyLock.notifyAll();
         return true;
      }
   }

   private byte[] rfRequest(int requestState, byte[] payload) {
      return request(REPLY_RF, payload[0], makeFrame(0x43, 0x40, payload), requestState);
   }

   private byte[] sdRequest(int code, byte[] data) {
      return request(REPLY_SD, code & 0xFF, makeFrame(0x53, 0x50, payload(code, data)), 0);
   }

   private byte[] sbRequest(int code, byte[] data) {
      return request(REPLY_SB, code & 0xFF, makeFrame(0x73, 0x70, payload(code, data)), 0);
   }

   /**
    * The reply's first value byte, 255 for "not supported"; -32 on time-out, -1 without a link.
    */
   private int replyValue(byte[] value) {
      if(value == null) {
         return isLinkUp() ? -32 : -1;
      }
      return value.length == 0 ? 0 : value[0] & 0xFF;
   }

   /**
    * Status byte 1 of an RF block: 0 success; -32 on time-out.
    */
   private static int rfStatus(byte[] block) {
      if(block == null) {
         return -32;
      }
      return block.length > 1 && block[1] == 0 ? 0 : -1;
   }

   private static int rfValue(byte[] block) {
      return (block[4] & 0xFF) << 24 | (block[5] & 0xFF) << 16 | (block[6] & 0xFF) << 8 | (block[7] & 0xFF);
   }

   // ---- what the link delivers ----

   /**
    * A sled frame (53 50): the reply to the waiting sled command.
    */
   void handleSdResponse(byte[] frame) {
      if(frame.length < 8) {
         return;
      }
      offerReply(REPLY_SD, frame[5] & 0xFF, valueOf(frame));
   }

   private static byte[] valueOf(byte[] frame) {
      byte[] value = new byte[frame.length - 8];
      System.arraycopy(frame, 6, value, 0, value.length);
      return value;
   }

   /**
    * A barcode frame: 73 70 answers a sled barcode command, 83 80 carries scanned data.
    */
   void handleAccessResponse(byte[] frame) {
      if(frame.length < 8) {
         return;
      }
      if((frame[0] & 0xFF) == 0x73) {
         offerReply(REPLY_SB, frame[5] & 0xFF, valueOf(frame));
      } else {
         byte[] data = new byte[frame.length - 7];
         System.arraycopy(frame, 5, data, 0, data.length);
         sendMessageToHandler(MSG_SD, SD_BARCODE, 0, new String(data));
      }
   }

   /**
    * RF module data: in a sized state the block answering the request, otherwise one packet (tag,
    * access result) or the 8-byte abort reply.
    */
   void handleInventoryResponse(byte[] data) {
      int current = state;
      if(current == STATE_REGISTER || current == STATE_OEM || current == STATE_SELECTION
            || current == STATE_TAM1 || current == STATE_TAM2) {
         offerReply(REPLY_RF, 0, data);
         return;
      }
      if(data.length == 8 && data[0] == 0x40 && data[1] == 3) {
         onAbortReply();
         return;
      }
      if(data.length < 8) {
         return;
      }
      int type = (data[2] & 0xFF) | (data[3] & 0xFF) << 8;
      int pad = data[1] & 0x03;
      byte[] body = new byte[Math.max(0, data.length - 8 - pad)];
      System.arraycopy(data, 8, body, 0, body.length);
      if(type == PACKET_TAG) {
         reportTag(body);
      } else if(type == PACKET_ACCESS) {
         finishAccess(body);
      }
   }

   private void onAbortReply() {
      boolean wasRunning = state == STATE_INVENTORY || state == STATE_CUSTOM;
      accessRunning = false;
      state = 0;
      synchronized(stopLock) {
         stopLock.notifyAll();
      }
      if(wasRunning) {
         sendMessageToHandler(MSG_RF, RF_STOPPED, 0, null);
      }
   }

   /**
    * Tag body: RSSI (tenths of dBm, signed, 2 bytes), phase, channel, then PC and EPC (custom
    * inventory: then the memory words read). The EPC length comes from the PC's top five bits.
    */
   private void reportTag(byte[] body) {
      if(body.length < 6) {
         return;
      }
      int rssi = (short)((body[0] & 0xFF) << 8 | (body[1] & 0xFF));
      int pc = (body[4] & 0xFF) << 8 | (body[5] & 0xFF);
      int epcBytes = Math.min((pc >> 11) * 2, body.length - 6);
      String pcHex = toHex(body, 4, 2);
      String epc = toHex(body, 6, epcBytes);
      if(state == STATE_CUSTOM) {
         String data = toHex(body, 6 + epcBytes, body.length - 6 - epcBytes);
         sendMessageToHandler(MSG_RF, RF_CUSTOM, 0, pcHex + epc + ";" + data);
         return;
      }
      if(state != STATE_INVENTORY) {
         return;
      }
      StringBuilder text = new StringBuilder(ignorePC ? epc : pcHex + epc);
      if(reportRssi || locating) {
         text.append(String.format(Locale.US, ";RSSI:%.1f", rssi / 10.0));
      }
      if(phaseFreq) {
         text.append(";PH:").append(body[2] & 0xFF).append(";CH:").append(body[3] & 0xFF);
      }
      // proximity for locating: -80 dBm or weaker is 0, -30 dBm or stronger 100
      int proximity = 0;
      if(locating) {
         proximity = Math.max(0, Math.min(100, (rssi + 800) / 5));
      }
      sendMessageToHandler(MSG_RF, RF_TAG, proximity, text.toString());
   }

   static String toHex(byte[] data, int offset, int length) {
      StringBuilder text = new StringBuilder();
      for(int i = 0; i < length; ++i) {
         text.append(String.format("%02X", data[offset + i]));
      }
      return text.toString();
   }

   /**
    * Hex text (an even number of digits) to bytes; null when it is not hex.
    */
   static byte[] fromHex(String hex) {
      if(hex == null || hex.length() % 2 != 0) {
         return null;
      }
      byte[] bytes = new byte[hex.length() / 2];
      for(int i = 0; i < bytes.length; ++i) {
         int value = ByteUtil.parseRadix(hex.substring(2 * i, 2 * i + 2), 16);
         if(value < 0 || hex.charAt(2 * i) == '-' || hex.charAt(2 * i) == '+') {
            return null;
         }
         bytes[i] = (byte)value;
      }
      return bytes;
   }

   // ---- host-held RF parameters ----

   String getSetting(int id) {
      synchronized(settings) {
         String value = settings.get(id);
         return value == null ? "" : value;
      }
   }

   int setSetting(int id, String value) {
      synchronized(settings) {
         if(ByteUtil.parseInt(value) < 0) {
            return -3;
         }
         settings.put(id, value);
         return 0;
      }
   }

   // ---- RF module registers ----

   /**
    * Register value; the power (31) in whole units, stored in tenths. Reading 36 reboots the
    * module. -32 on time-out, -1 on failure.
    */
   int getRegSetting(int id) {
      byte[] block = rfRequest(STATE_REGISTER, new byte[]{RF_CMD_REG_READ, (byte)id});
      int status = rfStatus(block);
      if(status != 0) {
         return status;
      }
      int value = rfValue(block);
      return id == 31 ? value / 10 : value;
   }

   /**
    * Up to four values as decimal text; null ones are sent as 0xFFFF and left alone by the module.
    */
   int setRegSetting(int id, String v1, String v2, String v3, String v4) {
      String[] values = {v1, v2, v3, v4};
      byte[] payload = new byte[2 + 2 * values.length];
      payload[0] = RF_CMD_REG_WRITE;
      payload[1] = (byte)id;
      for(int i = 0; i < values.length; ++i) {
         int value = values[i] == null ? 0xFFFF : ByteUtil.parseInt(values[i]);
         if(value < 0) {
            return -3;
         }
         payload[2 + 2 * i] = (byte)(value >> 8);
         payload[3 + 2 * i] = (byte)value;
      }
      return rfStatus(rfRequest(STATE_REGISTER, payload));
   }

   boolean setSettingsDefault() {
      boolean result = rfStatus(rfRequest(STATE_REGISTER, new byte[]{RF_CMD_FACTORY})) == 0;
      if(result) {
         resetSettings();
      }
      return result;
   }

   // ---- OEM data, regions and channels ----

   private static int oemAddress(int id) {
      switch(id) {
         case 11:
            return OEM_REGION;
         case 24:
            return OEM_RF_MODE;
         case 43:
         case 44:
            return OEM_POWER_LIMIT;
         default:
            return id;
      }
   }

   int readOemData(int address) {
      byte[] block = rfRequest(STATE_OEM, new byte[]{RF_CMD_OEM_READ, (byte)(address >> 8), (byte)address});
      int status = rfStatus(block);
      return status != 0 ? status : rfValue(block);
   }

   int writeOemData(short address, int value) {
      byte[] payload = {RF_CMD_OEM_WRITE, (byte)(address >> 8), (byte)address,
            (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
      return rfStatus(rfRequest(STATE_OEM, payload));
   }

   /**
    * 11 region index, 24 RF mode, 44 power limit in whole units (43 writes it in tenths).
    */
   int getOemSetting(int id) {
      int value = readOemData(oemAddress(id));
      return id == 44 && value > 0 ? value / 10 : value;
   }

   /**
    * Writing the region (11) rewrites the channel table on its own thread (messages 21 and 22)
    * and returns 0 once it started.
    */
   int setOemSetting(int id, String value) {
      int number = ByteUtil.parseInt(value);
      if(number < 0) {
         return -3;
      }
      if(id == 11) {
         if(!HoppingTable.isValidRegion(number)) {
            return -3;
         }
         sledProtocol = new HoppingTable(number, null);
         startHoppingTableWrite();
         return 0;
      }
      return writeOemData((short)oemAddress(id), number);
   }

   static int getRegionCodeIndex(String isoCode) {
      if(isoCode != null) {
         for(int i = 0; i < REGION_CODES.length; ++i) {
            if(REGION_CODES[i].equalsIgnoreCase(isoCode.trim())) {
               return i;
            }
         }
      }
      return -1;
   }

   int getRfCommandType(int region) {
      return region >= 0 && region < REGION_BANDS.length ? REGION_BANDS[region] : -1;
   }

   int setFrequencyHoppingTable() {
      return sledProtocol != null && sledProtocol.getChannelCount() > 0 ? 0 : -1;
   }

   int setRegionForHoppingChannels() {
      return sledProtocol != null && sledProtocol.getChannelCount() > 0
            && sledProtocol.getHoppingChannels() != null ? 0 : -1;
   }

   /**
    * Channel numbers of a region, "0" to count - 1; null for an unknown region.
    */
   String[] getRegionChannels(int region) {
      int count = HoppingTable.channelCountOf(region);
      if(count == 0) {
         return null;
      }
      String[] channels = new String[count];
      for(int c = 0; c < count; ++c) {
         channels[c] = Integer.toString(c);
      }
      return channels;
   }

   /**
    * Channels marked enabled (state 3) in the module's table for its region; null when the table
    * cannot be read.
    */
   String[] getRegChannelSettings() {
      int region = readOemData(OEM_REGION);
      int count = HoppingTable.channelCountOf(region);
      if(count == 0) {
         return null;
      }
      ArrayList<String> enabled = new ArrayList<>();
      for(int c = 0; c < count; ++c) {
         int channelState = readOemData(188 + 3 * c);
         if(channelState < 0) {
            return null;
         }
         if(channelState == 3) {
            enabled.add(Integer.toString(c));
         }
      }
      return enabled.toArray(new String[0]);
   }

   /**
    * Enables only the given channel numbers of the region, on its own thread (messages 21 and 22).
    */
   int setEnableChannels(int region, String[] channels) {
      int count = HoppingTable.channelCountOf(region);
      if(count == 0 || channels == null) {
         return -3;
      }
      int[] hopping = new int[channels.length];
      for(int i = 0; i < channels.length; ++i) {
         hopping[i] = ByteUtil.parseInt(channels[i]);
         if(hopping[i] < 0 || hopping[i] >= count) {
            return -3;
         }
      }
      sledProtocol = new HoppingTable(region, hopping);
      startHoppingChannelsWrite();
      return 0;
   }

   // ---- selection ----

   int applySelectionCriteria(SelectionCriterias criterias) {
      ArrayList<SelectionCriterias.Criteria> list = criterias.getCriteria();
      for(int i = 0; i < list.size(); ++i) {
         SelectionCriterias.Criteria criteria = list.get(i);
         byte[] mask = fromHex(criteria.getMask().length() % 2 == 0 ? criteria.getMask() : criteria.getMask() + "0");
         if(mask == null) {
            return -3;
         }
         byte[] payload = new byte[10 + mask.length];
         payload[0] = RF_CMD_SEL_WRITE;
         payload[1] = (byte)i;
         payload[2] = (byte)list.size();
         payload[3] = (byte)criteria.getMemType();
         payload[4] = (byte)criteria.getAction();
         payload[5] = (byte)(criteria.getStartPos() >> 8);
         payload[6] = (byte)criteria.getStartPos();
         payload[7] = (byte)(criteria.getMaskLengthBit() >> 8);
         payload[8] = (byte)criteria.getMaskLengthBit();
         payload[9] = (byte)criteria.getMask().length();
         System.arraycopy(mask, 0, payload, 10, mask.length);
         int status = rfStatus(rfRequest(STATE_REGISTER, payload));
         if(status != 0) {
            return status;
         }
      }
      return 0;
   }

   /**
    * Criteria block: [1] status (0 present), [3] memory type, [4] action, [5..6] start bit,
    * [7..8] mask length in bits, [9] mask characters, [16..47] mask. Null when unreadable.
    */
   SelectionCriterias getRegSelSetting() {
      SelectionCriterias criterias = new SelectionCriterias();
      for(int i = 0; i < SelectionCriterias.CRITERIA_MAX_COUNT; ++i) {
         byte[] block = rfRequest(STATE_SELECTION, new byte[]{RF_CMD_SEL_READ, (byte)i});
         if(block == null || block.length < 48) {
            return null;
         }
         if(block[1] != 0) {
            break;
         }
         int memType = block[3];
         int startBit = (block[5] & 0xFF) << 8 | (block[6] & 0xFF);
         int lengthBit = (block[7] & 0xFF) << 8 | (block[8] & 0xFF);
         int chars = block[9] & 0xFF;
         String mask = toHex(block, 16, (chars + 1) / 2).substring(0, chars);
         criterias.addCriteria(memType, mask, (startBit - (memType == 1 ? 16 : 0)) / 4, lengthBit, block[4]);
      }
      return criterias;
   }

   boolean enableSelection(boolean enable) {
      return rfStatus(rfRequest(STATE_REGISTER, new byte[]{RF_CMD_SEL_ENABLE, (byte)(enable ? 1 : 0)})) == 0;
   }

   // ---- inventory ----

   /**
    * Starts a tag inventory; tags arrive on the Handler as MSG_RF / RF_TAG with the (PC and) EPC
    * text, ";RSSI:" when RSSI tracking is on or when locating (then arg2 is the proximity 0 to
    * 100), ";PH:" / ";CH:" for phase and channel.
    */
   int startInventory(boolean turboMode, boolean ignorePC, boolean forLocating, boolean withLocating,
         boolean withPhase, boolean withFrequency) {
      this.ignorePC = ignorePC;
      this.reportRssi = "1".equals(getSetting(17));
      this.locating = forLocating || withLocating;
      this.phaseFreq = withPhase || withFrequency;
      int dutyCycle = ByteUtil.parseInt(getSetting(52));
      byte[] payload = {RF_CMD_INVENTORY, (byte)(turboMode ? 1 : 0),
            (byte)ByteUtil.parseInt(getSetting(38)), (byte)ByteUtil.parseInt(getSetting(25)),
            (byte)ByteUtil.parseInt(getSetting(39)), (byte)(dutyCycle >> 8), (byte)dutyCycle};
      state = STATE_INVENTORY;
      transmit(makeFrame(0x43, 0x40, payload));
      return 0;
   }

   /**
    * Inventory that also reads memory words of each tag: MSG_RF / RF_CUSTOM with "PC+EPC;data".
    */
   int startCustomRead(int memType, int start, int length, String accessPassword) {
      byte[] password = fromHex(accessPassword);
      if(password == null || password.length != 4) {
         return -3;
      }
      byte[] payload = {RF_CMD_CUSTOM, (byte)memType, (byte)(start >> 8), (byte)start,
            (byte)(length >> 8), (byte)length, password[0], password[1], password[2], password[3]};
      state = STATE_CUSTOM;
      transmit(makeFrame(0x43, 0x40, payload));
      return 0;
   }

   /**
    * Aborts what the module runs and waits for its abort reply: 0, or -32 on time-out.
    */
   int stopOperation() {
      if(!isLinkUp()) {
         return -1;
      }
      synchronized(stopLock) {
         transmitAbort();
         long end = System.currentTimeMillis() + REPLY_TIMEOUT;
         long left;
         while(state != 0 && (left = end - System.currentTimeMillis()) > 0) {
            try {
               stopLock.wait(left);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               break;
            }
         }
      }
      return state == 0 ? 0 : -32;
   }

   // ---- tag access ----

   boolean isAccessCmdRunning() {
      return accessRunning;
   }

   /**
    * Sends an access command; the result comes as MSG_RF with arg1 = code. The access time-out
    * (setting 51) aborts it.
    */
   private int startAccess(int code, byte[] payload) {
      AccessCmdTimeoutResponseThread timer;
      synchronized(this) {
         if(state != 0) {
            return -4;
         }
         state = STATE_ACCESS;
         accessRunning = true;
         accessCode = code;
         accessTimer = new AccessCmdTimeoutResponseThread(this, ByteUtil.parseInt(getSetting(51)));
         timer = accessTimer;
      }
      transmit(makeFrame(0x43, 0x40, payload));
      timer.start();
      return 0;
   }

   /**
    * Access body: operation, status (0 success, else the tag's error code), word count, then the
    * words read.
    */
   private void finishAccess(byte[] body) {
      AccessCmdTimeoutResponseThread timer;
      int code;
      synchronized(this) {
         if(!accessRunning || body.length < 3) {
            return;
         }
         accessRunning = false;
         state = 0;
         timer = accessTimer;
         accessTimer = null;
         code = accessCode;
      }
      if(timer != null) {
         timer.cancel();
      }
      int status = body[1] & 0xFF;
      int words = Math.min(body[2] & 0xFF, (body.length - 3) / 2);
      String data = status == 0 && words > 0 ? toHex(body, 3, words * 2) : null;
      sendMessageToHandler(MSG_RF, code, -status, data);
   }

   /**
    * The access time-out passed: abort the module, report -32 and watch that the abort ends it.
    */
   void onAccessCmdTimeout() {
      int code;
      synchronized(this) {
         if(!accessRunning) {
            return;
         }
         code = accessCode;
         accessTimer = null;
      }
      sendMessageToHandler(MSG_RF, code, -32, null);
      transmitAbort();
      new AccessCmdResponseThread(this).start();
   }

   private void transmitAbort() {
      transmit(makeFrame(0x43, 0x40, new byte[]{RF_CMD_ABORT, 3, 0, 0, 0, 0, 0, 0}));
   }

   /**
    * The module did not end an access command after the abort: drop it here.
    */
   void onAccessCmdFailed() {
      synchronized(this) {
         accessRunning = false;
         state = 0;
      }
      Logger.log(0, true, LOG_TAG, "access command did not end");
   }

   private static byte[] accessPayload(int op, int memType, int start, int count, byte[] password, byte[] data) {
      int n = data == null ? 0 : data.length;
      byte[] payload = new byte[11 + n];
      payload[0] = RF_CMD_ACCESS;
      payload[1] = (byte)op;
      payload[2] = (byte)memType;
      payload[3] = (byte)(start >> 8);
      payload[4] = (byte)start;
      payload[5] = (byte)(count >> 8);
      payload[6] = (byte)count;
      System.arraycopy(password, 0, payload, 7, 4);
      if(n > 0) {
         System.arraycopy(data, 0, payload, 11, n);
      }
      return payload;
   }

   private static byte[] password(String text) {
      byte[] password = fromHex(text);
      return password != null && password.length == 4 ? password : null;
   }

   /**
    * Whole words of hex text (a multiple of four digits), else null.
    */
   private static byte[] words(String text) {
      byte[] data = fromHex(text);
      return data != null && data.length > 0 && data.length % 2 == 0 ? data : null;
   }

   int indyRead(int memType, int start, int length, String accessPassword) {
      byte[] password = password(accessPassword);
      if(password == null) {
         return -3;
      }
      return startAccess(RF_READ, accessPayload(OP_READ, memType, start, length, password, null));
   }

   /**
    * code is the MSG_RF code of the result: 14 write, 15 access password, 16 kill password, 20 tag
    * id.
    */
   int indyWrite(int memType, int start, String data, String accessPassword, int code) {
      byte[] password = password(accessPassword);
      byte[] bytes = words(data);
      if(password == null || bytes == null) {
         return -3;
      }
      return startAccess(code, accessPayload(OP_WRITE, memType, start, bytes.length / 2, password, bytes));
   }

   int indyBlockWrite(int memType, int offset, String data, String accessPassword) {
      byte[] password = password(accessPassword);
      byte[] bytes = words(data);
      if(password == null || bytes == null) {
         return -3;
      }
      return startAccess(RF_BLOCK_WRITE, accessPayload(OP_BLOCK_WRITE, memType, offset, bytes.length / 2, password, bytes));
   }

   int indyBlockErase(int memType, int offset, int count, String accessPassword) {
      byte[] password = password(accessPassword);
      if(password == null) {
         return -3;
      }
      return startAccess(RF_BLOCK_ERASE, accessPayload(OP_BLOCK_ERASE, memType, offset, count, password, null));
   }

   int indyBlockPermaLock(int blockPtr, int blockRange, int action, String accessPassword) {
      byte[] password = password(accessPassword);
      if(password == null) {
         return -3;
      }
      return startAccess(RF_BLOCK_PERMALOCK, accessPayload(OP_BLOCK_PERMALOCK, 3, blockPtr, blockRange, password,
            new byte[]{(byte)action}));
   }

   int indyKill(String killPassword, String accessPassword) {
      byte[] password = password(accessPassword);
      byte[] kill = password(killPassword);
      if(password == null || kill == null) {
         return -3;
      }
      return startAccess(RF_KILL, accessPayload(OP_KILL, 0, 0, 0, password, kill));
   }

   /**
    * Mask and action are four hex digits each; their low ten bits are the lock fields.
    */
   int indyLock(String lockMask, String action, String accessPassword) {
      byte[] password = password(accessPassword);
      byte[] mask = fromHex(lockMask);
      byte[] bits = fromHex(action);
      if(password == null || mask == null || bits == null || mask.length != 2 || bits.length != 2) {
         return -3;
      }
      return startAccess(RF_LOCK, accessPayload(OP_LOCK, 0, 0, 0, password,
            new byte[]{(byte)(mask[0] & 0x03), mask[1], (byte)(bits[0] & 0x03), bits[1]}));
   }

   // ---- NXP DNA TAM ----

   private int tam(int requestState, byte[] args) {
      byte[] payload = new byte[1 + args.length];
      payload[0] = RF_CMD_TAM;
      System.arraycopy(args, 0, payload, 1, args.length);
      byte[] block = rfRequest(requestState, payload);
      int status = rfStatus(block);
      if(status == 0 && block.length > 8) {
         sendMessageToHandler(MSG_RF, RF_TAM, 0, toHex(block, 8, block.length - 8));
      }
      return status;
   }

   int indyWriteData(int tam, String keyData) {
      byte[] key = fromHex(keyData);
      if(key == null || key.length != 16) {
         return -3;
      }
      byte[] args = new byte[18];
      args[0] = TAM_KEY_INSERT;
      args[1] = (byte)tam;
      System.arraycopy(key, 0, args, 2, 16);
      return tam(STATE_REGISTER, args);
   }

   int indyNdKeyVerification(int tam) {
      return tam(STATE_REGISTER, new byte[]{TAM_KEY_VERIFY, (byte)tam});
   }

   int indyNdKeyActivation(int tam) {
      return tam(STATE_REGISTER, new byte[]{TAM_KEY_ACTIVATE, (byte)tam});
   }

   /**
    * The tag's 16-byte answer to a fresh challenge goes to the Handler as MSG_RF / RF_TAM.
    */
   int indyNdAuthenticateTam1() {
      byte[] args = new byte[11];
      args[0] = TAM_AUTH1;
      byte[] challenge = new byte[10];
      new SecureRandom().nextBytes(challenge);
      System.arraycopy(challenge, 0, args, 1, 10);
      return tam(STATE_TAM1, args);
   }

   int indyNdAuthenticateTam2(int memType, int blockPtr, int blockLen) {
      byte[] args = new byte[14];
      args[0] = TAM_AUTH2;
      args[1] = (byte)memType;
      args[2] = (byte)blockPtr;
      args[3] = (byte)blockLen;
      byte[] challenge = new byte[10];
      new SecureRandom().nextBytes(challenge);
      System.arraycopy(challenge, 0, args, 4, 10);
      return tam(STATE_TAM2, args);
   }

   // ---- sled commands ----

   int processSDCommand(byte command) {
      return replyValue(sdRequest(command, null));
   }

   int processSDCommandWithParam(byte command, byte value) {
      return replyValue(sdRequest(command, new byte[]{value}));
   }

   int processSDCommandWithData(byte command, byte[] data) {
      return replyValue(sdRequest(command, data));
   }

   /**
    * The reply as text; "-32" on time-out, "-1" without a link.
    */
   String processSDCommandString(byte command) {
      return replyText(sdRequest(command, null));
   }

   private String replyText(byte[] value) {
      if(value == null) {
         return Integer.toString(isLinkUp() ? -32 : -1);
      }
      return new String(value);
   }

   int processSBCommand(byte command) {
      return replyValue(sbRequest(command, null));
   }

   int processSBCommandWithData(byte command, byte[] data) {
      return replyValue(sbRequest(command, data));
   }

   String processSBCommandString() {
      return replyText(sbRequest(SB_REVISION, null));
   }

   // ---- sled notifications ----

   void indyPress() {
      sendMessageToHandler(MSG_SD, SD_TRIGGER_PRESSED, 0, null);
   }

   void indyRelease() {
      sendMessageToHandler(MSG_SD, SD_TRIGGER_RELEASED, 0, null);
   }

   void newTriggerPress() {
      sendMessageToHandler(MSG_SD, SD_TRIGGER_PRESSED, 2, null);
   }

   void newTriggerRelease() {
      sendMessageToHandler(MSG_SD, SD_TRIGGER_RELEASED, 2, null);
   }

   void batteryChanged(byte level) {
      sendMessageToHandler(MSG_SD, SD_BATTERY, level, null);
   }

   void modeChanged(int mode) {
      sendMessageToHandler(MSG_SD, SD_MODE_KEY, mode, null);
   }

   void hotswapChanged(int value) {
      hotswap = value == 1;
      sendMessageToHandler(MSG_SD, SD_HOTSWAP, value, null);
   }

   boolean isHotswapState() {
      return hotswap;
   }

   void clearHotswapState() {
      hotswap = false;
   }

   /**
    * The sled asks for a command code to be sent back to it as it is.
    */
   void sendSimpleCommand(byte command) {
      if(isLinkUp()) {
         transmit(makeFrame(0x53, 0x50, new byte[]{command}));
      }
   }

   /**
    * The sled asks for the host's state: 0 idle, 2 inventory, as sled command 0x7D.
    */
   void sendCachedStatus() {
      if(isLinkUp()) {
         transmit(makeFrame(0x53, 0x50, new byte[]{0x7D, (byte)state}));
      }
   }

   // ---- the terminal's own scanner ----

   boolean pressBarcodeTrigger() {
      return barcodeController != null && barcodeController.pressTrigger();
   }

   boolean releaseBarcodeTrigger(boolean force) {
      return barcodeController != null && barcodeController.releaseTrigger(force);
   }

   boolean disableBarcode() {
      return barcodeController != null && barcodeController.disable();
   }

   /**
    * The listener, when given, is told 0 on success; the callers tell it a failure (-33).
    */
   boolean enableBarcode(BCResumeListener listener) {
      if(barcodeController == null) {
         return false;
      }
      int result = barcodeController.enable();
      if(result == 0 && listener != null) {
         listener.onCompleted(0);
      }
      return result == 0;
   }

   int barcodeSetStrParam(int param, String key, String value) {
      return barcodeController == null ? -36 : barcodeController.setParam(param, key, value);
   }

   String barcodeGetStrParam(int param, String key) {
      return barcodeController == null ? "-36" : barcodeController.getParam(param, key);
   }

   int barcodeGetIntParam(int param, String key) {
      String value = barcodeGetStrParam(param, key);
      return ByteUtil.parseInt(value);
   }

   // ---- firmware ----

   /**
    * RF module firmware, sent on its own thread; progress as MSG_RF / RF_FIRMWARE (arg2 percent,
    * -1 on failure).
    */
   int upgradeIndyFirmware(String path) {
      return startFirmware(path, false, 0);
   }

   /**
    * Sled firmware (smart: the sled skips an image it already runs; bootloader: the boot loader
    * image), sent on its own thread; progress as MSG_SD / SD_FIRMWARE.
    */
   int upgradeSledFirmware(String path, boolean smart, boolean bootloader) {
      return startFirmware(path, true, smart ? 1 : bootloader ? 2 : 0);
   }

   private int startFirmware(String path, final boolean sled, final int mode) {
      final byte[] image = readFile(path);
      if(image == null || image.length == 0) {
         return -3;
      }
      firmwareUpdating = true;
      new Thread("FirmwareThread") {
         @Override
         public void run() {
            int result = sendFirmware(image, sled, mode);
            firmwareUpdating = false;
            sendMessageToHandler(sled ? MSG_SD : MSG_RF, sled ? SD_FIRMWARE : RF_FIRMWARE, result, null);
         }
      }.start();
      return 0;
   }

   private static byte[] readFile(String path) {
      File file = new File(path);
      if(!file.isFile()) {
         return null;
      }
      byte[] image = new byte[(int)file.length()];
      try (InputStream in = new FileInputStream(file)) {
         int done = 0;
         while(done < image.length) {
            int n = in.read(image, done, image.length - done);
            if(n < 0) {
               return null;
            }
            done += n;
         }
      } catch (IOException e) {
         return null;
      }
      return image;
   }

   private int firmwareStep(boolean sled, int code, byte[] data) {
      if(sled) {
         return replyValue(sdRequest(code, data));
      }
      return rfStatus(rfRequest(STATE_REGISTER, payload(code, data)));
   }

   /**
    * Begin (size, mode), blocks (number, data), end (byte sum); 100 when done, -1 on failure.
    */
   private int sendFirmware(byte[] image, boolean sled, int mode) {
      int size = image.length;
      byte[] begin = {(byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size, (byte)mode};
      int result = firmwareStep(sled, sled ? SD_FW_BEGIN : RF_CMD_FW_BEGIN, begin);
      if(result == 1 && mode == 1) {
         // the sled already runs this image
         return 100;
      }
      if(result != 0) {
         return -1;
      }
      int blocks = (size + FW_BLOCK_SIZE - 1) / FW_BLOCK_SIZE;
      int sum = 0;
      for(int b = 0; b < blocks; ++b) {
         int n = Math.min(FW_BLOCK_SIZE, size - b * FW_BLOCK_SIZE);
         byte[] block = new byte[n + 2];
         block[0] = (byte)(b >> 8);
         block[1] = (byte)b;
         System.arraycopy(image, b * FW_BLOCK_SIZE, block, 2, n);
         for(int i = 0; i < n; ++i) {
            sum += image[b * FW_BLOCK_SIZE + i] & 0xFF;
         }
         if(firmwareStep(sled, sled ? SD_FW_BLOCK : RF_CMD_FW_BLOCK, block) != 0) {
            return -1;
         }
         sendMessageToHandler(sled ? MSG_SD : MSG_RF, sled ? SD_FIRMWARE : RF_FIRMWARE, (b + 1) * 99 / blocks, null);
      }
      return firmwareStep(sled, sled ? SD_FW_END : RF_CMD_FW_END, ByteUtil.intToBytes(sum)) == 0 ? 100 : -1;
   }
}
