/*
 * Builds hex-encoded commands for a card reader, sends them over a DeviceCommunicator and reads
 * back the replies, reporting results through the QPOSService it was built with. Each exchange is
 * a send followed at once by a blocking wait for the reply. Before any reply bytes are read, the
 * reply must pass service.checkResponse, and a rejected reply ends the method with no further
 * result from here. The two batch methods walk keyed entries in map order, check each entry,
 * choose a framing from its two-character type and collect one hex result per key. The
 * single-command methods decode a type byte and length bytes from the reply header.
 */
package com.gardazo.xpos;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApduCommandSender {
    /**
     * Receives every result and error callback, and through checkResponse decides whether a reply
     * may be parsed at all.
     */
    private QPOSService service;


    protected ApduCommandSender(QPOSService service) {
        super();
        this.service = service;
    }


    /**
     * Sends the entries one at a time in map order and stores a hex result for each key. The whole
     * map goes to onReturnBatchSendAPDUResult once all entries succeed. Each entry must be {type,
     * apdu, data}: a 2-char type, a 14-char apdu and non-empty, even-length hex data. Checks run
     * per entry, so a bad later entry stops the batch after earlier ones were already sent, with
     * onError and no result callback.
     */
    protected void sendBatchApdu(DeviceCommunicator channel, LinkedHashMap<Integer, String[]> apdus) {
        PosResponse response = null;
        String apduCmd = "";
        String str = "";
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (Map.Entry<Integer, String[]> entry : apdus.entrySet()) {
            Integer key = entry.getKey();
            AppLog.trace("key: " + key);
            String[] val = entry.getValue();
            if (val == null || val.length != 3) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String type = val[0];
            if (type == null || "".equals(type) || type.length() != 2) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String apdu = val[1];
            if (apdu == null || "".equals(apdu) || apdu.length() != 14) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            String data = val[2];
            if (data == null || "".equals(data) || data.length() % 2 != 0) {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
            // Every frame starts with type, the 14-char apdu and the byte 80, and each branch
            // below appends its own tail.
            str = type + apdu + "80";
            apduCmd = "80FA0000";
            // FE appends data as it is. The whole reply, with no status word split off, becomes
            // the result.
            if ("FE".equals(type)) {
                response = sendApdu(channel, str + data);
                if (!service.checkResponse(response))
                    return;
                String result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length()));
                map.put(key, result);
            } else if ("13".equals(type) || "14".equals(type) || "80".equals(type)) {
                // These types need data in whole 8-byte units of 16 hex chars; for example, 32 hex
                // chars pass and 24 fail.
                if ("".equals(data) || data.length() % 16 != 0) {
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // The length field counts bytes, not hex chars, so 32 hex chars of data give a
                // length of 16.
                String dataLength = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(data.length() / 2));
                response = sendApdu(channel, str + apduCmd + dataLength + data);
                if (!service.checkResponse(response))
                    return;
                // The last two reply bytes are the status word, and only 9000 counts as success.
                String result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length() - 2));
                String sw = ByteUtils.byteArray2Hex(response.readBytes(response.length() - 2, 2));
                if ("9000".equals(sw)) {
                    map.put(key, result);
                } else {
                    // On any other status the failing key stores its body plus the status word,
                    // and the map so far is passed along with the error, so the caller can see
                    // which entry stopped the batch.
                    service.onError(QPOSService.Error.APDU_ERROR);
                    map.put(key, result + sw);
                    service.onReturnBatchSendAPDUResult(map);
                    return;
                }
            } else if ("15".equals(type)) {
                String result = "";
                String sw = "";
                if (!("".equals(data)) && data.length() % 16 == 0) {
                    // Sixteen zero hex chars (8 zero bytes) go in front. For example, 240 hex
                    // chars of data become 256 and go out as one block, while 496 become 512 and
                    // go out as two blocks of 256.
                    data = "0000000000000000" + data;
                    int remaining = data.length();
                    int position = 0;
                    int count = 0;
                    // send the padded data in blocks of at most 256 hex characters
                    while (remaining > 0) {
                        AppLog.trace(">>>>>>>>>>>>>>>>>>>>>>>>>: " + count);
                        // A block is at most 256 hex chars, which is 128 bytes, and the last block
                        // takes whatever remains. Since the padded data is a multiple of 16 chars,
                        // every block length stays even.
                        int length = 256;
                        if (remaining <= 256) {
                            length = remaining;
                        }
                        str = type + apdu + "80";
                        str = str + "80FA";
                        // The first block carries 05 after 80FA and every later block carries 01.
                        // The block counter, not the position, picks the value.
                        if (count == 0)
                            str = str + "05";
                        else
                            str = str + "01";
                        str = str + "00";
                        String block = data.substring(position, position + length);
                        str = str + ByteUtils.byteArray2Hex(ByteUtils.intToBytes(length / 2)) + block;
                        position = position + length;
                        AppLog.debug(">>>>ssss:  " + block);
                        AppLog.debug(">>>>str:  " + str);
                        response = sendApdu(channel, str);
                        if (!service.checkResponse(response))
                            return;
                        // result is overwritten for each block, so only the reply body of the last
                        // block survives the loop.
                        result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length() - 2));
                        sw = ByteUtils.byteArray2Hex(response.readBytes(response.length() - 2, 2));
                        if (!"9000".equals(sw)) {
                            service.onError(QPOSService.Error.APDU_ERROR);
                            map.put(key, result + sw);
                            service.onReturnBatchSendAPDUResult(map);
                            return;
                        }
                        remaining = remaining - length;
                        count++;
                        if (remaining == 0) {
                            break;
                        }
                    }
                    AppLog.debug(">>>>res:  " + result);
                } else {
                    service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // The final reply body must be exactly 16 hex chars (8 bytes), and only its first
                // 8 hex chars (4 bytes) are kept for the key.
                if (result != null && !"".equals(result) && result.length() == 16) {
                    map.put(key, result.substring(0, 8));
                } else {
                    service.onError(QPOSService.Error.APDU_ERROR);
                    map.put(key, result);
                    service.onReturnBatchSendAPDUResult(map);
                    return;
                }
            } else {
                service.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return;
            }
        }
        // Reached only when every entry succeeded.
        service.onReturnBatchSendAPDUResult(map);
    }


    /**
     * Uses the same checks, framing and block logic as sendBatchApdu, but makes no onError or
     * result callbacks. A bad entry, a rejected reply or a status other than 9000 returns null
     * instead. That discards the results of earlier keys, whose commands were still sent to the
     * device.
     */
    protected LinkedHashMap<Integer, String> sendBatchApduForResult(DeviceCommunicator channel,
                                                                    LinkedHashMap<Integer, String[]> apdus) {
        PosResponse response = null;
        String apduCmd = "";
        String str = "";
        LinkedHashMap<Integer, String> map = new LinkedHashMap<Integer, String>();
        for (Map.Entry<Integer, String[]> entry : apdus.entrySet()) {
            Integer key = entry.getKey();
            AppLog.trace("key: " + key);
            String[] val = entry.getValue();
            if (val == null || val.length != 3)
                return null;
            String type = val[0];
            if (type == null || "".equals(type) || type.length() != 2)
                return null;
            String apdu = val[1];
            if (apdu == null || "".equals(apdu) || apdu.length() != 14)
                return null;
            String data = val[2];
            if (data == null || "".equals(data) || data.length() % 2 != 0)
                return null;
            str = type + apdu + "80";
            apduCmd = "80FA0000";
            if ("FE".equals(type)) {
                response = sendApdu(channel, str + data);
                if (!service.checkResponse(response))
                    return null;
                String result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length()));
                map.put(key, result);
            } else if ("13".equals(type) || "14".equals(type) || "80".equals(type)) {
                if ("".equals(data) || data.length() % 16 != 0)
                    return null;
                String dataLength = ByteUtils.byteArray2Hex(ByteUtils.intToBytes(data.length() / 2));
                response = sendApdu(channel, str + apduCmd + dataLength + data);
                if (!service.checkResponse(response))
                    return null;
                String result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length() - 2));
                String sw = ByteUtils.byteArray2Hex(response.readBytes(response.length() - 2, 2));
                if ("9000".equals(sw)) {
                    map.put(key, result);
                } else
                    return null;
            } else if ("15".equals(type)) {
                String result = "";
                String sw = "";
                if (!("".equals(data)) && data.length() % 16 == 0) {
                    data = "0000000000000000" + data;
                    int remaining = data.length();
                    int position = 0;
                    int count = 0;
                    // send the padded data in blocks of at most 256 hex characters
                    while (remaining > 0) {
                        AppLog.trace(">>>>>>>>>>>>>>>>>>>>>>>>>: " + count);
                        int length = 256;
                        if (remaining <= 256) {
                            length = remaining;
                        }
                        str = type + apdu + "80";
                        str = str + "80FA";
                        if (count == 0)
                            str = str + "05";
                        else
                            str = str + "01";
                        str = str + "00";
                        String block = data.substring(position, position + length);
                        str = str + ByteUtils.byteArray2Hex(ByteUtils.intToBytes(length / 2)) + block;
                        position = position + length;
                        AppLog.debug(">>>>ssss:  " + block);
                        AppLog.debug(">>>>str:  " + str);
                        response = sendApdu(channel, str);
                        if (!service.checkResponse(response))
                            return null;
                        result = ByteUtils.byteArray2Hex(response.readBytes(0, response.length() - 2));
                        sw = ByteUtils.byteArray2Hex(response.readBytes(response.length() - 2, 2));
                        if (!"9000".equals(sw))
                            return null;
                        remaining = remaining - length;
                        count++;
                        if (remaining == 0) {
                            break;
                        }
                    }
                    AppLog.debug(">>>>res:  " + result);
                } else
                    return null;
                if (result != null && !"".equals(result) && result.length() == 16) {
                    map.put(key, result.substring(0, 8));
                } else
                    return null;
            } else
                return null;
        }
        // Keys come out in the same order as in the input map.
        return map;
    }

    /**
     * Shared by both batch methods. It turns the hex text into bytes, sends it and blocks for the
     * reply, leaving the check of that reply to the caller. The batch checks keep every frame it
     * receives at an even number of hex chars.
     */
    private PosResponse sendApdu(DeviceCommunicator channel, String apduCmd) {
        PosCommand posCommand = new PosCommand(22, 0xC0, 10, ByteUtils.hexStringToByteArray(apduCmd));
        channel.sendCommand(posCommand);
        return channel.receiveCommandWaitResult2(10);
    }


    /**
     * Sends one APDU and reports the outcome through onReturnApduResult. The reply has a type byte
     * at offset 0 and two length bytes at offsets 1 and 2, with the data starting at byte 3.
     */
    protected void transmitApduForResult(DeviceCommunicator channel, String apduCmd) {
        PosCommand posCommand = new PosCommand(22, 0x70, 30, ByteUtils.hexStringToByteArray(apduCmd));
        channel.sendCommand(posCommand);
        PosResponse response = channel.receiveCommandWaitResult2(30);
        if (!service.checkResponse(response))
            return;
        byte contactApduResType = response.getByte(0);
        int value = ByteUtils.byteArrayToInt(new byte[]{contactApduResType});
        // Type 0 is reported as failure, with no data and a length of 0.
        if (value == 0) {
            service.onReturnApduResult(false, null, 0);
            return;
        }
        byte pbLength = response.getByte(1);
        int pbLen = ByteUtils.byteArrayToInt(new byte[]{pbLength});
        byte pwLength = response.getByte(2);
        int pwLen = ByteUtils.byteArrayToInt(new byte[]{pwLength});
        // Type 0x11 adds 0xFF to both lengths, and 0x12 adds it only to the data length. For
        // example, type 0x12 with byte 2 equal to 0x10 reads 16 + 255 = 271 bytes.
        if (value == 0x11) {
            pbLen += 0xFF;
            pwLen += 0xFF;
        } else if (value == 0x12) {
            pwLen += 0xFF;
        }
        // The number of bytes read comes from pwLen, while pbLen is only passed on as the third
        // callback argument.
        String pbRes = ByteUtils.byteArray2Hex(response.readBytes(3, pwLen));
        service.onReturnApduResult(true, pbRes, pbLen);
    }


    /**
     * Unlike transmitApduForResult, timeout goes to the command while the wait stays fixed at 30. Both
     * 0x11 and 0x12 extend only the payload length. Returns null on a rejected reply or on type 0.
     */
    protected String sendApduForData(DeviceCommunicator channel, String apduCmd, int timeout) {
        PosCommand posCommand = new PosCommand(22, 0x70, timeout, ByteUtils.hexStringToByteArray(apduCmd));
        channel.sendCommand(posCommand);
        PosResponse response = channel.receiveCommandWaitResult2(30);
        if (!service.checkResponse(response))
            return null;
        byte contactApduResType = response.getByte(0);
        int value = ByteUtils.byteArrayToInt(new byte[]{contactApduResType});
        if (value == 0) {
            return null;
        }
        byte pbLength = response.getByte(1);
        int pbLen = ByteUtils.byteArrayToInt(new byte[]{pbLength});
        byte pwLength = response.getByte(2);
        int pwLen = ByteUtils.byteArrayToInt(new byte[]{pwLength});
        if (value == 0x11 || value == 0x12) {
            pwLen += 0xFF;
        }
        // For example, type 0x11 with byte 2 equal to 0x02 reads 2 + 255 = 257 bytes from offset
        // 3, which come back as 514 hex chars.
        String result = ByteUtils.byteArray2Hex(response.readBytes(3, pwLen));
        AppLog.debug("sendApdu ----3");
        return result;
    }


    /**
     * Success is reported as soon as the reply passes checkResponse, and no reply bytes are
     * inspected.
     */
    protected void powerOffIcc(DeviceCommunicator channel) {
        PosCommand posCommand = new PosCommand(22, 0x80, 10);
        channel.sendCommand(posCommand);
        PosResponse response = channel.receiveCommandWaitResult2(10);
        if (!service.checkResponse(response))
            return;
        service.onReturnPowerOffIccResult(true);
    }

    /**
     * In the reply, a zero byte 0 means failure. Bytes 1–10 go out as ksn and byte 11 as
     * atrLength. The ATR is read from byte 13, using the length held in byte 12.
     */
    protected void powerOnIcc(DeviceCommunicator channel) {
        PosCommand posCommand = new PosCommand(22, 0x60, 30);
        channel.sendCommand(posCommand);
        PosResponse response = channel.receiveCommandWaitResult2(30);
        if (!service.checkResponse(response))
            return;
        if (response.getByte(0) == 0) {
            // Failure carries a null ksn and atr and an ATR length of 0.
            service.onReturnPowerOnIccResult(false, null, null, 0);
            return;
        }
        String ksn = ByteUtils.byteArray2Hex(response.readBytes(1, 10));
        byte atrLength = response.getByte(11);
        byte[] atrBuffer = response.readBytes(13, response.getByte(12));
        String atr = ByteUtils.byteArray2Hex(atrBuffer);
        service.onReturnPowerOnIccResult(true, ksn, atr, atrLength);
    }


}
