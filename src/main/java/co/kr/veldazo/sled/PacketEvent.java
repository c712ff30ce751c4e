package co.kr.veldazo.sled;

/**
 * One parsed frame queued for the PacketAnalyzer: the event type (4 to 8) and its bytes.
 */
class PacketEvent {
   int type;
   byte[] data;
}
