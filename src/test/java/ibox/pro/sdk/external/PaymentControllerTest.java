/*
 * Exercises PaymentController's server operations with no card reader, against the PaymentServer
 * started by Fixture. It covers login, cash payments with purchases, error reporting, reversals,
 * after-sale calls and the failures that need a reader. Asynchronous operations are started on the
 * controller and read back through Recorder's awaited events and result. Synchronous calls such as
 * submitCash, adjust and getHistory return their results or throw directly. The static
 * connection-lost timeout and request type changed here are set back before the test ends.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIAuthResult;
import ibox.pro.sdk.external.entities.APIGetHistoryResult;
import ibox.pro.sdk.external.entities.Purchase;
import ibox.pro.sdk.external.entities.TransactionItem;

import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.payment.PaymentServer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PaymentControllerTest extends Fixture {

    @Test
    public void authReadsTheAccountAndRefusesWrongCredentials() {
        APIAuthResult auth = controller.auth(context);
        assertEquals(ACCOUNT, auth.getAccount().getID());
        // The account the server returns has nine payment options, a tax ID and PHONE as its first
        // product.
        assertEquals(9, auth.getAccount().getPaymentOptions().size());
        assertEquals("7700000000", auth.getTaxID());
        assertEquals("PHONE", auth.getProducts().get(0).getCode());

        // The wrong password stays set after this test, but Fixture sets the right credentials
        // again before the next one.
        controller.setCredentials(EMAIL, "wrong");
        APIAuthResult refused = controller.auth(context);
        assertFalse(refused.isValid());
        assertEquals(PaymentServer.AUTH_FAILED, refused.getErrorCode());
    }

    @Test
    public void aLoginEndingInAColonWithoutAnInstanceLogsIn() {
        // A trailing colon with nothing after it must still log in.
        controller.setCredentials(EMAIL + ":", PASSWORD);
        assertTrue(controller.auth(context).isValid());
    }

    @Test
    public void cashPaymentIsSubmittedAndChecksThePurchases() throws Exception {
        PaymentContext payment = cash(150.0);
        // The purchases sum to 100×1 + 25×2 = 150, which matches the payment amount.
        payment.putPurchase(Purchase.Build("Cake", 100.0, 1, null, Collections.singletonList(Purchase.TaxCode.VAT_20)));
        payment.putPurchase(Purchase.Build("Tea", 25.0, 2, null, Collections.<String>emptyList()));
        controller.startPayment(context, payment);
        String started = listener.await("started:");
        listener.await("finished:");
        TransactionItem t = listener.result.getTransactionItem();
        // Drops the 8-character "started:" prefix so the ID from the started event can be compared
        // with the result's.
        assertEquals(started.substring(8), t.getID());
        assertEquals(150.0, t.getAmount(), 0);
        assertEquals(PaymentController.PaymentInputType.CASH, t.getInputType());
        assertEquals(2, server.transactions.get(t.getID()).getJSONObject("AuxData").getJSONArray("Purchases").length());

        // A single 150.0 purchase against 150.01 fails the match, and startPayment throws at once,
        // before any event.
        PaymentContext tooMuch = cash(150.01);
        tooMuch.putPurchase(Purchase.Build("Cake", 150.0, 1, null, Collections.<String>emptyList()));
        try {
            controller.startPayment(context, tooMuch);
            fail();
        } catch (PaymentException expected) {
            assertEquals("Invalid payment data", expected.getMessage());
        }
        try {
            // A zero amount is rejected with a different message.
            controller.startPayment(context, cash(0));
            fail();
        } catch (PaymentException expected) {
            assertEquals("invalid input data", expected.getMessage());
        }

        // submitCash returns its result synchronously, with 10.239 cut to 10.23 for RUB.
        PaymentResultContext direct = controller.submitCash(context, cash(10.239));
        assertEquals(10.23, direct.getTransactionItem().getAmount(), 0);
    }

    @Test
    public void serverErrorsReachTheListenerWithTheirValidation() throws Exception {
        PaymentContext linked = cash(5);
        // Linked card 77 does not exist on the server, so validation fails through the listener
        // and nothing is stored.
        linked.setLinkedCardID(77);
        controller.startPayment(context, linked);
        assertEquals("error:SERVER_ERROR:Validation failed;Unknown linked card;", listener.await("error:"));
        assertTrue(server.transactions.isEmpty());

        listener.events.clear();
        int lostTimeout = PaymentController.CONNECTION_LOST_TIMEOUT;
        // The timeout is static, so it is shortened to fail fast against the stopped server and
        // restored in finally for the other tests.
        PaymentController.CONNECTION_LOST_TIMEOUT = 1;
        server.stop();
        try {
            controller.startPayment(context, cash(5));
            // The listener gets CONNECTION_ERROR with a null message, while submitCash throws a
            // ProcessingException instead.
            assertEquals("error:CONNECTION_ERROR:null", listener.await("error:"));
            try {
                controller.submitCash(context, cash(5));
                fail();
            } catch (ProcessingException expected) {
                assertEquals("Connection error", expected.getMessage());
            }
        } finally {
            PaymentController.CONNECTION_LOST_TIMEOUT = lostTimeout;
        }
    }

    @Test
    public void cancelAfterItsWindowIsRetriedAsAReturnWhenTheListenerAgrees() throws Exception {
        String id = payCash(100);
        // A zero cancel window makes the cancellation late. The listener's answer lets the 40 be
        // returned instead, leaving 100 − 40 = 60 as the original's effective amount.
        server.cancelWindowMillis = 0;
        ReversePaymentContext cancel = new ReversePaymentContext();
        cancel.setTransactionID(id);
        cancel.setAction(PaymentController.ReverseAction.CANCEL);
        cancel.setCurrency(PaymentController.Currency.RUB);
        cancel.setReturnAmount(40.0);
        controller.reversePayment(context, cancel);
        listener.await("finished:");
        assertTrue(listener.events.contains("cancellationTimeout"));
        JSONObject reversal = server.transactions.get(listener.result.getTranId());
        assertEquals("Return", reversal.getString("Operation"));
        assertEquals(60.0, server.transactions.get(id).getDouble("AmountEff"), 0);

        listener.events.clear();
        // When the listener refuses, the late cancel ends in the server's error instead.
        listener.cancellationAnswer = false;
        cancel.setAction(PaymentController.ReverseAction.CANCEL);
        controller.reversePayment(context, cancel);
        assertEquals("error:SERVER_ERROR:Cancellation time is over", listener.await("error:"));

        listener.events.clear();
        // 60.01 is more than the 60 still left, so the listener gets INVALID_AMOUNT.
        cancel.setReturnAmount(60.01);
        controller.reversePayment(context, cancel);
        assertEquals("error:INVALID_AMOUNT:", listener.await("error:"));

        // A zero amount is refused synchronously as a PaymentException.
        cancel.setReturnAmount(0.0);
        try {
            controller.reversePayment(context, cancel);
            fail();
        } catch (PaymentException expected) {
            assertEquals("invalid amount", expected.getMessage());
        }

        listener.events.clear();
        cancel.setReturnAmount(1.0);
        // An unknown ID ends with NO_SUCH_TRANSACTION through the listener.
        cancel.setTransactionID("NO-SUCH-ID");
        controller.reversePayment(context, cancel);
        assertEquals("error:NO_SUCH_TRANSACTION:", listener.await("error:"));
    }

    @Test
    public void cardPaymentWithoutTheCardIsReversedCardNotPresent() throws Exception {
        // The card is linked on the server side; paying with its ID records input type SWIPE even
        // though the context's method is cash.
        int card = server.hostLinkCard("411111******1111").getInt("ID");
        PaymentContext payment = cash(30);
        payment.setLinkedCardID(card);
        controller.startPayment(context, payment);
        listener.await("finished:");
        String id = listener.result.getTranId();
        assertEquals(PaymentController.PaymentInputType.SWIPE, listener.result.getTransactionItem().getInputType());

        listener.events.clear();
        // Cancelling the full 30 takes the card-not-present path: a cnp event, a Reverse/SubmitCNP
        // call and the state Reversed.
        controller.reversePayment(context, id, PaymentController.ReverseAction.CANCEL, 30.0, PaymentController.Currency.RUB, null, null);
        listener.await("finished:");
        assertTrue(listener.events.contains("cnp"));
        assertTrue(server.calls.contains("Reverse/SubmitCNP"));
        assertEquals("Reversed", server.transactions.get(id).getString("State"));
    }

    @Test
    public void afterSaleCallsReachTheStoredTransaction() throws Exception {
        String id = payCash(12.5);
        String rrn = server.transactions.get(id).getString("RRN");
        // The signature includes 0xFF, CR and LF, so the byte-for-byte checks fail if the upload
        // or download alters them.
        byte[] signature = {1, 2, 3, (byte) 0xFF, 0x0D, 0x0A};

        // The request type is static; adjust goes out as multipart, and URLENCODED is set back
        // before the next calls.
        PaymentController.setRequestType(PaymentController.RequestType.MULTIPART);
        assertTrue(controller.adjust(context, id, "+70000000000", "buyer@example.com", signature).isValid());
        PaymentController.setRequestType(PaymentController.RequestType.URLENCODED);
        assertArrayEquals(signature, server.signatures.get(id));
        InputStream image = controller.getImage(context, server.transactions.get(id).getString("SignatureURL"));
        // getImage must return exactly the six signature bytes, read one at a time.
        assertArrayEquals(signature, new byte[]{(byte) image.read(), (byte) image.read(), (byte) image.read(), (byte) image.read(), (byte) image.read(), (byte) image.read()});
        assertEquals("buyer@example.com", server.transactions.get(id).getString("ReceiptEmail"));

        // No fiscal info exists before fiscalize. The second submitFiscal overload, given Date(0),
        // makes FDT read back as the epoch in UTC.
        assertFalse(controller.tryGetFiscalInfo(context, id).isValid());
        assertTrue(controller.fiscalize(context, id).isValid());
        assertTrue(controller.submitFiscal(context, id, "PR1", 7, 123, 5).isValid());
        assertTrue(controller.submitFiscal(context, id, "PR1", 5, 8, "FDN", "FDM", "FS", new Date(0)).isValid());
        assertEquals("1970-01-01T00:00:00Z", controller.tryGetFiscalInfo(context, id).getJSON().getJSONObject("Fiscal").getString("FDT"));
        assertEquals("Approved", controller.tryGetPaymentStatus(context, id).getJSON().getString("State"));

        // The transaction is found by RRN and by ID, an unknown invoice finds none, and history
        // page 0 holds only this payment.
        assertEquals(id, controller.getTransactionByRRN(context, rrn).getTransactions().get(0).getID());
        assertEquals(id, controller.getTransactionByID(context, id).getTransactions().get(0).getID());
        assertEquals(0, controller.getTransactionByInvoice(context, "none").getTransactions().size());
        APIGetHistoryResult page = controller.getHistory(context, 0);
        assertEquals(1, page.getTransactions().size());
        assertEquals(0, page.getInProcessTransactions().size());

        HashMap<String, String> attachments = new HashMap<>();
        attachments.put("Phone", "+7 (900) 000-00-00");
        // prepareProduct normalises the phone attachment, turning "+7 (900) 000-00-00" into the
        // digits 79000000000.
        assertEquals("79000000000", controller.prepareProduct(context, "PHONE", attachments).getFields().get(0).getValue());

        HashMap<String, byte[]> images = new HashMap<>();
        images.put("receipt.png", signature);
        assertTrue(controller.submitEmailNotification(context, "buyer@example.com", "Receipt", "Thanks", images).isValid());
        // The server's outbox names the attachment by its map key.
        assertEquals("receipt.png", server.outbox.get(0).getJSONArray("Attachments").getString(0));

        int card = server.hostLinkCard("411111******1111").getInt("ID");
        // Removing the card takes the linked list from one entry to none.
        assertEquals(1, controller.getLinkedCards(context).getJSON().getJSONArray("LinkedCards").length());
        assertTrue(controller.removeLinkedCard(context, card).isValid());
        assertEquals(0, controller.getLinkedCards(context).getJSON().getJSONArray("LinkedCards").length());
    }

    @Test
    public void withoutAReaderDeferredDataAndServiceCallsFail() throws Exception {
        controller.startAutoConfig();
        // Without a reader, auto-configuration reports false.
        assertEquals("autoConfig:false", listener.await("autoConfig:"));
        PaymentContext deferred = cash(1);
        deferred.setDeferred(true);
        try {
            // Deferred payments are refused when no P17 reader is set, before anything is sent.
            controller.startPayment(context, deferred);
            fail();
        } catch (PaymentException expected) {
            assertEquals("Deferred authorisation for P17 only", expected.getMessage());
        }
        try {
            // Input that is not valid deferred data is rejected as "Invalid data".
            controller.submitDeferred(context, "zz");
            fail();
        } catch (PaymentException expected) {
            assertEquals("Invalid data", expected.getMessage());
        }
    }
}
