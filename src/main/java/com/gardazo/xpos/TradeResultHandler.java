package com.gardazo.xpos;

import java.io.ByteArrayOutputStream;

/**
 * Starts a trade on the device (class 0x16, code 0x10) and turns its answer into
 * onDoTradeResult. The device's result code names the card: 0 swiped, 1 inserted, 2 tapped (online),
 * 3 tapped (offline), 4 not a chip card, 5 bad swipe, 6 no card in time. Swiped and tapped cards
 * come with their card data, in the layout EmvHandler.parseDataNoPos reads.
 */
public class TradeResultHandler {
    private final QPOSService posService;

    protected TradeResultHandler(QPOSService posService) {
        this.posService = posService;
    }

    /**
     * Data of the trade command: type, card mode, trade index, the currency (two BCD bytes), then
     * one-byte-length fields: amount, PIN, extra data (hex), payee, reference, other information.
     */
    protected void doTrade(DeviceCommunicator communicator, String amount, int timeout, String pin, String extraData,
                           String payeeInfo, String referenceNo, int tradeIndex,
                           DspFingerPrint.DspCardTradeMode cardTradeMode, String transactionType, String currencyCode,
                           String otherInfo) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteUtils.hex2Byte(transactionType == null || transactionType.length() == 0 ? "01" : transactionType)[0]);
        out.write(cardTradeMode.ordinal());
        out.write(tradeIndex);
        String currency = currencyCode == null ? "" : currencyCode;
        byte[] cur = ByteUtils.hex2Byte(("0000" + currency).substring(currency.length()));
        out.write(cur, 0, cur.length);
        writeField(out, amount == null ? new byte[0] : amount.getBytes());
        writeField(out, pin == null ? new byte[0] : pin.getBytes());
        writeField(out, ByteUtils.hex2Byte(extraData));
        writeField(out, payeeInfo == null ? new byte[0] : payeeInfo.getBytes());
        writeField(out, referenceNo == null ? new byte[0] : referenceNo.getBytes());
        writeField(out, otherInfo == null ? new byte[0] : otherInfo.getBytes());

        communicator.sendCommand(new PosCommand(0x16, 0x10, timeout, out.toByteArray()));
        PosResponse response = communicator.receiveCommandWaitResult2(timeout);
        if (!posService.checkResponse(response)) {
            return;
        }
        QPOSService.DoTradeResult[] results = QPOSService.DoTradeResult.values();
        int code = response.getResultCode() & 0xFF;
        if (code >= results.length) {
            posService.onError(QPOSService.Error.UNKNOWN);
            return;
        }
        handleTradeResult(results[code], response);
    }

    private static void writeField(ByteArrayOutputStream out, byte[] value) {
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Reports a trade answer (or a stored trade read back from the trade log): swiped and tapped
     * cards with their card data, the others without.
     */
    protected void handleTradeResult(QPOSService.DoTradeResult result, PosResponse response) {
        if (result == QPOSService.DoTradeResult.MCR || result == QPOSService.DoTradeResult.NFC_ONLINE
                || result == QPOSService.DoTradeResult.NFC_OFFLINE) {
            String hex = ByteUtils.byteArray2Hex(response.getData());
            posService.onDoTradeResult(result, new EmvHandler(posService).parseDataNoPos(hex));
        } else {
            posService.onDoTradeResult(result, null);
        }
    }
}
