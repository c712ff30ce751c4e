/*
 * Sets up every controller test. It starts a fresh PaymentServer with fixed credentials, points
 * APIClient at it, and logs the shared PaymentController in with no reader chosen. Subclasses read
 * results through the Recorder listener, and payCash gives them the ID of a finished cash payment
 * with the recorder already cleared.
 */
package ibox.pro.sdk.external;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.payment.PaymentServer;

import static org.junit.Assert.assertTrue;

/** Base of the controller tests: a fresh payment server stand-in, the controller logged in to it without a reader. */
abstract class Fixture {
    static final String EMAIL = "shop@example.com", PASSWORD = "secret";
    static final int ACCOUNT = 4242;

    PaymentServer server;
    PaymentController controller;
    Recorder listener;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new PaymentServer(EMAIL, PASSWORD, ACCOUNT);
        // The server URL is static, so every controller request made in the test goes to this
        // server.
        APIClient.setServerUrl(server.start());
        context = RuntimeEnvironment.getApplication();
        // The controller comes from getInstance and is shared, so its reader type, listener and
        // credentials are all set again here before each test.
        controller = PaymentController.getInstance();
        controller.setReaderType(context, null, null);
        listener = new Recorder();
        controller.setPaymentControllerListener(listener);
        controller.setCredentials(EMAIL, PASSWORD);
        // A failed login stops the test here, before any payment runs.
        assertTrue(controller.auth(context).isValid());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    PaymentContext cash(double amount) {
        PaymentContext payment = new PaymentContext();
        payment.setMethod(PaymentController.PaymentMethod.CASH);
        payment.setAmount(amount);
        payment.setCurrency(PaymentController.Currency.RUB);
        payment.setDescription("Coffee");
        return payment;
    }

    /** Takes a cash payment through startPayment and returns its server-side ID. */
    String payCash(double amount) throws Exception {
        controller.startPayment(context, cash(amount));
        listener.await("finished:");
        String id = listener.result.getTranId();
        // Cleared so that a later await for the same prefix cannot match this payment's events.
        listener.events.clear();
        return id;
    }
}
