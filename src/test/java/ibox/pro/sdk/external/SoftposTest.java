/*
 * Runs sale, partial return, cancel, card linking and auto-config with the SOFTPOS reader type,
 * where the SDK hands each operation to another app's activity through intents. The test registers
 * that activity and its intent filter in Robolectric's package manager, and the app runnable
 * creates a SoftposActivity for each intent the SDK starts, while await drives the looper and
 * re-enables the controller after each result. Changing SoftposActivity.merchantLogin provokes the
 * not-logged-in error, and removing the activity checks that a direct sale returns a failure.
 */
package ibox.pro.sdk.external;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.tap2go.softpos.SoftposActivity;

import ibox.pro.sdk.external.hardware.reader.IExternalAppReaderHandler;
import ibox.pro.sdk.external.hardware.reader.external_app.softpos.SoftposReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoftposTest extends Fixture {

    /** The stand-in app answers the next intent the SDK started, which names the app's package. */
    final Runnable app = new Runnable() {
        // Handles at most one started intent per call; null means nothing is pending in this
        // round.
        public void run() {
            Intent next = shadowOf((Application) context).getNextStartedActivity();
            if (next != null) assertEquals("com.tap2go.softpos", next.getPackage());
            // Creating the activity with the SDK's intent is what produces that operation's
            // answer.
            if (next != null) Robolectric.buildActivity(SoftposActivity.class, next).create();
        }
    };

    /** The reader pauses after each operation, so the caller enables it before the next. */
    String await(String prefix) {
        // Passing app as the step lets pending intents be answered between looper rounds.
        String event = listener.await(prefix, app);
        // Clearing keeps the next await from matching this operation's event; enabling re-arms the
        // reader that pauses after each operation.
        listener.events.clear();
        controller.enable();
        return event;
    }

    @Test
    public void salesReversalsCardLinkingAndConfigRunInTheOtherApp() throws Exception {
        // Package and class must match what the SDK targets, or intent resolution finds no
        // activity.
        ComponentName activity = new ComponentName("com.tap2go.softpos", SoftposActivity.class.getName());
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter();
        // One filter carries all four actions the SDK sends: sale, reversal, card attach and
        // config.
        for (String action : new String[]{"acceptpayment", "reversepayment", "attach.new", "config"}) filter.addAction("com.tap2go.softpos." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(activity, filter);
        // Static fields shared with SoftposActivity; merchantLogin equals the login set below so
        // operations are accepted.
        SoftposActivity.host = server;
        SoftposActivity.merchantLogin = EMAIL + ":kiosk1";

        controller.setCredentials(EMAIL + ":kiosk1", PASSWORD);
        controller.setReaderType(context, PaymentController.ReaderType.SOFTPOS, null);
        assertTrue(controller.auth(context).isValid());
        controller.enable();
        await("reader:INIT_SUCCESSFULLY");
        assertEquals(PaymentController.ReaderType.SOFTPOS, controller.getReaderType());

        // An 80-unit payment switched to CARD, the tranId of which is reversed twice below: 30
        // returned, then the remaining 50 cancelled.
        PaymentContext sale = cash(80);
        sale.setMethod(PaymentController.PaymentMethod.CARD);
        controller.startPayment(context, sale);
        await("finished:");
        String id = listener.result.getTranId();
        assertEquals(PaymentController.PaymentInputType.NFC, listener.result.getTransactionItem().getInputType());

        // A return creates its own transaction, so the assertion reads the result's tranId rather
        // than id.
        controller.reversePayment(context, id, PaymentController.ReverseAction.RETURN, 30.0, PaymentController.Currency.RUB, null, null);
        await("finished:");
        assertEquals("Return", server.transactions.get(listener.result.getTranId()).getString("Operation"));
        // A cancel changes the state of the original sale, looked up by id.
        controller.reversePayment(context, id, PaymentController.ReverseAction.CANCEL, 50.0, PaymentController.Currency.RUB, null, null);
        await("finished:");
        assertEquals("Reversed", server.transactions.get(id).getString("State"));

        controller.addLinkedCard(context, new AttachCardContext().setCurrency(PaymentController.Currency.RUB));
        await("finished:");
        assertEquals("220000******0004", listener.result.getAttachedCard().getPanMasked());
        // The attached card's ID must equal the first key in the server's linked-card map.
        assertEquals(server.linkedCards.keySet().iterator().next().intValue(), listener.result.getAttachedCard().getID());

        controller.startAutoConfig();
        assertEquals("autoConfig:true", await("autoConfig:"));

        // The activity's login no longer matches the controller's, so the sale ends in
        // EXT_APP_FAILED.
        SoftposActivity.merchantLogin = "someone@else";
        controller.startPayment(context, sale);
        assertEquals("error:EXT_APP_FAILED:Not logged in", await("error:"));
        controller.setReaderType(context, null, null);

        // Without the app a sale fails at once instead of waiting for an answer that never comes.
        pm.removeActivity(activity);
        // One-element array so the lambda can hand its result back to this thread.
        final IExternalAppReaderHandler.PaymentOperationResult[] result = {null};
        // SoftposReader.sale is called directly on a daemon thread so a hang cannot keep the test
        // JVM alive; join waits at most 5 s.
        Thread caller = new Thread(() -> result[0] = SoftposReader.getInstance(context).sale(sale));
        caller.setDaemon(true);
        caller.start();
        caller.join(5000);
        // A live thread here means sale blocked despite no activity resolving the intent.
        assertFalse(caller.isAlive());
        assertFalse(result[0].isSuccess());
    }
}
