/*
 * Holds a TTK terminal's login and address as chained setters. Equality and hashing cover all five
 * fields, so two instances with the same values are interchangeable as map keys.
 */
package ibox.pro.sdk.external.hardware.reader.ttk;

import ibox.pro.sdk.external.hardware.reader.ISettings;

/**
 * Login and address of a TTK terminal. No host or port is set until the caller gives one.
 */
public class Settings implements ISettings {

    private String email;
    private String password;
    private String posID;
    private String host;
    /**
     * Stays 0 until setPort is called.
     */
    private int port;

    public String getEmail() {
        return email;
    }

    public Settings setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Settings setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPosID() {
        return posID;
    }

    public Settings setPosID(String posID) {
        this.posID = posID;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Settings setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public Settings setPort(int port) {
        this.port = port;
        return this;
    }

    @Override
    public int hashCode() {
        // Settings that are equal build the same joined string, so the hash agrees with equals.
        // Null fields print as "null".
        return (email + ":" + password + ":" + posID + ":" + host + ":" + port).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Settings)) {
            return false;
        }
        Settings other = (Settings) obj;
        return same(email, other.email) && same(password, other.password) && same(posID, other.posID)
                && same(host, other.host) && port == other.port;
    }

    /**
     * Compares with nulls allowed: two nulls match, and a null never matches text.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
