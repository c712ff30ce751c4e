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
    static final String ADDRESS = "00:11:22:33:44:55";
    CardTerminal terminal;

    @Before
    public void connectTerminal() throws Exception {
        terminal = new CardTerminal();
        terminal.pinRequired = false;
        controller.setReaderType(context, PaymentController.ReaderType.P17, ADDRESS);
        controller.enable();
        Field socketField = BluetoothPosChannel.class.getDeclaredField("socket");
        socketField.setAccessible(true);
        BluetoothSocket socket = null;
        for (long end = System.currentTimeMillis() + 5000; socket == null && System.currentTimeMillis() < end; Thread.sleep(2)) {
            socket = (BluetoothSocket) socketField.get(BluetoothPosChannel.getInstance());
        }
        terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        listener.await("reader:INIT_SUCCESSFULLY");
        listener.events.clear();
    }

    @After
    public void stopTerminal() {
        controller.setReaderType(context, null, null);
        terminal.stop();
    }

    PaymentContext card(double amount) {
        PaymentContext payment = cash(amount);
        payment.setMethod(PaymentController.PaymentMethod.CARD);
        return payment;
    }

    /** The reader pauses after each operation; the caller enables it before the next. */
    String finish() {
        String event = listener.await("finished:");
        listener.events.clear();
        controller.enable();
        return event.substring(9);
    }

    @Test
    public void chipPaymentGoesOnlineAndIsConfirmed() throws Exception {
        terminal.apps = new String[]{"VISA CREDIT", "MIR DEBIT"};
        terminal.pinRequired = true;
        controller.startPayment(context, card(100));
        String id = finish();
        assertEquals(3, server.transactions.get(id).getInt("InputType"));
        assertTrue(terminal.lastOnlineData.contains("8A023030"));
        assertEquals("", terminal.lastPin);
        assertFalse(listener.events.toString().contains("select:"));
        for (long end = System.currentTimeMillis() + 3000; !server.calls.contains("Payment/EmvConfirm") && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertTrue(server.calls.contains("Payment/EmvConfirm"));
    }
}
