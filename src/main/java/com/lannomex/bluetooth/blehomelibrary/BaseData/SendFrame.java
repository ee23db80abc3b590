/*
 * Holds one queued packet: the protocol frame to send, the command byte its reply should carry,
 * and flags and names that let a packet store reply data or take data stored by earlier packets in
 * the same queue. Instances are filled through setters before queuing. Nothing here sends, checks
 * or links packets.
 */
package com.lannomex.bluetooth.blehomelibrary.BaseData;

/**
 * 队列中的一个发送包: 协议帧, 期望的返回命令, 以及帧之间传递的参数
 */
public class SendFrame {
    /**
     * Null until setProtocoldata is called, and the getter does not guard against that.
     */
    private LannomexProtocol protocoldata;
    private byte commandreturn;
    private boolean isend = false;//是否最后一包
    private boolean isresult = false;//是否保存返回参数
    private boolean iswaitparm = false;//是否需要前面包的参数
    private boolean iswaitrecv = true;//是否等待返回
    /**
     * The string fields start as empty strings, so their getters give "" rather than null until a
     * caller sets otherwise.
     */
    private String returntype = "";
    private String writeparmname = "";
    /**
     * Unlike the string fields, this array starts null until setWriteparm is called.
     */
    private byte[] writeparm;
    private String readparmname = "";
    private int readparmpos = 0;
    private String endreturn = "";//最后一包完成时返回的值

    public LannomexProtocol getProtocoldata() {
        return protocoldata;
    }

    public void setProtocoldata(LannomexProtocol protocoldata) {
        this.protocoldata = protocoldata;
    }

    public byte getCommandreturn() {
        return commandreturn;
    }

    public void setCommandreturn(byte commandreturn) {
        this.commandreturn = commandreturn;
    }

    public boolean isend() {
        return isend;
    }

    public void setIsend(boolean isend) {
        this.isend = isend;
    }

    public boolean isresult() {
        return isresult;
    }

    public void setIsresult(boolean isresult) {
        this.isresult = isresult;
    }

    public boolean iswaitparm() {
        return iswaitparm;
    }

    public void setIswaitparm(boolean iswaitparm) {
        this.iswaitparm = iswaitparm;
    }

    public boolean iswaitrecv() {
        return iswaitrecv;
    }

    public String getReturntype() {
        return returntype;
    }

    public void setReturntype(String returntype) {
        this.returntype = returntype;
    }

    public String getWriteparmname() {
        return writeparmname;
    }

    public void setWriteparmname(String writeparmname) {
        this.writeparmname = writeparmname;
    }

    public byte[] getWriteparm() {
        return writeparm;
    }

    public void setWriteparm(byte[] writeparm) {
        this.writeparm = writeparm;
    }

    public String getReadparmname() {
        return readparmname;
    }

    public void setReadparmname(String readparmname) {
        this.readparmname = readparmname;
    }

    public int getReadparmpos() {
        return readparmpos;
    }

    public void setReadparmpos(int readparmpos) {
        this.readparmpos = readparmpos;
    }

    public String getEndreturn() {
        return endreturn;
    }

    public void setEndreturn(String endreturn) {
        this.endreturn = endreturn;
    }
}
