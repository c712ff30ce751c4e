// Stand-in for a console terminal's built-in contact card reader (a device): a card with one or
// more EMV applications that answers SELECT of the payment directory with their labels, READ
// RECORD with its PAN and expiry date, and anything else with 6D00. doTrade powers the card.
package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;

public class ConsoleHandler {
    public final CardReader cardReader = new CardReader();
    private final String pan;
    private final String[] labels;

    public ConsoleHandler(String pan, String... labels) {
        this.pan = pan;
        this.labels = labels;
    }

    public void powerOffCard() {
        cardReader.powered = false;
    }

    // the console reader takes over the trade: the card is powered
    public void doTrade(DeviceCommunicator communicator, String amount, int timeout, String pin, String extraData,
                        String payeeInfo, String referenceNo, int tradeIndex,
                        DspFingerPrint.DspCardTradeMode cardTradeMode, String transactionType, String currencyCode,
                        String otherInfo) {
        AppLog.info("console trade " + amount + " " + currencyCode);
        cardReader.reset();
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    public class CardReader {
        private boolean powered = false;

        public boolean isReady() {
            return true;
        }

        // the ATR of a T=0 card
        public int[] reset() {
            powered = true;
            return new int[]{0x3B, 0x02, 0x14, 0x50};
        }

        public int[] transmit(int[] apdu) {
            if (!powered || apdu.length < 4) {
                return new int[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (apdu[1] == 0xA4) {
                ByteArrayOutputStream apps = new ByteArrayOutputStream();
                for (String label : labels) {
                    ByteArrayOutputStream app = new ByteArrayOutputStream();
                    tlv(app, 0x50, label.getBytes());
                    tlv(apps, 0x61, app.toByteArray());
                }
                tlv(out, 0x6F, apps.toByteArray());
            } else if (apdu[1] == 0xB2) {
                ByteArrayOutputStream rec = new ByteArrayOutputStream();
                tlv(rec, 0x5A, ByteUtils.hex2Byte(pan.length() % 2 == 0 ? pan : pan + "F"));
                tlv(rec, 0x5F24, new byte[]{0x30, 0x12, 0x31});
                tlv(out, 0x70, rec.toByteArray());
            } else {
                return new int[]{0x6D, 0x00};
            }
            out.write(0x90);
            out.write(0x00);
            return ByteUtils.toIntArray(out.toByteArray());
        }
    }
}
