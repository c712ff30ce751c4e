// Stand-in for the terminal's own barcode scanner service, a host part that is not rebuilt here:
// the provider calls it answers (trigger, enable / disable, parameters), with the scanner's state.
package device.scanner;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class TerminalScanner extends ContentProvider {
    public volatile boolean enabled = true;
    public volatile boolean triggerPressed;
    public final Map<Integer, String> params = new HashMap<>();

    @Override
    public boolean onCreate() {
        params.put(503, "Level");
        params.put(572, "0");
        params.put(573, "1");
        params.put(574, "0");
        return true;
    }

    /** Answers "result" 0, or -35 when the scanner is disabled or the parameter unknown. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle reply = new Bundle();
        int result = 0;
        switch (method) {
            case "enable":
                enabled = true;
                break;
            case "disable":
                enabled = false;
                triggerPressed = false;
                break;
            case "press":
                if (enabled) {
                    triggerPressed = true;
                } else {
                    result = -35;
                }
                break;
            case "release":
                if (triggerPressed || "force".equals(arg)) {
                    triggerPressed = false;
                } else {
                    result = -35;
                }
                break;
            case "set":
                if (params.containsKey(Integer.parseInt(arg)) && extras != null) {
                    params.put(Integer.parseInt(arg), extras.getString("value"));
                } else {
                    result = -35;
                }
                break;
            case "get":
                if (params.containsKey(Integer.parseInt(arg))) {
                    reply.putString("value", params.get(Integer.parseInt(arg)));
                } else {
                    result = -35;
                }
                break;
            default:
                result = -35;
                break;
        }
        reply.putInt("result", result);
        return reply;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
