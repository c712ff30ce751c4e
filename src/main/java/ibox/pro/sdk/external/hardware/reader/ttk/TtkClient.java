/*
 * Talks to a payment terminal over TCP: it sends BER-TLV requests for login, purchase, void,
 * refund and settlement, and checks the tags the terminal echoes back. Every submit opens a fresh
 * socket through ConnectThread, which starts a CommunicationThread to read and frame replies. The
 * caller waits on IOMonitor for the parsed reply for up to 60 seconds, and the socket is then
 * always closed. setTransactionData must be called before sale, void_ or refund, because those
 * read the fields it stores. Settings change only after the terminal approves a login made with
 * them.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import android.content.Context;
import android.util.Log;

import ibox.pro.sdk.external.PaymentController;
import ibox.pro.sdk.external.hardware.reader.ISettings;
import ibox.pro.sdk.external.hardware.reader.ITtkReaderHandler;
import ibox.pro.sdk.external.hardware.reader.ReaderListener;
import ibox.pro.sdk.external.hardware.reader.Utils;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVParseResult;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVRequest;
import ibox.pro.sdk.external.hardware.reader.tlv.BerTLVTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;

/**
 * One shared instance per process. The listener receives onStartInit and onStopInit for a
 * connection opened by start(), and onConnectionChanged(false) when a socket fails without having
 * been interrupted on purpose.
 */
public class TtkClient implements ITtkReaderHandler {

    /**
     * Each request stamps the current local time with this pattern as a 14-digit string and passes
     * it to putHex for tag 0x1E.
     */
    private static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

    private static TtkClient instance;

    /**
     * Double-checked creation: only the first call builds the client, and later calls return that
     * instance and ignore their arguments.
     */
    public static TtkClient getInstance(Context context, ReaderListener readerListener) {
        if (instance == null) {
            synchronized (TtkClient.class) {
                if (instance == null) {
                    instance = new TtkClient(context, readerListener);
                }
            }
        }
        return instance;
    }

    public static final String LogTag = "Ttk.Client";

    private Context context;
    private ReaderListener readerListener;
    private ConnectThread connectThread;

    /**
     * Transaction fields are filled by setTransactionData and read by sale, void_ and refund.
     * Nothing resets them, so one call's values carry into later operations until replaced.
     */
    private String posID;
    private int ern;
    private String transactionID;
    private BigDecimal amount;
    private String currencyCode;
    private String description;

    /**
     * Begins with a default Settings, which submit uses for host and port until setSettings
     * succeeds.
     */
    private TtkClient(Context context, ReaderListener readerListener) {
        this.readerListener = readerListener;
        this.settings = new Settings();
    }

    private void log(String log) {
        if (PaymentController.DEBUG)
            Log.d(LogTag, log);
    }

    /**
     * Sets notifyStopInit before connecting, so that this connection, unlike the ones submit
     * opens, reports onStartInit and onStopInit.
     */
    @Override
    public synchronized void start() {
        if (!isConnected()) {
            log("start");
            notifyStopInit = true;
            connect(settings.getHost(), settings.getPort());
        }
    }

    /**
     * The listener is dropped before disconnecting, so the stop sends no further events unless
     * setListener is called again.
     */
    @Override
    public synchronized void stop() {
        if (connectThread != null) {
            log("stop");
            readerListener = null;
            disconnect();
        }
    }

    /**
     * Socket.isConnected stays true after the socket is closed. What makes this return false is
     * disconnect() setting connectThread to null, not the close itself.
     */
    @Override
    public boolean isConnected() {
        return connectThread != null && connectThread.communicationThread != null //
                && connectThread.clientSocket != null //
                && connectThread.clientSocket.isConnected();
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.readerListener = listener;
    }

