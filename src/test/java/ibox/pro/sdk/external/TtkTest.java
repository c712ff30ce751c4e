/*
 * Checks the TTK reader type against a TtkTerminal object that records each request it receives as
 * a map of field tags to values. Before each test the terminal is started, its start() result is
 * passed to setReaderType, and the controller authenticates and enables until the reader reports
 * INIT_SUCCESSFULLY; after each test the reader type is cleared and the terminal stopped. Tests
 * then compare the last recorded request and the server's transaction records, covering sale,
 * return, void, settlement, state restore and failure paths.
 */
package ibox.pro.sdk.external;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ibox.pro.sdk.external.entities.SettlementResult;
import standin.ttk.TtkTerminal;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TtkTest extends Fixture {
    /**
     * Fresh per test; its requests list grows with each message the controller sends it, login
     * first.
     */
    TtkTerminal terminal;

    @Before
    public void connectTerminal() throws Exception {
        // The server, credentials and account given here are what the login request is expected to
        // carry.
        terminal = new TtkTerminal(server, EMAIL, PASSWORD, String.valueOf(ACCOUNT));
        controller.setReaderType(context, PaymentController.ReaderType.TTK, terminal.start());
        assertTrue(controller.auth(context).isValid());
        controller.enable();
        listener.await("reader:INIT_SUCCESSFULLY");
        // Clearing drops setup events so the tests' awaits match only their own.
        listener.events.clear();
    }

    @After
    public void stopTerminal() throws Exception {
        controller.setReaderType(context, null, null);
        terminal.stop();
    }

    PaymentContext card(double amount) {
        PaymentContext payment = cash(amount);
        payment.setMethod(PaymentController.PaymentMethod.CARD);
        return payment;
    }

    /**
     * Most recent request; throws if none has been recorded.
     */
    Map<String, String> lastRequest() {
        return terminal.requests.get(terminal.requests.size() - 1);
    }

    @Test
    public void saleVoidRefundAndSettlementGoThroughTheTerminal() throws Exception {
        // Request 0 is the login made during auth: type SRV with "45" in field 1a,
        // "email:password" in 5f00 and the account in field 2.
        Map<String, String> login = terminal.requests.get(0);
        assertEquals("SRV", login.get("1"));
        assertEquals("45", login.get("1a"));
        assertEquals(EMAIL + ":" + PASSWORD, login.get("5f00"));
        assertEquals(String.valueOf(ACCOUNT), login.get("2"));

        controller.startPayment(context, card(250));
        listener.await("finished:");
        String id = listener.result.getTranId();
        assertEquals("PUR", lastRequest().get("1"));
        // Amount goes in minor units: 250 becomes 25000; 643 is the ISO 4217 numeric code for RUB.
        assertEquals("25000", lastRequest().get("4"));
        assertEquals("643", lastRequest().get("1b"));
        assertEquals(server.transactions.get(id).getString("RRN"), listener.result.getTransactionItem().getRRN());

        listener.events.clear();
        controller.reversePayment(context, id, PaymentController.ReverseAction.RETURN, 100.0, PaymentController.Currency.RUB, null, null);
        listener.await("finished:");
        assertEquals("REF", lastRequest().get("1"));
        // The refund carries the sale's RRN from the server record in field 18.
        assertEquals(server.transactions.get(id).getString("RRN"), lastRequest().get("18"));
        // 250 minus the 100 refunded leaves 150 effective.
        assertEquals(150.0, server.transactions.get(id).getDouble("AmountEff"), 0);

        listener.events.clear();
        // Cancelling the remaining 150 sends VOI and marks the sale Reversed.
        controller.reversePayment(context, id, PaymentController.ReverseAction.CANCEL, 150.0, PaymentController.Currency.RUB, null, null);
        listener.await("finished:");
        assertEquals("VOI", lastRequest().get("1"));
        assertEquals("Reversed", server.transactions.get(id).getString("State"));

        // Settlement is also an SRV request, told apart from login by "32" in field 1a.
        assertTrue(controller.settlement().isSuccess());
        assertEquals("SRV", lastRequest().get("1"));
        assertEquals("32", lastRequest().get("1a"));
        assertEquals("998", lastRequest().get("3"));

        // After reboot the terminal refuses, and its reply, code "05" plus text, becomes the
        // settlement's error message.
        terminal.reboot();
        SettlementResult refused = controller.settlement();
        assertFalse(refused.isSuccess());
        assertEquals("05 \u041d\u0435\u0442 \u0432\u0445\u043e\u0434\u0430", refused.getErrorMessage());
    }

    @Test
    public void theReaderChoiceAndSessionSurviveARestart() throws Exception {
        assertTrue(controller.isConnected());
        // The saved Bundle goes through a Parcel so the state must survive real marshalling, not
        // just an in-memory copy.
        android.os.Bundle saved = new android.os.Bundle();
        controller.onSaveInstanceState(saved);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the beginning of what was just written.
        parcel.setDataPosition(0);
        android.os.Bundle restored = android.os.Bundle.CREATOR.createFromParcel(parcel);
        // Without this class loader, custom Parcelable values in the bundle could not be rebuilt.
        restored.setClassLoader(getClass().getClassLoader());
        // Clearing reader and credentials proves that onCreate alone brings both back.
        controller.setReaderType(context, null, null);
        controller.setCredentials(null, null);
        assertNull(controller.getReaderType());
        assertFalse(controller.isConnected());

        controller.onCreate(context, restored);
        assertEquals(PaymentController.ReaderType.TTK, controller.getReaderType());
        assertTrue(controller.auth(context).isValid());
        controller.enable();
        listener.await("reader:INIT_SUCCESSFULLY");
        controller.startPayment(context, card(1));
        listener.await("finished:");
        // onDestroy must leave the controller disconnected.
        controller.onDestroy();
        assertFalse(controller.isConnected());
    }

    @Test
    public void anRrnTheServerDoesNotEchoFailsThePayment() throws Exception {
        // A 16-wide RRN field makes the terminal's RRN differ from what the server holds, so the
        // payment ends in an error and no finished event.
        terminal.rrnFieldWidth = 16;
        controller.startPayment(context, card(10));
        assertEquals("error:TRANSACTION_NULL_OR_EMPTY:null", listener.await("error:"));
        assertFalse(listener.events.toString().contains("finished"));
    }

    @Test
    public void aLoginForAnUnreachableTerminalIsNotSentToTheOldOne() throws Exception {
        // Binding to port 0 and closing at once yields a local port with nothing listening.
        java.net.ServerSocket gone = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        gone.close();
        int logins = terminal.requests.size();
        controller.setReaderType(context, PaymentController.ReaderType.TTK, "127.0.0.1:" + gone.getLocalPort());
        controller.auth(context);
        // No new request reached the old terminal, so the login to the unreachable one was not
        // redirected.
        assertEquals(logins, terminal.requests.size());
    }

    @Test
    public void aTerminalRefusalEndsInTtkFailed() throws Exception {
        // A rebooted terminal rejects the sale with TTK_FAILED and its own text.
        terminal.reboot();
        controller.startPayment(context, card(10));
        assertEquals("error:TTK_FAILED:05 \u041d\u0435\u0442 \u0432\u0445\u043e\u0434\u0430", listener.await("error:"));

        listener.events.clear();
        // With a wrong password the terminal gives no text, so the message part is null, and no
        // transaction reaches the server.
        controller.setCredentials(EMAIL, "wrong");
        controller.startPayment(context, card(10));
        assertEquals("error:TTK_FAILED:null", listener.await("error:"));
        assertTrue(server.transactions.isEmpty());
    }
}
