/*
 * Records every method call made on a proxy listener as an array holding the method name and then
 * its arguments, and lets a test wait for a named call. Listener threads append under the calls
 * lock and notify waiters. await reads forward from a shared cursor, so each recorded call is
 * consumed by at most one await, and later awaits see only calls after the last match.
 */
package com.gardazo.xpos;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Records the calls made on a listener interface; await() takes them in order. */
class Calls {
    final List<Object[]> calls = new ArrayList<Object[]>();
    private int next = 0;

    <T> T listener(Class<T> type) {
        // The handler returns null for every method, so the listener's methods serve only as
        // notifications.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            synchronized (calls) {
                Object[] call = new Object[(args == null ? 0 : args.length) + 1];
                call[0] = m.getName();
                if (args != null) System.arraycopy(args, 0, call, 1, args.length);
                calls.add(call);
                calls.notifyAll();
            }
            return null;
        }));
    }

    /** the arguments of the next call named name; calls before it are skipped */
    Object[] await(String name, long seconds) {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper run only when Robolectric idles it, so a caller
            // on that thread would otherwise never see them.
            if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                while (next < calls.size()) {
                    Object[] c = calls.get(next++);
                    if (c[0].equals(name)) return c;
                }
                try {
                    // The 20 ms wait bounds each round, so the deadline and the looper are checked
                    // again even when no call arrives.
                    calls.wait(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        fail("no " + name + " within " + seconds + " s; calls: " + names());
        return null;
    }

    String names() {
        StringBuilder sb = new StringBuilder();
        synchronized (calls) {
            // onError calls also show their first argument, for example "onError(TIMEOUT) ", so a
            // failure message or a contains check can name the error.
            for (Object[] c : calls) sb.append(c[0]).append(c[0].equals("onError") ? "(" + c[1] + ")" : "").append(' ');
        }
        return sb.toString();
    }
}
