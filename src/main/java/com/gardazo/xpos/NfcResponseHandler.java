/*
 * Sends commands of class 0x17 with codes 0x00, 0x10 and 0x20 over a DeviceCommunicator and
 * reports each outcome through the matching QPOSService callback. Each handler sends one command,
 * then waits, using seq as the extra timeout in seconds. It returns without a callback when
 * checkResponse rejects the reply.
 */
package com.gardazo.xpos;

public class NfcResponseHandler
{
    private QPOSService posService;

    protected NfcResponseHandler(QPOSService posService)
    {
        this.posService=posService;
    }


    /**
     * The hex message becomes the command data. A reply byte 0 of 0 reports failure. Otherwise
     * bytes 1 and 2 are lengths, each raised by 255 when byte 0 is 0x11: byte 2 of 0x10 with that
     * flag gives recLen 271. subBytes(3, recLen) is then reported as hex along with apduLength.
     */
    protected void handleNfcApdu(DeviceCommunicator communicator, String message, int seq)
    {
        PosCommand cmd=new PosCommand(0x17, 0x10, seq, ByteUtils.hexToBytes(message));
        communicator.sendCommand(cmd);
        PosResponse response = communicator.receiveCommandWaitResult(seq);
        if (!posService.checkResponse(response)) {
            return;
        }

        if (response.getByte(0) == 0x0) {
            posService.onReturnNFCApduResult(false, null, 0);
        } else {
            AppLog.debug("Read: " + ByteUtils.byteArray2Hex(response.getData()));
            int apduLength = ByteUtils.bytesToInt(new byte[]{response.getByte(1)});
            int recLen = ByteUtils.bytesToInt(new byte[]{response.getByte(2)});
            if (response.getByte(0) == 0x11) {
                apduLength += 0xff;
                recLen += 0xff;
            }
            posService.onReturnNFCApduResult(true, ByteUtils.byteArray2Hex(response.subBytes(3, recLen)), apduLength);
        }

    }

    protected void handlePowerOffNfc(DeviceCommunicator communicator, int seq)
    {
        PosCommand cmd=new PosCommand(0x17, 0x20, seq);
        communicator.sendCommand(cmd);
        PosResponse response = communicator.receiveCommandWaitResult(seq);
        if (!posService.checkResponse(response)) {
            return;
        }
        posService.onReturnPowerOffNFCResult(true);
    }

    /**
     * On success, subBytes(1, 10) becomes the hex ATR string. Byte 12 gives the UID length for
     * subBytes starting at 13, and byte 11 is passed as the last callback argument.
     */
    protected void handlePowerOnNfc(DeviceCommunicator communicator, int seq)
    {
        PosCommand cmd=new PosCommand(0x17, 0x00, seq);
        communicator.sendCommand(cmd);
        PosResponse response = communicator.receiveCommandWaitResult(seq);
        // Logged before checkResponse, so a reply that is then rejected still appears in the debug
        // log.
        if (response != null) {
            AppLog.debug("end uc: " + ByteUtils.byteArray2Hex(response.subBytes(0, response.length())));
        }
        if (!posService.checkResponse(response)) {
            return;
        }
        if (response.getByte(0) == 0x00) {
            posService.onReturnPowerOnNFCResult(false, null, null, 0);
        } else {
            String atr = ByteUtils.byteArray2Hex(response.subBytes(1, 10));
            int uidLen = response.getByte(12);
            String uid = ByteUtils.byteArray2Hex(response.subBytes(12 + 1, uidLen));
            posService.onReturnPowerOnNFCResult(true, atr, uid, response.getByte(11));
        }

    }

}