    /**
     * Logs in at the new host and port with the new credentials, using a fixed ERN of 999.
     * Settings are replaced only if the reply echoes SRV, the POS ID and 999 and carries approval
     * "Y". Any exception, missing tag or failed connection returns false and keeps the old
     * settings.
     */
    @Override
    public boolean setSettings(ISettings settings) {
        boolean ok = false;
        try {
            if (settings instanceof Settings) {
                log("apply settings");
                Settings ttkSettings = (Settings) settings;
                int ERN = 999;
                disconnect(); connect(ttkSettings.getHost(), ttkSettings.getPort()); // log in at the new address
                // Waits up to three seconds for the socket. If it never opens, the method returns
                // false without sending anything.
                if (!waitForOpen())
                    return false;
                // submit finds the client already connected to the new address, so the login goes
                // there rather than to the old settings' host. submit also closes the socket once
                // the reply arrives.
                BerTLVParseResult r = submit(new BerTLVRequest() //
                        .putTag(new BerTLVTag(0x01).putString(Operation.SERVICE.getCode())) //
                        .putTag(new BerTLVTag(0x1A).putBCD(45L)) //
                        .putTag(new BerTLVTag(0x5F00).putString(ttkSettings.getEmail() + ":" + ttkSettings.getPassword())) // credentials
                        .putTag(new BerTLVTag(0x02).putString(ttkSettings.getPosID())) //
                        .putTag(new BerTLVTag(0x03).putString(String.valueOf(ERN))) //
                        .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, 0}))
                        .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()))));
                if (r != null) {
                    BerTLVTag messageID = r.find(0x81);
                    BerTLVTag ecr_num = r.find(0x82);
                    BerTLVTag ern_num = r.find(0x83);
                    BerTLVTag approve = r.find(0xA1);
                    // Every check runs only while the previous ones held. For example, a reply
                    // with 0x81 "SRV", 0x82 equal to the POS ID, 0x83 "999" and 0xA1 "y" passes,
                    // because the comparisons ignore case.
                    if (messageID != null && ecr_num != null && ern_num != null && approve != null) {
                        ok = true;
                        if (ok)
                            ok &= Operation.SERVICE.getCode().equalsIgnoreCase(messageID.getString());
                        if (ok)
                            ok &= ttkSettings.getPosID().equalsIgnoreCase(ecr_num.getString());
                        if (ok)
                            ok &= String.valueOf(ERN).equalsIgnoreCase(ern_num.getString());
                        if (ok)
                            ok &= approve.getString().equalsIgnoreCase("Y");
                        if (ok)
                            this.settings = ttkSettings;
                    } else {
                        // Missing reply tags leave ok false.
                        disconnect();
                    }
                }
            } else {
                log("invalid settings");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ok;
    }

    private Settings settings;

    @Override
    public ISettings getSettings() {
        return settings;
    }

    /**
     * Only stores the values, so the operation methods must be called after this. A null posID is
     * sent as the text "null", and the comparison with the reply then throws, which the operation
     * reports as a plain failure.
     */
    @Override
    public void setTransactionData(String posID, int ern, String transactionID, BigDecimal amount, String currency, String description) {
        log("setTransactionData " + posID + ", " + ern + ", " + transactionID + ", " + amount + ", " + currency + ", " + description);
        this.posID = posID;
        this.ern = ern;
        this.transactionID = transactionID;
        this.amount = amount;
        this.currencyCode = currency;
        this.description = description;
    }

    /**
     * Sends a PUR request built from the stored transaction fields. It returns null when no reply
     * arrives, such as after a failed connection or the 60-second timeout. A reply whose 0x81,
     * 0x82 or 0x83 tags are missing or differ gives a failure with no message. A matching reply
     * succeeds only if 0xA1 is "Y".
     */
    @Override
    public PaymentOperationResult sale() {
        try {
            log("sale " + amount);
            BerTLVParseResult r = submit(new BerTLVRequest() //
                    .putTag(new BerTLVTag(0x01) // 1 Operation
                            .putString(Operation.TR_PURCHASE.getCode()))
                    .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID))) // 2 Number of POS-terminal
                    .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern))) // 3 Number of payment
                    .putTag(new BerTLVTag(0x04).putAmount(amount)) // 4 Amount
                    .putTag(new BerTLVTag(0x1B).putString(currencyCode)) // 27 Currency code
                    .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, 0})) // 8 Parameter fast check off
                    .putTag(new BerTLVTag(0x0D).putString(description))
                    .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()))));
            if (r == null) {
                return null;
            }
            BerTLVTag messageID = r.find(0x81);
            BerTLVTag ecr_num = r.find(0x82);
            BerTLVTag ern_num = r.find(0x83);
            BerTLVTag approve = r.find(0xA1);
            if (messageID != null && ecr_num != null && ern_num != null) {
                boolean ok = true;
                if (ok)
                    ok &= Operation.TR_PURCHASE.getCode().equalsIgnoreCase(messageID.getString());
                if (ok)
                    ok &= posID.equalsIgnoreCase(ecr_num.getString());
                if (ok)
                    ok &= String.valueOf(ern).equalsIgnoreCase(ern_num.getString());
                // After a matching reply, approval gives the RRN from tag 0x98. A decline gives
                // the text built from tags 0x9B and 0xA0.
                if (ok) {
                    if (approve != null && approve.getString().equalsIgnoreCase("Y")) {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(r))
                                .setSuccess(true);
                    } else {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(r));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached on an exception or a reply that does not match, so unlike a decline it carries
        // no error message.
        return (PaymentOperationResult) new PaymentOperationResult() //
                .setSuccess(false);
    }

    /**
     * Same flow as sale with the VOI code, adding transactionID in tag 0x18 so the terminal knows
     * which transaction to cancel.
     */
    @Override
    public PaymentOperationResult void_() {
        try {
            log("void " + transactionID + "; " + amount);
            BerTLVParseResult r = submit(new BerTLVRequest() //
                    .putTag(new BerTLVTag(0x01) // 1 Operation
                            .putString(Operation.TR_VOID.getCode()))
                    .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID))) // 2 Number of POS-terminal
                    .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern))) // 3 Number of payment
                    .putTag(new BerTLVTag(0x18).putString(transactionID)) // 24 RRN (Annulled transaction ID)
                    .putTag(new BerTLVTag(0x04).putAmount(amount)) // 4 Amount
                    .putTag(new BerTLVTag(0x1B).putString(currencyCode)) // 27 Currency code
                    .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, 0})) // 8 Parameter fast check off
                    .putTag(new BerTLVTag(0x0D).putString(description))
                    .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()))));
            if (r == null) {
                return null;
            }
            BerTLVTag messageID = r.find(0x81);
            BerTLVTag ecr_num = r.find(0x82);
            BerTLVTag ern_num = r.find(0x83);
            BerTLVTag approve = r.find(0xA1);
            if (messageID != null && ecr_num != null && ern_num != null) {
                boolean ok = true;
                if (ok)
                    ok &= Operation.TR_VOID.getCode().equalsIgnoreCase(messageID.getString());
                if (ok)
                    ok &= posID.equalsIgnoreCase(ecr_num.getString());
                if (ok)
                    ok &= String.valueOf(ern).equalsIgnoreCase(ern_num.getString());
                if (ok) {
                    if (approve != null && approve.getString().equalsIgnoreCase("Y")) {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(r))
                                .setSuccess(true);
                    } else {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(r));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult() //
                .setSuccess(false);
    }

    /**
     * Same flow as void_ with the REF code. The stored transactionID again goes in tag 0x18.
     */
    @Override
    public PaymentOperationResult refund() {
        try {
            log("refund " + transactionID + "; " + amount);
            BerTLVParseResult r = submit(new BerTLVRequest() //
                    .putTag(new BerTLVTag(0x01) // 1 Operation
                            .putString(Operation.TR_REFUND.getCode()))
                    .putTag(new BerTLVTag(0x02).putString(String.valueOf(posID))) // 2 Number of POS-terminal
                    .putTag(new BerTLVTag(0x03).putString(String.valueOf(ern))) // 3 Number of payment
                    .putTag(new BerTLVTag(0x18).putString(transactionID)) // 24 RRN (Annulled transaction ID)
                    .putTag(new BerTLVTag(0x04).putAmount(amount)) // 4 Amount
                    .putTag(new BerTLVTag(0x1B).putString(currencyCode)) // 27 Currency code
                    .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, 0})) // 8 Parameter fast check off
                    .putTag(new BerTLVTag(0x0D).putString(description))
                    .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()))));
            if (r == null) {
                return null;
            }
            BerTLVTag messageID = r.find(0x81);
            BerTLVTag ecr_num = r.find(0x82);
            BerTLVTag ern_num = r.find(0x83);
            BerTLVTag approve = r.find(0xA1);
            if (messageID != null && ecr_num != null && ern_num != null) {
                boolean ok = true;
                if (ok)
                    ok &= Operation.TR_REFUND.getCode().equalsIgnoreCase(messageID.getString());
                if (ok)
                    ok &= posID.equalsIgnoreCase(ecr_num.getString());
                if (ok)
                    ok &= String.valueOf(ern).equalsIgnoreCase(ern_num.getString());
                if (ok) {
                    if (approve != null && approve.getString().equalsIgnoreCase("Y")) {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setRrn(getRrn(r))
                                .setSuccess(true);
                    } else {
                        return (PaymentOperationResult) new PaymentOperationResult()
                                .setSuccess(false)
                                .setErrorMsg(getErrorMessage(r));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (PaymentOperationResult) new PaymentOperationResult() //
                .setSuccess(false);
    }

    /**
     * Uses the posID argument rather than the stored field, and a fixed ERN of 998. It returns
     * null when no reply arrives, a failure with no message on an exception, and otherwise a
     * result carrying the terminal's error text whenever a check fails.
     */
    @Override
    public Result settlement(String posID) {
        Result result = null;
        try {
            log("settlement");
            int ERN = 998;
            BerTLVParseResult r = submit(new BerTLVRequest() //
                    .putTag(new BerTLVTag(0x01).putString(Operation.SERVICE.getCode())) //
                    .putTag(new BerTLVTag(0x1A).putBCD(32L)) // settlement
                    .putTag(new BerTLVTag(0x03).putString(String.valueOf(ERN))) //
                    .putTag(new BerTLVTag(0x02).putString(posID)) //
                    .putTag(new BerTLVTag(0x08).putArray(new byte[]{(byte) 0xC2, 0}))
                    .putTag(new BerTLVTag(0x1E).putHex(DATE_TIME_FORMAT.format(Calendar.getInstance().getTime()))));
            if (r != null) {
                BerTLVTag messageID = r.find(0x81);
                BerTLVTag ecr_num = r.find(0x82);
                BerTLVTag ern_num = r.find(0x83);
                BerTLVTag approve = r.find(0xA1);
                // All four tags must be present. If any is missing, the result is a failure with
                // whatever error text tags 0x9B and 0xA0 provide.
                if (messageID != null && ecr_num != null && ern_num != null && approve != null) {
                    boolean ok = true;
                    if (ok)
                        ok &= Operation.SERVICE.getCode().equalsIgnoreCase(messageID.getString());
                    if (ok)
                        ok &= posID.equalsIgnoreCase(ecr_num.getString());
                    if (ok)
                        ok &= String.valueOf(ERN).equalsIgnoreCase(ern_num.getString());
                    if (ok)
                        ok &= approve.getString().equalsIgnoreCase("Y");
                    result = new Result() //
                            .setSuccess(ok);
                    if (ok) {
                        result = result.setSuccess(true);
                    } else {
                        result = result.setErrorMsg(getErrorMessage(r));
                    }
                } else {
                    result = new Result() //
                            .setSuccess(false)
                            .setErrorMsg(getErrorMessage(r));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            result = new Result() //
                    .setSuccess(false);
        }
        return result;
    }

    /**
     * Set by start() and cleared by disconnect() or by the first onStopInit. This keeps the init
     * events for the connection opened by start().
     */
    private volatile boolean notifyStopInit;

    /**
     * ConnectThread holds this monitor while it opens the socket. CommunicationThread notifies on
     * it once it runs, to wake waitForOpen.
     */
    private final Object connectMonitor = new Object();

    /**
     * Blocks for at most three seconds, and only when a connection attempt exists but is not yet
     * up. A failed connect sends no notify, so the caller waits out the full timeout. It returns
     * the connection state at wake-up.
     */
    private boolean waitForOpen() {
        synchronized (connectMonitor) {
            if (connectThread != null && !isConnected()) {
                try {
                    connectMonitor.wait(3000); // 3 sec
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return isConnected();
        }
    }

    /**
     * Any previous connection is interrupted and closed first, so only the newest ConnectThread
     * owns the socket. The new thread opens the socket asynchronously, so callers must use
     * waitForOpen or isConnected before writing.
     */
    private void connect(String host, int port) {
        log(String.format(Locale.ENGLISH, "connect %s:%d", host, port));
        if (connectThread != null) {
            if (connectThread.communicationThread != null) {
                connectThread.communicationThread.interrupt();
            }
            connectThread.stopClient();
        }
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * Safe to call again because of the null check; submit's finally often runs it after write has
     * already disconnected. The reader is interrupted before the socket is closed, so its read
     * error is treated as a deliberate close and does not report a lost connection.
     */
    private void disconnect() {
        if (connectThread != null) {
            log("disconnect");
            if (connectThread.communicationThread != null) {
                connectThread.communicationThread.interrupt();
            }
            connectThread.stopClient();
            connectThread = null;
            this.notifyStopInit = false;
        }
    }

    /**
     * Opens one connection per request and always closes it after the reply, the timeout or an
     * error. It returns null if the socket does not come up within the wait.
     */
    private BerTLVParseResult submit(BerTLVRequest request) {
        // the request may carry credentials, so its content is not logged
        log("submit");
        if (!isConnected()) {
            connect(settings.getHost(), settings.getPort());
        }

        BerTLVParseResult result = null;
        // The reply arrives on CommunicationThread, and write blocks this caller until the reply
        // is handed over or 60 seconds pass.
        if (isConnected() || waitForOpen()) {
            try {
                result = connectThread.communicationThread.write(request);
            } finally {
                disconnect();
            }
        }
        return result;
    }

    /**
     * Guards the handoff of request and response between the thread calling write and the reader
     * thread.
     */
    private final Object IOMonitor = new Object();

    /**
     * Reads the socket on its own thread. It splits the incoming bytes into length-prefixed frames
     * and passes each parsed frame to the caller waiting in write.
     */
    private class CommunicationThread extends Thread {

        private Socket clientSocket;
        private InputStream input;
        private OutputStream output;
        private BerTLVRequest request;
        private BerTLVParseResult response;

        public CommunicationThread(Socket socket) throws IOException {
            this.clientSocket = socket;
            this.input = clientSocket.getInputStream();
            this.output = clientSocket.getOutputStream();
        }

        /**
         * Runs until interrupted. Reading starts only once a request has been set, and it then
         * continues for each later reply on this socket.
         */
        @Override
        public void run() {
            log("communication started");
            Message currentResponse = null;
            byte[] buffer = new byte[1024];
            int length;
            byte[] chunk;
            byte[] message = null;

            // Wakes any caller blocked in waitForOpen. Until ConnectThread leaves its synchronized
            // block, this thread cannot get the monitor, and by then the socket is connected and
            // communicationThread is set.
            synchronized (connectMonitor) {
                connectMonitor.notifyAll();
            }

            // Reports init finished only for a connection opened by start(), and clears the flag
            // so the report happens once.
            if (readerListener != null && notifyStopInit) {
                readerListener.onStopInit(true, null);
                notifyStopInit = false;
            }

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    synchronized (IOMonitor) {
                        while (request == null)
                            IOMonitor.wait();
                    }
                    // Polls every 50 ms rather than blocking in read. The three-second socket
                    // timeout therefore seldom fires, and the loop stays responsive to interrupts
                    // through sleep.
                    while (input.available() == 0) {
                        Thread.sleep(50);
                    }
                    length = input.read(buffer);
                    if (length <= 0) {
                        continue;
                    }

                    chunk = ArrayUtils.subarray(buffer, 0, length);
                    log("<< " + new String(chunk) + " [" + Utils.byteArrayToHexString(chunk).trim() + "]");

                    // A new frame first takes any bytes left over from the previous one. put
                    // returns what still exceeds this frame, or null once everything is used.
                    if (currentResponse == null) {
                        currentResponse = new Message();
                        if (message != null) {
                            message = currentResponse.put(message);
                        }
                    }
                    if (currentResponse != null) {
                        // bytes received beyond the current message are kept for the next one
                        byte[] next = currentResponse.put(chunk);
                        if (next != null) {
                            if (message == null) {
                                message = next;
                            } else if (message.length > 0) {
                                message = ArrayUtils.addAll(message, next);
                            }
                        }
                        // A complete frame is parsed without its two-byte prefix and handed to the
                        // writer. Clearing currentResponse makes the next chunk start a new frame.
                        if (currentResponse.isFinished()) {
                            BerTLVParseResult r = BerTLVTag.Parse(currentResponse.getContent());
                            synchronized (IOMonitor) {
                                response = r;
                                IOMonitor.notifyAll();
                            }
                            currentResponse = null;
                        } else {
                            Thread.sleep(50);
                        }
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt means a deliberate close. Clearing both fields and notifying
                // releases a caller waiting in write, which then sees a null response.
                synchronized (IOMonitor) {
                    request = null;
                    response = null;
                    IOMonitor.notifyAll();
                }
            } catch (Exception ex) {
                // Any other error, such as the socket being closed under a read, wakes the writer
                // in the same way. It also reports a lost connection, but only if this thread was
                // not interrupted on purpose.
                synchronized (IOMonitor) {
                    ex.printStackTrace();
                    if (readerListener != null && !isInterrupted()) { // a connection closed on purpose is not lost
                        readerListener.onConnectionChanged(false);
                    }
                    request = null;
                    response = null;
                    IOMonitor.notifyAll();
                    if (!isInterrupted())
                        disconnect();
                }
            }
        }

        /**
         * Holds IOMonitor while it sends, then waits, which releases the monitor so the reader can
         * store the response. If no response comes within 60 seconds, or the reader cleared it
         * after an error, the socket is closed and null is returned.
         */
        public BerTLVParseResult write(BerTLVRequest request) {
            BerTLVParseResult result = null;
            synchronized (IOMonitor) {
                try {
                    this.request = request;
                    this.response = null;
                    byte[] buf = buildRequest(request);
                    log(">> " + buf.length + " bytes");
                    output.write(buf);
                    IOMonitor.notifyAll();
                    // Checks before waiting, so a reply stored while the write was still in
                    // progress is not missed.
                    if (response == null)
                        IOMonitor.wait(60000); // 60 sec
                    if (response == null) {
                        disconnect();
                    } else {
                        result = response;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    disconnect();
                }
            }
            return result;
        }

        /**
         * Frames the TLV body with a two-byte big-endian length. For example, a 300-byte body is
         * sent as 0x01 0x2C followed by the 300 bytes, 302 bytes in all.
         */
        private byte[] buildRequest(BerTLVRequest request) {
            byte[] value = request.value();
            return ByteBuffer.allocate(value.length + 2) //
                    .order(ByteOrder.BIG_ENDIAN) //
                    .putShort((short) value.length) //
                    .put(value) //
                    .array();
        }

    }

    /**
     * Opens the socket off the caller's thread. On success it starts the CommunicationThread that
     * owns the streams.
     */
    private class ConnectThread extends Thread {

        private Socket clientSocket;
        private CommunicationThread communicationThread;
        private final String host;
        private final int port;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Holds connectMonitor for the whole attempt, so waitForOpen either waits for the notify
         * or finds the result already settled.
         */
        @Override
        public void run() {
            synchronized (connectMonitor) {
                try {
                    log("open socket " + host + ":" + port);
                    this.clientSocket = new Socket();
                    // The read timeout and the connect timeout are both three seconds, so an
                    // unreachable host fails within about that time.
                    clientSocket.setSoTimeout(3000); // socket timeout 3 sec
                    clientSocket.connect(new InetSocketAddress(host, port), 3000); // timeout connect 3 sec
                    log("socket ok");
                    if (readerListener != null && notifyStopInit) {
                        readerListener.onStartInit();
                    }

                    communicationThread = new CommunicationThread(clientSocket);
                    communicationThread.start();

                } catch (IOException ex) {
                    // A failure while the thread was interrupted is a deliberate stop and is
                    // neither reported nor followed by a disconnect.
                    ex.printStackTrace();
                    if (readerListener != null && !isInterrupted()) { // a connect stopped on purpose is not lost
                        readerListener.onConnectionChanged(false);
                    }
                    if (!isInterrupted())
                        disconnect();
                }
            }
        }

        /**
         * Closing the socket breaks off any pending connect or read on it with an exception, and
         * the interrupt set just before marks that exception as deliberate.
         */
        public void stopClient() {
            try {
                this.interrupt();
                if (clientSocket != null)
                    this.clientSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * The operation codes go in request tag 0x01, and the terminal must echo the same code in
     * reply tag 0x81.
     */
    private enum Operation {

        // Коды операций, которые могут быть указаны в запросе по тегу 1 (Operation)

        TR_PURCHASE("PUR", true), //  Purchase (оплата);
        TR_REFUND("REF", true), //  Refund (возврат);
        TR_VOID("VOI", true), //  Void (аннулирование последней транзакции);
        JOURNAL("JRN", true), //  Повторная печать последней транзакции;
        RDN("RDN", true), //  Сообщение о продаже или возврате кредита карты лояльности;

        SERVICE("SRV", false), //  Сервисная услуга;
        INFORM("INF", false), //  Информационное сообщение о состоянии произведённого отпечатка.
        DIALOG("DLG", false), //  Программный участок диалога, программное сообщение через СОМ- порт;
        ABORT("ABR", false); //  Неудачная транзакция.

        /**
         * Matches case-sensitively and returns null for an unknown code.
         */
        public static Operation FromCode(String Code) {
            for (Operation val : Operation.values()) {
                if (val.getCode().equals(Code)) {
                    return val;
                }
            }
            return null;
        }

        private String code;
        private boolean financial;

        Operation(String code, boolean financial) {
            this.code = code;
            this.financial = financial;
        }

        public String getCode() {
            return code;
        }

        public boolean isFinancial() {
            return financial;
        }
    }

    /**
     * Builds one reply frame from socket chunks: a two-byte big-endian length followed by that
     * many bytes of TLV data.
     */
    private class Message {

        byte[] content;
        /**
         * Stays -1 until at least two bytes have arrived to decode.
         */
        int length = -1;

        /**
         * Returns any bytes beyond the end of this frame, and returns null when it keeps them all
         * or is already finished. For example, with the prefix 0x00 0x10 the frame is 18 bytes, so
         * a 20-byte chunk keeps 18 bytes, returns the last 2 and is finished.
         */
        byte[] put(byte[] bytes) {
            if (isFinished()) {
                return null;
            }
            content = ArrayUtils.addAll(content, bytes);

            if (length == -1 && content != null && content.length > 1) {
                length = decodeLength(Utils.byteArrayToHexString(ArrayUtils.subarray(content, 0, 2)));
            }

            // Bytes past the prefix plus the body belong to the next frame, so they are cut off
            // and handed back.
            if (length >= 0 && content.length > length + 2) {
                byte[] result = ArrayUtils.subarray(content, length + 2, content.length);
                content = ArrayUtils.subarray(content, 0, length + 2);
                return result;
            }
            return null;
        }

        /**
         * Reads the two bytes as a signed short, so prefixes of 0x8000 or more decode as negative
         * and such a frame never reports finished.
         */
        int decodeLength(String hex) {
            return ByteBuffer.wrap(Utils.hexStringToByteArray(hex)) //
                    .order(ByteOrder.BIG_ENDIAN) //
                    .getShort() // length 2bytes -> short
                    ;
        }

        /**
         * Finished only when exactly the prefix plus the decoded body length is held.
         */
        boolean isFinished() {
            return content != null && content.length - 2 == length;
        }

        /**
         * Returns the body without its two-byte prefix, or null while the frame is still
         * incomplete.
         */
        byte[] getContent() {
            return isFinished() ? ArrayUtils.subarray(content, 2, content.length) : null;
        }

    }

    /**
     * Combines the code from tag 0x9B with the text from tag 0xA0, decoded as Windows-1251. For
     * example, code "12" and text "abc" give "12 abc". If the decode fails, the code alone is
     * returned, and the result is null when neither tag is present.
     */
    private String getErrorMessage(BerTLVParseResult r) {
        String errorCode = null, errorMsg = null;
        if (r.find(0x9B) != null) {
            errorCode = r.find(0x9B).getString();
        }
        if (r.find(0xA0) != null) {
            byte[] b_errorMsg = r.find(0xA0).getArray();
            if (b_errorMsg != null && b_errorMsg.length > 0) {
                try {
                    errorMsg = Charset.forName("cp1251").decode(ByteBuffer.wrap(b_errorMsg)).toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (errorCode != null) {
            if (errorMsg == null) {
                errorMsg = errorCode;
            } else {
                errorMsg = errorCode + " " + errorMsg;
            }
        }

        return errorMsg;
    }

    /**
     * Returns null when the reply has no tag 0x98, so a successful result can still carry no RRN.
     */
    private String getRrn(BerTLVParseResult r) {
        String rrn = null;
        BerTLVTag rrnTlv = r.find(0x98);
        if (rrnTlv != null) {
            rrn = rrnTlv.getString();
        }
        return rrn;
    }

}
