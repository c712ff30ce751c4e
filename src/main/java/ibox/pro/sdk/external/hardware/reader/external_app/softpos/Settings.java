/*
 * Holds the login and access code that the softpos reader sends as authorization extras with each
 * request. It has chained setters, a hook that lets an AccessCode entry in custom reader
 * parameters override the access code, and value-based equality over both fields.
 */
package ibox.pro.sdk.external.hardware.reader.external_app.softpos;

import android.support.annotation.Nullable;

import ibox.pro.sdk.external.hardware.reader.ISettings;

import java.util.Hashtable;

public class Settings implements ISettings {

    private String login;
    private String accessCode;

    public String getLogin() {
        return login;
    }

    public Settings setLogin(String login) {
        this.login = login;
        return this;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public Settings setAccessCode(String accessCode) {
        this.accessCode = accessCode;
        return this;
    }

    /**
     * Only the AccessCode key is read. The value goes through String.valueOf, so a non-string
     * value such as the number 1234 becomes "1234". A null map or a missing key leaves the current
     * access code unchanged.
     */
    public void updateFromCustomParams(Hashtable<String, Object> customParams) {
        if ((customParams != null) && customParams.containsKey("AccessCode"))
            setAccessCode(String.valueOf(customParams.get("AccessCode")));
    }

    /**
     * Hashes the concatenation of both fields, so a null field contributes the text "null".
     * Objects that equals() treats as equal therefore hash alike.
     */
    @Override
    public int hashCode() {
        String data = login + accessCode;
        return data.hashCode();

    }

    @Override
    public boolean equals(@Nullable Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj == this)
                result = true;
            else if (obj instanceof Settings) {
                Settings other = (Settings) obj;
                if (other.login == null ? login != null : !other.login.equals(login))
                    result = false;
                else if (other.accessCode == null)
                    result = accessCode == null;
                else result = other.accessCode.equals(accessCode);
            }
        }
        return result;
    }
}
