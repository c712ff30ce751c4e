package com.rscja.deviceapi.entity;

/**
 * One tag as the reader reported it; every field is the text form (hex for PC, EPC, TID and USER).
 */
public class UHFTAGInfo {

    private String pc;
    private String epc;
    private String tid;
    private String user;
    private String rssi;
    private String ant;

    public String getEPC() {
        return epc;
    }

    public void setEPC(String epc) {
        this.epc = epc;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setAnt(String ant) {
        this.ant = ant;
    }
}
