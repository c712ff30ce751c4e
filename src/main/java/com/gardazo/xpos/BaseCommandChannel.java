/*
 * Base for a request/response link to a device: subclasses supply raw connect, close, read and
 * write, and this class turns raw reads into Packet objects and those into PosResponse results.
 * sendCommand writes a command's bytes, and receiveCommandWaitResult then reads the reply. While
 * the device answers with type CMD_DATA_WAIT it polls again, and while it answers with type 0x36
 * it asks for more pieces and joins them into one rebuilt packet. Each single read runs on a
 * short-lived background thread that stores its packet in volatile fields, while the caller checks
 * them once per millisecond sleep.
 */
package com.gardazo.xpos;

public abstract class BaseCommandChannel {
    private static final int DEFAULT = 0;
    private static final int RESET = 32;
    private static final int TIME_OUT = 37;
    private static final int CMD_DATA_WAIT = 35;
    private static final int STATE_READY = 1;
    private static final int CMD_GET_STATUS = 33;
    private static final int CMD_WRITE = 34;
    private static final int CMD_RESPONSE_CHUNK = 36;
    private static final int CMD_ERROR = 38;
    private static final int CMD_SUSPEND = 39;
    private static final int CMD_ABORT = 40;
    private static final int CMD_BUSY = 41;
    /**
     * Set by the reader thread once read() returns or throws; volatile so the polling loop in
     * receiveCommand sees the change.
     */
    private volatile boolean packetReceived = false;
    private boolean commandPending = false;
    /**
     * Checked by every wait loop on each pass; once true, the current wait stops and yields null.
     * setTimedOut is public, so code outside this class can end a wait early.
     */
    private boolean timedOut = false;
    /**
     * Added to every caller-given timeout in receiveCommandWaitResult; with a caller timeout of 3,
     * the first read may wait up to 8 seconds.
     */
    private int baseTimeoutSeconds = 5;
    private int timeout = 10;
    /**
     * Handed from the reader thread to receiveCommand; at the end of receiveCommandWaitResult it
     * is replaced by the joined packet.
     */
    private volatile Packet receivedPacket = null;


    public abstract boolean connect(String address);
    public abstract void close();
    public abstract byte[] read();
    public abstract void write(byte[] data);

    /**
     * Runs before each new reader thread starts, so a packet or timeout left from the previous
     * read cannot end the new wait at once.
     */
    private void clear() {

        setTimedOut(false);
        receivedPacket = null;
        setCommandPending(false);
        packetReceived = false;
    }

    public boolean getCommandPending() {
        return commandPending;
    }

