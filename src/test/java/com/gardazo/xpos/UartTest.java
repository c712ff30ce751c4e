/*
 * Runs QPOSService over UartChannel against a CardTerminal reached through a real pseudo-terminal.
 * A python relay opens the pty and prints the slave's device path. The test reads that path, hands
 * the relay's other streams to the terminal, and connects the channel singleton to the path.
 */
package com.gardazo.xpos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Hashtable;

import devices.CardTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The UART channel on a serial device file: a pseudo-terminal, whose other side a small python
 * relay passes to the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
    /**
     * The relay puts the slave side in raw mode so bytes pass unchanged and writes the slave path
     * and a newline first. It then copies pty master output to stdout and stdin to the master, and
     * stops when stdin reaches end of file.
     */
    private static final String RELAY = "import os,pty,select,tty\n"
            + "m,s=pty.openpty();tty.setraw(s);os.write(1,(os.ttyname(s)+'\\n').encode())\n"
            + "while True:\n"
            + " r=select.select([m,0],[],[])[0]\n"
            + " if m in r: os.write(1,os.read(m,4096))\n"
            + " if 0 in r:\n"
            + "  d=os.read(0,4096)\n"
            + "  if not d: break\n"
            + "  os.write(m,d)\n";
    private Process relay;
    private CardTerminal terminal;

    @Before
    public void setUp() throws Exception {
        relay = new ProcessBuilder("python3", "-c", RELAY).start();
        InputStream fromRelay = relay.getInputStream();
        StringBuilder tty = new StringBuilder();
        // The path is read byte by byte up to the newline before serve() takes the stream;
        // otherwise the terminal would receive the path as data.
        for (int c = fromRelay.read(); c != '\n'; c = fromRelay.read()) tty.append((char) c);
        terminal = new CardTerminal();
        terminal.serve(fromRelay, relay.getOutputStream());
        UartChannel.getInstance().connect(tty.toString());
    }

    @After
    public void tearDown() {
        UartChannel.getInstance().close();
        relay.destroy();
    }

    @Test
    public void posIdOverTheSerialDevice() {
        Calls calls = new Calls();
        QPOSService pos = new QPOSService(RuntimeEnvironment.getApplication(), UartChannel.getInstance());
        pos.initListener(calls.listener(QPOSService.QPOSServiceListener.class));
        assertTrue(pos.connect(UartChannel.getInstance().getDeviceAddress()));
        pos.getQposId(5);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> id = (Hashtable<String, String>) calls.await("onQposIdResult", 10)[1];
        assertEquals(terminal.posId, id.get("posId"));
    }
}
