package com.zebra.rfid.api3;

/**
 * This parameter specifies the start trigger used during the tag access operation execution.<p/>
 */
public class START_TRIGGER_TYPE {

    /**
     * Ordinal :0<p/>
     * Trigger immediately
     */
    public static final START_TRIGGER_TYPE START_TRIGGER_TYPE_IMMEDIATE = new START_TRIGGER_TYPE ("START_TRIGGER_TYPE_IMMEDIATE", 0); ///<Immediate trigger

    /**
     * Ordinal :1<p/>
     * Periodic
     */
    public static final START_TRIGGER_TYPE START_TRIGGER_TYPE_PERIODIC = new START_TRIGGER_TYPE ("START_TRIGGER_TYPE_PERIODIC", 1); ///<Periodic trigger

    /**
     * Ordinal :2<p/>
     * GPI trigger
     */
    static final START_TRIGGER_TYPE triggerTypeGpi = new START_TRIGGER_TYPE ("START_TRIGGER_TYPE_GPI", 2); ///<GPI trigger

    /**
     * Ordinal :3<p/>
     * When we want to trigger in accordance with an external event
     */
    public static final START_TRIGGER_TYPE START_TRIGGER_TYPE_HANDHELD = new START_TRIGGER_TYPE ("START_TRIGGER_TYPE_HANDHELD", 3); ///<Handheld trigger

    private final String name;
    @Override
    public String toString() {
        return name;
    }
    public final int ordinal;

    /**
     * Private, so these four constants are the only instances. The GPI one (ordinal 2) is
     * package-private and cannot be seen outside this package.
     */
    private START_TRIGGER_TYPE(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }
    /**
     * An int overload that compares only the ordinal. There is no lookup from an int back to a
     * constant in this class.
     */
    public boolean equals (int x){
        if (x == ordinal)
        {
            return true;
        }
        return false;
    }
    public int getValue() { return ordinal; }
}
