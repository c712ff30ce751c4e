/*
 * Records every PaymentControllerListener callback as a "name:detail" string in one shared list
 * and answers the controller's questions with fixed replies, except the cancellation-timeout
 * answer, which a test can set. Tests call await, which drives the Robolectric main looper and
 * polls that list until an event with the wanted prefix appears, so the order events were added is
 * the order await searches them.
 */
package ibox.pro.sdk.external;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test listener: keeps every callback as "name:detail" and answers the questions as set. */
class Recorder implements PaymentControllerListener {
    /**
     * Wrapped so each add is synchronized; iterating still needs the list's own monitor, which
     * await takes before scanning.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Last context passed to onFinished; volatile so the polling test thread sees a write made on
     * another thread.
     */
    volatile PaymentResultContext result;
    /**
     * Returned as-is by onCancellationTimeout; true unless a test changes it.
     */
    volatile boolean cancellationAnswer = true;

    /** Runs the main looper until an event starting with prefix comes, or fails after 10 s. */
    String await(String prefix) {
        return await(prefix, null);
    }

    /** As await(prefix), running step between rounds (a stand-in app answering, say). */
    String await(String prefix, Runnable step) {
        // Deadline is 10 000 ms from now; each round idles the main looper so posted callbacks
        // run, scans the list, runs step, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                // Returns the first match in insertion order, so a leftover event with the same
                // prefix wins unless the caller cleared the list first.
                for (String e : events) if (e.startsWith(prefix)) return e;
            }
            if (step != null) step.run();
            // An interrupt ends the wait early and falls through to the failure below.
            try { Thread.sleep(5); } catch (InterruptedException e) { break; }
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("no " + prefix + " in " + events);
        return null;
    }

    public void onTransactionStarted(String id) { events.add("started:" + id); }
    public void onFinished(PaymentResultContext r) { result = r; events.add("finished:" + r.getTranId()); }
    public void onError(PaymentController.PaymentError e, String m) { events.add("error:" + e + ":" + m); }
    public void onReaderEvent(PaymentController.ReaderEvent e, Map<String, String> p) { events.add("reader:" + e); }
    /**
     * Always picks the last application; an empty list would yield -1.
     */
    public int onSelectApplication(List<String> apps) { events.add("select:" + apps); return apps.size() - 1; }
    public PaymentController.PaymentInputType onSelectInputType(List<PaymentController.PaymentInputType> types) {
        events.add("inputType:" + types); return null;
    }
    public boolean onConfirmSchedule(List<Map.Entry<Date, Double>> steps, double total) {
        events.add("schedule:" + steps.size() + ":" + total); return true;
    }
    /**
     * Answers false, declining to continue after a failed schedule.
     */
    public boolean onScheduleCreationFailed(PaymentController.PaymentError e, String m) { events.add("scheduleFailed:" + e + ":" + m); return false; }
    public boolean onCancellationTimeout() { events.add("cancellationTimeout"); return cancellationAnswer; }
    public void onPinRequest() { events.add("pinRequest"); }
    public void onPinEntered() { events.add("pinEntered"); }
    public void onAutoConfigUpdate(double p) { events.add("autoConfigUpdate:" + p); }
    public void onAutoConfigFinished(boolean ok, String c, boolean d) { events.add("autoConfig:" + ok); }
    public void onBatteryState(double p) { events.add("battery:" + p); }
    public void onSwitchedToCNP() { events.add("cnp"); }
    public void onSearchMifareCard(Hashtable<String, String> d) { events.add("mifareSearch:" + d); }
    public void onVerifyMifareCard(boolean f) { events.add("mifareVerify:" + f); }
    public void onWriteMifareCard(boolean f) { events.add("mifareWrite:" + f); }
    public void onReadMifareCard(Hashtable<String, String> d) { events.add("mifareRead:" + d); }
    public void onOperateMifareCard(Hashtable<String, String> d) { events.add("mifareOperate:" + d); }
    public void onTransferMifareData(String d) { events.add("mifareTransfer:" + d); }
    public void onFinishMifareCard(boolean f) { events.add("mifareFinish:" + f); }
    public void onReturnPowerOnNFCResult(boolean r) { events.add("nfcOn:" + r); }
    public void onReturnPowerOffNFCResult(boolean r) { events.add("nfcOff:" + r); }
    public void onReturnNFCApduResult(boolean r, String a, int l) { events.add("apdu:" + r + ":" + a + ":" + l); }
}
