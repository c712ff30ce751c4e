/*
 * Runs QPOSService against a CardTerminal over two Pipes that replace SerialChannel's streams. The
 * service writes into one pipe that the terminal reads, and the terminal answers into the other.
 * Tests set terminal fields such as waits, partSize, replyType, silent or card to choose its
 * replies, call the service, then await the listener call on the Calls recorder and check its
 * arguments or the frames the terminal recorded. The streams are swapped in before connect, which
 * is asserted on the shared SerialChannel instance.
 */
package com.gardazo.xpos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

import devices.CardTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The card terminal through QPOSService, over a serial line (SerialChannel's streams) to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QposServiceTest {
    private CardTerminal terminal;
    private QPOSService pos;
    private final Calls calls = new Calls();

    @Before
    public void setUp() throws Exception {
        Pipe toHost = new Pipe(), toDevice = new Pipe();
        SerialChannel line = SerialChannel.getInstance();
        // The host reads toHost and writes toDevice, and the terminal gets the opposite ends, so
        // each pipe carries one direction.
        line.exposedInput = toHost.in;
        line.exposedOutput = toDevice.out;
        terminal = new CardTerminal();
        terminal.serve(toDevice.in, toHost.out);
        pos = new QPOSService(RuntimeEnvironment.getApplication(), line);
        pos.initListener(calls.listener(QPOSService.QPOSServiceListener.class));
        assertTrue(pos.connect("/dev/ttyS1"));
    }

    @After
    public void tearDown() {
        terminal.stop();
    }

    /**
     * Every await in these tests allows 10 seconds.
     */
    private Object[] await(String name) {
        return calls.await(name, 10);
    }

    @SuppressWarnings("unchecked")
    private static Hashtable<String, String> table(Object[] call) {
        // The first argument of the recorded call, which follows the method name at index 0.
        return (Hashtable<String, String>) call[1];
    }

    @Test
    public void posIdComesThroughWaitsAndParts() {
        // The assertions below expect two waits to cost two frames with 0x22 at byte 3, and
        // partSize 5 to cost five frames with 0x36 at byte 3.
        terminal.waits = 2;
        terminal.partSize = 5;
        pos.getQposId(5);
        Hashtable<String, String> id = table(await("onQposIdResult"));
        assertEquals(terminal.posId, id.get("posId"));
        assertEquals("A1A2A3A4", id.get("psamId"));
        assertEquals("MERCHANT", id.get("merchantId"));
        int polls = 0, parts = 0;
        for (byte[] f : terminal.received) {
            if (f[3] == 0x22) polls++;
            if (f[3] == 0x36) parts++;
        }
        assertEquals(2, polls);
        assertEquals(5, parts);
    }

    @Test
    public void replyTypesGiveTheirErrors() throws Exception {
        // Parallel arrays: each reply type in turn must yield the error at the same index, for
        // example 0x25 gives CMD_TIMEOUT and 0x55 gives UNKNOWN.
        int[] types = {0x25, 0x29, 0x35, 0x37, 0x38, 0x39, 0x55};
        QPOSService.Error[] errors = {QPOSService.Error.CMD_TIMEOUT, QPOSService.Error.MAC_ERROR,
                QPOSService.Error.CMD_NOT_AVAILABLE, QPOSService.Error.EMV_APP_CFG_ERROR,
                QPOSService.Error.EMV_CAPK_CFG_ERROR, QPOSService.Error.WR_DATA_ERROR, QPOSService.Error.UNKNOWN};
        for (int i = 0; i < types.length; i++) {
            terminal.replyType = types[i];
            pos.getKsn();
            assertEquals(errors[i], await("onError")[1]);
        }
        // a reset is reported and the reply still taken; a silent failure reports nothing
        terminal.replyType = 0x20;
        pos.getKsn();
        assertEquals(QPOSService.Error.DEVICE_RESET, await("onError")[1]);
        // await skips the earlier onError, so this result comes from the same getKsn as the reset.
        assertEquals("", table(await("onQposKsnResult")).get("pinKsn"));
        terminal.replyType = 0x26;
        pos.getKsn();
        // Gives the 0x26 request a second to end before the next getKsn is sent.
        Thread.sleep(1000);
        pos.getKsn();
        assertEquals("FFFF9876543210E00003", table(await("onQposKsnResult")).get("pinKsn"));
        // names() writes onError with its argument, so this ending shows that no onError was
        // recorded after the reset's KSN result.
        assertTrue(calls.names().endsWith("onQposKsnResult onQposKsnResult "));
    }

    @Test
    public void spoiledChecksumAndSilenceAreTimeouts() {
        terminal.badChecksum = true;
        // A spoiled checksum is expected to be reported as TIMEOUT, not as an error of its own.
        pos.getQposInfo();
        assertEquals(QPOSService.Error.TIMEOUT, await("onError")[1]);
        terminal.silent = true;
        long start = System.currentTimeMillis();
        // The 1 passed here does not shorten the wait: the error must not come before 6 s, yet
        // must still arrive within await's 10 s.
        pos.getQposId(1);
        assertEquals(QPOSService.Error.TIMEOUT, await("onError")[1]);
        assertTrue(System.currentTimeMillis() - start >= 6000);
    }

    @Test
    public void tradeAskedAgainRightAfterCancelIsRefusedAndTheCancelHolds() throws Exception {
        terminal.silent = true;
        // With the terminal silent the trade stays open; the 300 ms sleep lets it start before the
        // cancel.
        pos.doTrade("1000", "643", "01", 30);
        Thread.sleep(300);
        synchronized (pos) { // the cancelled trade cannot end between the two calls
            pos.cancelTrade();
            pos.doTrade("1000", "643", "01", 30);
        }
        // The second doTrade is refused as DEVICE_BUSY, so the cancel has not yet freed the
        // service at that point.
        assertEquals(QPOSService.Error.DEVICE_BUSY, await("onError")[1]);
        Thread.sleep(500);
        pos.getKsn();
        await("onQposKsnResult");
        // names() includes onError arguments, so any onError(TIMEOUT) from the cancelled trade
        // would show here; names also serves as the failure message.
        assertFalse(calls.names(), calls.names().contains("TIMEOUT"));
    }

    @Test
    public void buzzerTimeOfThreeHexDigits() {
        pos.setBuzzer(300);
        assertEquals(true, await("onSetBuzzerResult")[1]);
        byte[] f = terminal.received.get(terminal.received.size() - 1);
        // Bytes from index 9 up to the checksum are the command data. 300 is 0x12C and is sent as
        // 012C, padded to four digits after 00C8.
        assertEquals("00C8012C", ByteUtils.byteArray2Hex(Arrays.copyOfRange(f, 9, f.length - 1)));
    }

    @Test
    public void secondOperationWhileBusyIsRefused() {
        // Twenty waits keep getQposId running while getKsn is tried.
        terminal.waits = 20;
        pos.getQposId(5);
        pos.getKsn();
        assertEquals(QPOSService.Error.DEVICE_BUSY, await("onError")[1]);
        // The refused request must not disturb the first one, whose result still arrives.
        await("onQposIdResult");
    }

    @Test
    public void terminalManagement() {
        pos.getQposInfo();
        Hashtable<String, String> info = table(await("onQposInfoResult"));
        assertEquals("F2.3", info.get("firmwareVersion"));
        assertEquals("4000 mV", info.get("batteryLevel"));
        assertEquals("80%", info.get("batteryPercentage"));
        assertEquals("true", info.get("isCharging"));
        pos.setSleepModeTime(600);
        assertEquals(true, await("onSetSleepModeTime")[1]);
        pos.getSleepModeTime();
        // 600 reads back as 00000258, that is 0x258 in eight hex digits.
        assertEquals("00000258", await("onGetSleepModeTime")[1]);
        pos.setBuzzerStatus(0);
        await("onSetBuzzerStatusResult");
        pos.getBuzzerStatus();
        assertEquals("00", await("onGetBuzzerStatusResult")[1]);
        pos.getKeyCheckValue(0, QPOSService.CHECKVALUE_KEYTYPE.DUKPT_MKSK_ALLTYPE, 5, 4);
        List<?> kcv = (List<?>) await("onGetKeyCheckValue")[1];
        // Eight check values; the one at index 0 has 8 hex digits and the one at index 5 has 20.
        assertEquals(8, kcv.size());
        assertEquals(8, ((String) kcv.get(0)).length());
        assertEquals(20, ((String) kcv.get(5)).length());
        pos.generateSessionKeys("C0FFEE", "010001", "", "", "");
        Hashtable<String, String> keys = table(await("onQposGenerateSessionKeysResult"));
        assertEquals("REG1", keys.get("rsaReginString"));
        // 256 hex digits, 128 bytes, for each of the two encrypted keys.
        assertEquals(256, keys.get("enPinKey").length());
        assertEquals(256, keys.get("enDataCardKey").length());
        assertEquals(6, keys.get("enKcvDataCardKey").length());
        pos.checkRsaKey("0A", "01", "C0FFEE", "010001", "00");
        assertEquals(true, await("onRsaKeyCheckResult")[1]);
        byte[] rsa = terminal.received.get(terminal.received.size() - 1);
        // The last frame's data must begin with a fixed prefix in which the modulus C0FFEE comes
        // before the first argument 0A.
        assertTrue(ByteUtils.byteArray2Hex(Arrays.copyOfRange(rsa, 9, rsa.length - 1)).startsWith("00C0FFEE0A18"));
        pos.setPosBlePinCode("", 5);
        // An empty pin code is expected to be refused with false.
        assertEquals(false, await("onSetPosBlePinCode")[1]);
        pos.setPosBlePinCode("1234", 5);
        assertEquals(true, await("onSetPosBlePinCode")[1]);
        pos.setBuzzer(100);
        assertEquals(true, await("onSetBuzzerResult")[1]);
        pos.setBuzzerTime(5);
        assertEquals(true, await("onSetBuzzerTimeResult")[1]);
        pos.setSleepTime(30);
        assertEquals(true, await("onReturnSetSleepTimeResult")[1]);
        pos.getShutDownTime();
        assertEquals("00000E10", await("onGetShutDownTime")[1]);
        pos.setManagementKey("00112233");
        assertEquals(true, await("onSetManagementKey")[1]);
        pos.addKey("0011223344");
        assertEquals(true, await("onAddKey")[1]);
        pos.encryptData("0011223344556677", "00", "01", 5);
        assertEquals(16, ((String) await("onEncryptData")[1]).length());
        pos.getDevicePubKey(5);
        assertEquals(256, ((String) await("onGetDevicePubKey")[1]).length());
        // The expected value is the first argument followed by "10" padded with zeros to eight
        // digits.
        assertEquals("0000000100000010", pos.syncSendDeviceConfig("00000001", "10", 5));
        pos.getSignature("Sign here");
        assertTrue(((String) await("onReturnSignature")[2]).startsWith("SIG:"));
        pos.sendMPPESLMessage(new byte[]{1, 2});
        assertEquals(8, ((byte[]) await("onMPPESLMessageResult")[2]).length);
        pos.convertEncryptedBlockFormat(1, "1122//ab//3344");
        assertEquals(32, ((String) await("onReturnConverEncryptedBlockFormat")[1]).length());
        pos.isCardExist(5);
        assertEquals(true, await("onQposIsCardExist")[1]);
        // With card set to "" the in-process check is expected to report false.
        terminal.card = "";
        pos.isCardExistInOnlineProcess(5);
        assertEquals(false, await("onQposIsCardExistInOnlineProcess")[1]);
        // The sync variant returns the table directly instead of through the listener.
        assertEquals("0102030405060708", pos.syncGetQposId(5).get("posId"));
    }

    @Test
    public void emvTradeGoesOnlineAndIsApproved() {
        // The listener must receive the two app names in this order.
        terminal.apps = new String[]{"VISA CREDIT", "VISA DEBIT"};
        pos.doTrade("1000", "643", "01", 30);
        assertEquals(QPOSService.DoTradeResult.ICC, await("onDoTradeResult")[1]);
        pos.doEmvApp(QPOSService.EmvOption.START);
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), await("onRequestSelectEmvApp")[1]);
        terminal.showCardNo = true;
        // Index 1 picks the second app, and with showCardNo set the card number arrives as its own
        // callback.
        pos.selectEmvApp(1);
        assertEquals(terminal.pan, await("onGetCardNoResult")[1]);
        pos.setKeepRunStu(1);
        await("onRequestSetPin");
        pos.sendPin("1234");
        String online = (String) await("onRequestOnlineProcess")[1];
        // The online data starts with tag 5A, length 08, and then the terminal's PAN.
        assertTrue(online.startsWith("5A08" + terminal.pan));
        // Tag 8A with the two value bytes 3030. emvTradeDeclinedOrCancelled sends 3035 and expects
        // DECLINED.
        pos.sendOnlineProcessResult("8A023030");
        assertTrue(((String) await("onRequestBatchData")[1]).startsWith("5A08"));
        assertEquals(QPOSService.TransactionResult.APPROVED, await("onRequestTransactionResult")[1]);
        // The terminal must have recorded exactly what the host sent as the PIN and as the online
        // result.
        assertEquals("1234", terminal.lastPin);
        assertEquals("8A023030", terminal.lastOnlineData);
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetAll, 0);
        assertEquals("01", await("onQposDoGetTradeLogNum")[1]);
        pos.doTradeLogOperation(QPOSService.DoTransactionType.GetOne, 0);
        assertTrue(((String) await("onQposDoGetTradeLog")[1]).startsWith("99005A08"));
    }

    @Test
    public void emvTradeDeclinedOrCancelled() throws Exception {
        // With pinRequired off, no onRequestSetPin is awaited before the online request.
        terminal.pinRequired = false;
        pos.doTrade("1000", "643", "01", 30);
        await("onDoTradeResult");
        pos.doEmvApp(QPOSService.EmvOption.START_WITH_FORCE_ONLINE);
        await("onRequestOnlineProcess");
        pos.sendOnlineProcessResult("8A023035");
        assertEquals(QPOSService.TransactionResult.DECLINED, await("onRequestTransactionResult")[1]);
        // without a trade the EMV start is refused
        pos.doEmvApp(QPOSService.EmvOption.START);
        // The previous trade has ended, so this START is expected to be reported as TIMEOUT.
        assertEquals(QPOSService.Error.TIMEOUT, await("onError")[1]);
        terminal.card = "";
        pos.doTrade("1000", "643", "01", 30);
        // An empty card is expected to give NO_RESPONSE for the trade.
        assertEquals(QPOSService.DoTradeResult.NO_RESPONSE, await("onDoTradeResult")[1]);
        // a trade cancelled while the app list is asked: the device is told with the status frame
        terminal.card = "ICC";
        terminal.apps = new String[]{"A", "B"};
        pos.doTrade("1000", "643", "01", 30);
        await("onDoTradeResult");
        pos.doEmvApp(QPOSService.EmvOption.START);
        await("onRequestSelectEmvApp");
        pos.cancelTrade();
        // Polls for up to 5 s for a frame with 0x20 at byte 3, locking received each round because
        // the terminal may still add frames.
        long end = System.currentTimeMillis() + 5000;
        boolean told = false;
        while (!told && System.currentTimeMillis() < end) {
            synchronized (terminal.received) {
                for (byte[] f : terminal.received) told |= f[3] == 0x20;
            }
            Thread.sleep(10);
        }
        assertTrue(told);
        // After the cancel a normal request must still work, and the transaction result must not
        // be reported twice in a row.
        Thread.sleep(200);
        pos.getKsn();
        await("onQposKsnResult");
        assertFalse(calls.names().contains("onRequestTransactionResult onRequestTransactionResult"));
    }

    @Test
    public void emvOnTheHostKernelWithAConsoleReader() {
        // A ConsoleHandler on the service supplies the card number and the app names; otherwise
        // the steps match the terminal-side EMV test.
        pos.console = new ConsoleHandler("5413330089010012", "VISA", "MAESTRO");
        pos.doTrade("1000", "643", "01", 30);
        await("onDoTradeResult");
        pos.doEmvApp(QPOSService.EmvOption.START);
        assertEquals(Arrays.asList("VISA", "MAESTRO"), await("onRequestSelectEmvApp")[1]);
        pos.selectEmvApp(1);
        assertEquals("5413330089010012", await("onGetCardNoResult")[1]);
        await("onRequestSetPin");
        pos.sendPin("1234");
        assertTrue(((String) await("onRequestOnlineProcess")[1]).contains("5A085413330089010012"));
        pos.sendOnlineProcessResult("8A023030");
        assertEquals(QPOSService.TransactionResult.APPROVED, await("onRequestTransactionResult")[1]);
    }

    @Test
    public void cardRead() {
        pos.doCardRead("01", "");
        // The default card and then a swiped one must both give the terminal's PAN.
        assertEquals(terminal.pan, await("onGetCardNoResult")[1]);
        terminal.card = "MCR";
        pos.doCardRead("01", "");
        assertEquals(terminal.pan, await("onGetCardNoResult")[1]);
    }

    @Test
    public void syncEmvFlow() {
        // The sync calls return their results in tables: emvAppType is 10 after START and 0 after
        // the PIN.
        pos.doTrade("500", "840", "01", 30);
        await("onDoTradeResult");
        Hashtable<String, Object> r = pos.syncDoEmvApp(QPOSService.EmvOption.START);
        assertEquals(true, r.get("code"));
        assertEquals(10, r.get("emvAppType"));
        r = pos.syncSendPin("9999");
        assertEquals(0, r.get("emvAppType"));
        assertTrue(((String) r.get("iccData")).contains(terminal.pan));
        r = pos.syncSendOnlineProcessResult("8A023030");
        assertEquals(QPOSService.TransactionResult.APPROVED, r.get("TransactionResult"));
        assertEquals("9999", terminal.lastPin);
    }

    @Test
    public void swipedCardComesWithItsData() {
        terminal.card = "MCR";
        pos.doTrade("1000", "643", "01", 30);
        Object[] c = await("onDoTradeResult");
        assertEquals(QPOSService.DoTradeResult.MCR, c[1]);
        // Wraps the second argument at index 1 so that the table cast can be reused.
        Hashtable<String, String> card = table(new Object[]{null, c[2]});
        // Only the first six and the last four digits are shown.
        assertEquals("476173******0010", card.get("maskedPAN"));
        assertEquals("CARD/HOLDER", card.get("cardholderName"));
        assertEquals("101", card.get("serviceCode"));
        // The encrypted track 2 has 64 hex digits, that is 32 bytes.
        assertEquals(64, card.get("encTrack2").length());
    }

    @Test
    public void contactAndContactlessCards() {
        pos.powerOnIcc();
        Object[] on = await("onReturnPowerOnIccResult");
        assertEquals(true, on[1]);
        assertEquals("3B021450", on[3]);
        pos.sendApdu("00B2010C00");
        Object[] apdu = await("onReturnApduResult");
        assertTrue(((String) apdu[2]).startsWith("70"));
        assertTrue(((String) apdu[2]).endsWith("9000"));
        assertEquals("6D00", pos.syncSendApdu("0084000008", 10));
        // LinkedHashMap keeps the keys in insertion order, and the results come back under the
        // same keys.
        LinkedHashMap<Integer, String[]> batch = new LinkedHashMap<Integer, String[]>();
        batch.put(1, new String[]{"FE", "00000000000000", "00A4040000"});
        batch.put(2, new String[]{"13", "00000000000000", "00000000000000001111111111111111"});
        LinkedHashMap<Integer, String> results = pos.syncSendBatchApdu(batch);
        assertTrue(results.get(1).startsWith("6F"));
        assertEquals(32, results.get(2).length());
        // Adding an entry whose data is only 0011 is expected to make the whole batch fail with
        // INPUT_INVALID_FORMAT.
        batch.put(3, new String[]{"13", "00000000000000", "0011"});
        pos.sendBatchApdu(batch);
        assertEquals(QPOSService.Error.INPUT_INVALID_FORMAT, await("onError")[1]);
        pos.powerOffIcc();
        assertEquals(true, await("onReturnPowerOffIccResult")[1]);

        pos.powerOnNFC(5);
        // Before card is set to NFC, powering on the contactless reader is expected to report
        // false.
        assertEquals(false, await("onReturnPowerOnNFCResult")[1]);
        terminal.card = "NFC";
        pos.powerOnNFC(5);
        Object[] nfc = await("onReturnPowerOnNFCResult");
        assertEquals("A1B2C3D4", nfc[3]);
        pos.sendNFCApdu("00A404000E325041592E5359532E444446303100", 5);
        assertTrue(((String) await("onReturnNFCApduResult")[2]).startsWith("6F"));
        pos.powerOffNFC(5);
        assertEquals(true, await("onReturnPowerOffNFCResult")[1]);
    }

    private static byte[] record(int type, byte[] value) {
        // A record is a type byte, the value length as two big-endian bytes, then the value, so it
        // is three bytes longer than the value.
        byte[] r = new byte[value.length + 3];
        r[0] = (byte) type;
        r[1] = (byte) (value.length >> 8);
        r[2] = (byte) value.length;
        System.arraycopy(value, 0, r, 3, value.length);
        return r;
    }

    private static byte[] upgradeFile(byte lastByte) {
        byte[] dp = {'D', 'P', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // The last byte of dp is the XOR of the first eleven: 'D' (0x44) ^ 'P' (0x50) = 0x14,
        // since the rest are zero.
        for (int i = 0; i < 11; i++) dp[11] ^= dp[i];
        byte[] m = new PosCommand(0xF0, 0x01, 5, new byte[]{1, 2, lastByte}).getBytes();
        byte[] r1 = record(0x11, dp), r2 = record(0x12, m);
        // A 32-byte header left zero, then both records: 32 + 15 + 16 = 63 bytes, where the
        // 13-byte frame carries its three data bytes.
        byte[] file = new byte[32 + r1.length + r2.length];
        System.arraycopy(r1, 0, file, 32, r1.length);
        System.arraycopy(r2, 0, file, 32 + r1.length, r2.length);
        return file;
    }

    @Test
    public void firmwareUpgrade() {
        // A last data byte of 3 is expected to succeed, and 4 to give PACKED_ERROR.
        pos.updatePosFirmware(upgradeFile((byte) 3), "/dev/ttyS1");
        assertEquals("SUCCESS", await("onUpdatePosFirmwareResult")[1]);
        assertEquals(100, pos.getUpdateProgress());
        // After an update the service is connected again before the next one, and the connect must
        // succeed.
        assertTrue(pos.connect("/dev/ttyS1"));
        pos.updatePosFirmware(upgradeFile((byte) 4), "/dev/ttyS1");
        assertEquals("PACKED_ERROR", await("onUpdatePosFirmwareResult")[1]);
    }

    @Test
    public void firmwareFileOfPartRecordsFails() {
        byte[] file = upgradeFile((byte) 3);
        // Cutting the last byte leaves record 0x12 shorter than its length field, and an extra
        // byte after it is no full record either; both must report FAIL.
        pos.updatePosFirmware(Arrays.copyOf(file, file.length - 1), "/dev/ttyS1");
        assertEquals("FAIL", await("onUpdatePosFirmwareResult")[1]);
        assertTrue(pos.connect("/dev/ttyS1"));
        pos.updatePosFirmware(Arrays.copyOf(file, file.length + 1), "/dev/ttyS1");
        assertEquals("FAIL", await("onUpdatePosFirmwareResult")[1]);
    }
}
