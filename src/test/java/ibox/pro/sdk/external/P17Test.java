/*
 * Runs the controller's P17 reader flows over Robolectric's Bluetooth socket against a
 * CardTerminal, which answers the reader and records the frames it receives. Before each test the
 * controller is pointed at the P17 address and enabled. The test then waits for the channel's
 * socket, wires the terminal to its streams and waits for the reader to initialise. Tests set the
 * terminal's card type, applications and PIN flag, start an operation, and check the listener's
 * events, the server's stored transactions and calls, and the terminal's frames. finish re-enables
 * the reader between operations.
 */
package ibox.pro.sdk.external;

import android.bluetooth.BluetoothSocket;

import com.gardazo.xpos.BluetoothPosChannel;

import java.lang.reflect.Field;

import devices.CardTerminal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The P17 reader over Bluetooth: the card terminal stand-in behind Robolectric's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
public class P17Test extends Fixture {
    /**
     * The Bluetooth address passed to setReaderType and later listed as a bonded device.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    CardTerminal terminal;

    @Before
    public void connectTerminal() throws Exception {
        terminal = new CardTerminal();
        // PIN entry starts off; tests that need it turn it on.
        terminal.pinRequired = false;
        controller.setReaderType(context, PaymentController.ReaderType.P17, ADDRESS);
        controller.enable();
        // The socket is a private field of the BluetoothPosChannel singleton and appears only some
        // time after enable, so it is read by reflection in a polling loop.
        Field socketField = BluetoothPosChannel.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket socket = null;
        // Polls every 2 ms, for at most 5 s, until the field is set.
        for (long end = System.currentTimeMillis() + 5000; socket == null && System.currentTimeMillis() < end; Thread.sleep(2)) {
            socket = (BluetoothSocket) socketField.get(BluetoothPosChannel.getInstance());
        }
        // The terminal reads what the controller writes through the socket's output sink and
        // answers through its input feeder.
        terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        // Waiting for INIT_SUCCESSFULLY and then clearing the events means each test starts with
        // an initialised reader and sees only its own events.
        listener.await("reader:INIT_SUCCESSFULLY");
        listener.events.clear();
    }

    @After
    public void stopTerminal() {
        // Clearing the reader type detaches the controller before the terminal stops.
        controller.setReaderType(context, null, null);
        terminal.stop();
    }

    PaymentContext card(double amount) {
        // Same amount, currency and description as the cash helper, with only the method switched
        // to CARD.
        PaymentContext payment = cash(amount);
        payment.setMethod(PaymentController.PaymentMethod.CARD);
        return payment;
    }

    /** The reader pauses after each operation; the caller enables it before the next. */
    String finish() {
        String event = listener.await("finished:");
        listener.events.clear();
        controller.enable();
        // Strips the 9-character "finished:" prefix, which leaves the transaction ID.
        return event.substring(9);
    }