    public void setCommandPending(boolean commandPending) {
        this.commandPending = commandPending;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean getTimedOut() {
        return timedOut;
    }

    public void setTimedOut(boolean timedOut) {
        this.timedOut = timedOut;
    }

    private Packet readPacket() {
        return new Packet(read());
    }

    private void writePacket(byte[] data) {
        write(data);
    }

    public void sendCommand(PosCommand command) {
        writePacket(command.getBytes());
    }

    /**
     * Reads one packet with a deadline of about timeout seconds. The countdown drops by one per 1
     * ms sleep, so a timeout of 5 allows 5000 passes. Wall time can run longer, since each sleep
     * lasts at least 1 ms. Returns null on timeout, on an empty or failed read, or on a bad
     * checksum. A bad checksum also sets commandPending, and a good one clears it.
     */
    private PosResponse receiveCommand(int timeout) {
        System.out.println("receiveCommand");
        PosResponse posResponse = null;
        clear();
        Thread t = new Thread(new PacketReader());
        t.start();
        // With a timeout of 0, tie starts at 0 and goes negative before the check, so only a
        // packet or the timed-out flag ends this loop.
        int tie = timeout*1000;
        while (!packetReceived) {
            tie--;
            sleepMillis(1);
            if (tie == 0 || getTimedOut()) {
                System.out.println("[Vpos] receiveCommand: timeout: " + getTimedOut()+", tie: " + tie);
                setTimedOut(true);
                // Interrupting and joining waits for run() to finish, so no reader thread is still
                // alive to overwrite receivedPacket during the next read.
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                System.out.println("--------------receiveCommand-----------");
                return null;
            }
        }
        // packetReceived is also set when read() throws, and clear() nulled the field first, so
        // receivedPacket can be null here.
        if (receivedPacket ==null || receivedPacket.getBytes().length == 0) {
            System.out.println("pppp");
            return null;
        }

        if (receivedPacket.isChecksumValid()) {
            posResponse = new PosResponse(receivedPacket);
            setCommandPending(false);
        } else {
            setCommandPending(true);
        }
        System.out.println("uc:" + posResponse);
        return posResponse;
    }

    /**
     * Collects a complete reply after a command was sent; the first read gets timeout +
     * baseTimeoutSeconds. While the reply type is CMD_DATA_WAIT, it sends a poll and reads again.
     * If a poll gets no answer, it sends one more command with parameter 0x02, reads with a
     * 2-second limit and returns that result. A reply of type 0x36 starts a chunk loop that
     * appends each piece into a 20480-byte buffer and ends on a reply of any other type. Any
     * exception returns whatever response1 holds at that point.
     */
    public PosResponse receiveCommandWaitResult(int timeout) {
        System.out.println("receiveCommandWaitResult" + timeout);
        PosResponse response1 = null;
        try {
            response1 = receiveCommand(baseTimeoutSeconds + timeout);
            if (response1 == null && response1 == null) {
                return null;
            }
            setTimedOut(false);
            // The loop's own countdown drops by one per pass, but each pass also blocks inside
            // receiveCommand, so real time can far exceed this many milliseconds.
            int tie = (timeout+ baseTimeoutSeconds)*1000;
            byte[] bytes;
            byte cmdClass;
            byte cmdCode;

            while (response1.getType() == CMD_DATA_WAIT) {
                tie--;
                sleepMillis(1);
                if (tie == 0 || getTimedOut()) {
                    response1 = null;
                    break;
                }
                // a send or receive that throws leaves no response to return
                response1 = null;
                // Poll with parameter 0x0f. Its reply gets baseTimeoutSeconds + 13 seconds, which
                // is 18 with the default.
                sendCommand(new PosCommand(0x22, 0x00, 0, 0x0f));
                response1 = receiveCommand(baseTimeoutSeconds + 13);
                if(response1 == null) {
                    sendCommand(new PosCommand(0x22, 0x00, 0, 0x02));
                    response1 = receiveCommand(2);
                    break;
                }
            }
            // Only a type 0x36 reply goes on to the chunk loop; a null or any other type is
            // returned as it is.
            if (response1 == null || response1.getType() != 0x36) {
                return response1;
            }
            cmdClass = response1.getCmdClass();
            cmdCode = response1.getCmdCode();
            // The joined result is capped at 20480 bytes, and a first piece longer than that
            // yields null.
            bytes = new byte[20480];
            if (response1.length() > bytes.length) {
                return null;
            }
            System.arraycopy(response1.subBytes(0, response1.length()), 0, bytes, 0, response1.length());
            // lenth is the buffer's fill level and the offset where the next piece is appended.
            int lenth = response1.length();
            System.out.println("Vpos: read>>: " + ByteUtils.byteArray2Hex(response1.subBytes(0, response1.length())));
            // The chunk loop gets its own 15000 passes, independent of the caller's timeout.
            tie = 15000;
            while (response1 != null && response1.getType() == 0x36) {
                tie--;
                sleepMillis(1);
                if (tie == 0 || getTimedOut()) {
                    response1 = null;
                    break;
                }
                // a send or receive that throws leaves no response to return
                response1 = null;
                sendCommand(new PosCommand(0x36, 0x00, 0, 0xf));
                response1 = receiveCommand(baseTimeoutSeconds + 15);
                if (response1!=null) {
                    // A piece that would overflow the buffer ends collection with null.
                    if (response1.length() > bytes.length - lenth) {
                        response1 = null;
                        break;
                    }
                    // Every non-null reply is appended, including the final one whose type is no
                    // longer 0x36 and which ends the loop.
                    System.arraycopy(response1.subBytes(0, response1.length()), 0, bytes, lenth, response1.length());
                    lenth = lenth + response1.length();
                }
            }
            // Non-null only when the loop ended on a reply of another type; a timeout, a missed
            // reply or an overflow leaves null, which is returned.
            if (response1 != null) {
                byte[] tmpbyte = new byte[lenth];
                System.arraycopy(bytes, 0, tmpbyte, 0, lenth);
                // The packet is sized for the full 20480-byte capacity, not lenth, so zero bytes
                // lie between the data and the checksum in the last byte.
                receivedPacket = new Packet(20480);
                receivedPacket.setType((byte) CMD_RESPONSE_CHUNK);
                receivedPacket.setCmdClass(cmdClass);
                receivedPacket.setCmdCode(cmdCode);
                receivedPacket.setCmdParam((byte) 0x0f);
                receivedPacket.setData(tmpbyte);
                receivedPacket.updateChecksum();
                return new PosResponse(receivedPacket);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response1;
    }

    /**
     * Performs one blocking read off the caller's thread so receiveCommand can enforce its
     * deadline. It sets packetReceived even when reading throws, so the caller stops waiting and
     * finds receivedPacket null.
     */
    private class PacketReader implements Runnable {
        @Override
        public void run() {
            System.out.println("run========");
            try {
                receivedPacket = readPacket();
                packetReceived = true;
                System.out.println("p"+receivedPacket+" receivePacketOk:"+packetReceived);
            } catch (Exception e) {
                e.printStackTrace();
                packetReceived = true;
            }
        }
    }

    /**
     * Sleep interruption is printed and swallowed; since Thread.sleep clears the interrupt status
     * when it throws, the calling loop simply carries on.
     */
    private static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
