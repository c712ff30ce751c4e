/*
 * Holds one session's login email and password, instance name, processing host with its trust
 * flag, and latest auth result. clear resets every field, and assignFrom copies every field from
 * another instance, sharing its auth result object rather than duplicating it.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIAuthResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

final class SessionData implements Serializable {
    private static final long serialVersionUID = 8273506042331361426L;

    private String email;
    private String password;
    private String processing;
    private APIAuthResult authResult;
    private String instance;
    private boolean isHostTrusted;

    void clear() {
        email = null;
        password = null;
        processing = null;
        authResult = null;
        instance = null;
        isHostTrusted = false;
    }

    void assignFrom(SessionData sessionData) {
        email = sessionData.email;
        password = sessionData.password;
        processing = sessionData.processing;
        authResult = sessionData.authResult;
        instance = sessionData.instance;
        isHostTrusted = sessionData.isHostTrusted;
    }

    void setEmail(String email) {
        this.email = email;
        // An email containing colons is split: the first part becomes the email and the second the
        // instance. "name:shop" gives email "name" and instance "shop", "name:" gives instance
        // null, and any parts after a second colon are dropped.
        if (email != null && email.contains(":")) {
            String[] parts = email.split(":");
            this.email = parts[0];
            instance = parts.length > 1 ? parts[1] : null;
        } else
            instance = null;
    }

    String getEmail() {
        return email;
    }

    void setPassword(String password) {
        this.password = password;
    }

    String getPassword() {
        return password;
    }

    void setProcessing(String processing, boolean isHostTrusted) {
        this.processing = processing;
        this.isHostTrusted = isHostTrusted;
    }

    String getProcessing() {
        return processing;
    }

    /**
     * Both the email and the password must be non-null and non-empty.
     */
    boolean hasAccountData() {
        return email != null && email.length() > 0 && password != null && password.length() > 0;
    }

    APIAuthResult getAuthResult() {
        return authResult;
    }

    void setAuthResult(APIAuthResult authResult) {
        this.authResult = authResult;
    }

    boolean isHostTrusted() {
        // The host counts as trusted only when the flag was set together with a non-empty
        // processing value.
        return StringUtils.isNotEmpty(processing) && isHostTrusted;
    }

    String getInstance() {
        return instance;
    }
}
