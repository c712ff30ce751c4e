package ibox.pro.sdk.external.hardware.reader.qpos;

import android.content.Context;

import ibox.pro.sdk.external.hardware.reader.ReaderListener;

// INTERIM: waits for com.gardazo.xpos.QPOSService (part 10).
public class QPOSMiniHandler extends QPOSHandler {
    public QPOSMiniHandler(Context context, String address, ReaderListener listener, boolean usb) {
    }
}