    @Test
    public void chipPaymentGoesOnlineAndIsConfirmed() throws Exception {
        terminal.apps = new String[]{"VISA CREDIT", "MIR DEBIT"};
        terminal.pinRequired = true;
        controller.startPayment(context, card(100));
        String id = finish();
        // The server stores a numeric input type, and 3 is the value expected for this read.
        assertEquals(3, server.transactions.get(id).getInt("InputType"));
        assertTrue(terminal.lastOnlineData.contains("8A023030"));
        // pinRequired is set, yet the recorded PIN must be empty. With two applications, no select
        // event may reach the listener in the default single-step mode.
        assertEquals("", terminal.lastPin);
        assertFalse(listener.events.toString().contains("select:"));
        // EmvConfirm can come after the finished event, so the server's calls are polled for up to
        // 3 s.
        for (long end = System.currentTimeMillis() + 3000; !server.calls.contains("Payment/EmvConfirm") && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertTrue(server.calls.contains("Payment/EmvConfirm"));
    }

    @Test
    public void twoStepEmvRetriesABusyConfirmationAndAsksForTheApplication() throws Exception {
        terminal.apps = new String[]{"VISA CREDIT", "MC DEBIT"};
        // The server answers the first confirmation as busy. The test expects a retry: two
        // EmvConfirm calls, one transaction and no error event.
        server.busyConfirms = 1;
        // Two-step EMV is a setting on the shared controller, so the finally block restores
        // single-step even if the payment fails.
        controller.setSingleStepEMV(false);
        try {
            controller.startPayment(context, card(60));
            String id = listener.await("finished:").substring(9);
            assertEquals("Approved", server.transactions.get(id).getString("State"));
        } finally {
            controller.setSingleStepEMV(true);
        }
        // In two-step mode both application names reach the listener for selection.
        assertTrue(listener.events.contains("select:[VISA CREDIT, MC DEBIT]"));
        assertFalse(listener.events.toString().contains("error:"));
        assertEquals(1, server.transactions.size());
        for (byte[] frame : terminal.received) if (frame[4] == 0x16 && frame[5] == 0x31) assertEquals(1, frame[9]);
        int confirms = 0;
        for (String call : server.calls) if (call.equals("Payment/EmvConfirm")) confirms++;
        assertEquals(2, confirms);
    }

    @Test
    public void swipedAndTappedCardsAndCardPresentReversals() throws Exception {
        // Card type MCR gives input type 2 with a signature required; NFC below gives 4.
        terminal.card = "MCR";
        controller.startPayment(context, card(50));
        String swiped = finish();
        org.json.JSONObject stored = server.transactions.get(swiped);
        assertEquals(2, stored.getInt("InputType"));
        assertTrue(stored.getBoolean("SignatureRequired"));

        terminal.card = "NFC";
        controller.startPayment(context, card(20));
        assertEquals(4, server.transactions.get(finish()).getInt("InputType"));

        terminal.card = "MCR";
        // Reversal by transaction ID returns 10 of the swiped 50 through Reverse/Submit and is
        // stored as a Return.
        controller.reversePayment(context, swiped, PaymentController.ReverseAction.RETURN, 10.0, PaymentController.Currency.RUB, null, null);
        assertEquals("Return", server.transactions.get(finish()).getString("Operation"));
        assertTrue(server.calls.contains("Reverse/Submit"));

        // A reversal with no transaction ID goes through Reverse/SubmitOrphan and stores its own
        // amount of 7.
        ReversePaymentContext orphan = new ReversePaymentContext();
        orphan.setAction(PaymentController.ReverseAction.RETURN);
        orphan.setCurrency(PaymentController.Currency.RUB);
        orphan.setReturnAmount(7.0);
        controller.reversePayment(context, orphan);
        assertEquals(7.0, server.transactions.get(finish()).getDouble("Amount"), 0);
        assertTrue(server.calls.contains("Reverse/SubmitOrphan"));

        // With no card presented and the payment limited to NFC, the reader reports CARD_TIMEOUT
        // instead of finishing.
        terminal.card = "NONE";
        PaymentContext nfcOnly = card(5);
        nfcOnly.setNFC(true);
        controller.startPayment(context, nfcOnly);
        listener.await("reader:CARD_TIMEOUT");
    }

    @Test
    public void deferredPaymentIsApprovedLocallyAndSubmittedLater() throws Exception {
        PaymentContext payment = card(30);
        // A deferred payment finishes without the server. The terminal still gets the online data
        // and the result carries a card hash, but nothing is stored yet.
        payment.setDeferred(true);
        payment.setDescription("offline");
        controller.startPayment(context, payment);
        listener.await("finished:");
        PaymentResultContext result = listener.result;
        assertTrue(terminal.lastOnlineData.contains("8A023030"));
        assertNotNull(result.getCardHash());
        assertTrue(server.transactions.isEmpty());

        // submitDeferred posts the saved data; the server marks the transaction Offline and keeps
        // its description and a 12-character invoice.
        PaymentResultContext submitted = controller.submitDeferred(context, result.getDeferredData());
        org.json.JSONObject stored = server.transactions.get(submitted.getTranId());
        assertTrue(stored.getBoolean("Offline"));
        assertEquals("offline", stored.getString("Description"));
        assertEquals(12, stored.getString("Invoice").length());
        try {
            // Submitting the same deferred data twice is refused as a ProcessingException carrying
            // the server's DUPLICATE code.
            controller.submitDeferred(context, result.getDeferredData());
            fail();
        } catch (ProcessingException expected) {
            assertEquals(standin.payment.PaymentServer.DUPLICATE, expected.getErrorCode());
        }

        listener.events.clear();
        // The reader paused after the previous operation, so it is enabled before the deferred
        // card link.
        controller.enable();
        terminal.card = "MCR";
        // A deferred card link likewise stores no card until its data is submitted; the submission
        // then returns the masked PAN.
        controller.addLinkedCard(context, new AttachCardContext().setCurrency(PaymentController.Currency.RUB).setDeferred(true));
        listener.await("finished:");
        assertTrue(server.linkedCards.isEmpty());
        PaymentResultContext linked = controller.submitDeferred(context, listener.result.getDeferredData());
        assertEquals("476173******0010", linked.getAttachedCard().getPanMasked());
    }

    @Test
    public void regularPaymentAsksToConfirmItsStepsThenReadsTheCard() throws Exception {
        terminal.card = "MCR";
        RegularPaymentContext regular = new RegularPaymentContext();
        regular.setAmount(15);
        regular.setCurrency(PaymentController.Currency.RUB);
        regular.setRepeatType(PaymentController.RegularRepeatType.Monthly);
        regular.setEndType(PaymentController.RegularEndType.BY_QUANTITY);
        regular.setRepeatCount(3);
        // 86400000 ms is one day, so this start date lies 20000 days after the epoch.
        regular.setStartDate(new java.util.Date(86400000L * 20000));
        controller.startPayment(context, regular);
        listener.await("finished:");
        // Three monthly steps of 15 give the schedule event with count 3 and total 45.0, and the
        // scheduled item lists three steps.
        assertTrue(listener.events.contains("schedule:3:45.0"));
        assertEquals(3, listener.result.getScheduleItem().getJSON().getJSONArray("Steps").length());

        listener.events.clear();
        // Reusing the context with no start date makes the server reject the schedule with a
        // validation error, reported through the scheduleFailed event.
        regular.setStartDate(null);
        controller.startPayment(context, regular);
        listener.await("scheduleFailed:SERVER_ERROR:Validation failed;The schedule has no dates;");
    }

    @Test
    public void linkedCardIsReadThenItsBalanceAsked() throws Exception {
        terminal.card = "MCR";
        // Linking the swiped MCR card returns its masked PAN; the balance inquiry that follows
        // reports 0, and the server then lists one linked card.
        controller.addLinkedCard(context, new AttachCardContext().setCurrency(PaymentController.Currency.RUB));
        listener.await("finished:");
        assertEquals("476173******0010", listener.result.getAttachedCard().getPanMasked());
        listener.events.clear();
        controller.enable();

        controller.balanceInquiry(context, PaymentController.Currency.RUB, null);
        listener.await("finished:");
        assertEquals(0, listener.result.getTransactionItem().getJSON().getInt("Balance"));
        assertEquals(1, controller.getLinkedCards(context).getJSON().getJSONArray("LinkedCards").length());
    }

    @Test
    public void readerServiceCallsReachTheTerminal() throws Exception {
        terminal.card = "NFC";
        // The beep has no event to wait on; its frame is checked later in the loop over received
        // frames.
        controller.readerBeep(200);
        controller.powerOnNFC(0, 5);
        listener.await("nfcOn:true");
        controller.sendApduByNFC("00B2010C00", 5);
        // The APDU response arrives in the apdu event after its success flag.
        assertTrue(listener.await("apdu:").startsWith("apdu:true:70105A084761739001010010"));
        controller.powerOffNFC(5);
        listener.await("nfcOff:true");

        controller.doMifareCard("search", 5);
        assertTrue(listener.await("mifareSearch:").contains("uid=A1B2C3D4"));
        controller.doMifareCard("transfer:00B2010C00", 5);
        assertTrue(listener.await("mifareTransfer:").startsWith("mifareTransfer:70105A08"));
        assertEquals("9000", controller.getMifareStatusMsg());
        controller.doMifareCard("finish", 5);
        listener.await("mifareFinish:true");

        controller.startAutoConfig();
        // Auto-configuration reports false for this reader.
        listener.await("autoConfig:false");
        java.util.Hashtable<String, Object> params = new java.util.Hashtable<>();
        params.put("SleepTime", 30);
        controller.setCustomReaderParams(params);
        boolean beeped = false, slept = false;
        // Polls the terminal's received frames for up to 3 s, looking for the beep frame and the
        // sleep-time frame sent by setCustomReaderParams. The list is locked because the terminal
        // adds to it while the test reads.
        for (long end = System.currentTimeMillis() + 3000; !slept && System.currentTimeMillis() < end; Thread.sleep(5)) {
            synchronized (terminal.received) {
                for (byte[] frame : terminal.received) {
                    beeped |= (frame[4] & 0xFF) == 0x17 && (frame[5] & 0xFF) == 0x90;
                    slept |= (frame[4] & 0xFF) == 0x20 && (frame[5] & 0xFF) == 0xD0;
                }
            }
        }
        assertTrue(beeped && slept);
        assertTrue(controller.isConnected());

        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Robolectric's adapter shadow reports the P17 address as bonded, and getBluetoothDevices
        // must list it first.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice(ADDRESS)));
        assertEquals(ADDRESS, controller.getBluetoothDevices(context).get(0).getAddress());
        listener.events.clear();
        // Switching the same reader type to USB mode makes the next enable disconnect the
        // Bluetooth reader.
        controller.setReaderType(context, PaymentController.ReaderType.P17, PaymentController.USB_MODE_KEY);
        controller.enable();
        listener.await("reader:DISCONNECTED");
        assertFalse(controller.isConnected());
    }
}
