/*
 * Serializable holder for one user's id, name, card and fingerprint counts, lock and limit flags
 * and verification number.
 */
package com.lannomex.bluetooth.anlockbluenewface;

import java.io.Serializable;

public class UserData implements Serializable {
    private Byte userid;

    private String username;

    private Byte cardnum;

    private Byte fingernum;

    private Boolean userlock;

    private Boolean limited=false;
    private byte verifyno=0;

    /**
     * Every boxed field starts non-null, so the getters return 0, false or an empty name until a
     * setter stores something else.
     */
    public UserData(){
        userid=(byte)0;
        cardnum=(byte)0;
        fingernum=(byte)0;
        username="";
        userlock=limited=false;
    }

    public Byte getUserid() {
        return userid;
    }

    public void setUserid(Byte userid) {
        this.userid = userid;
    }

    public String getUsername() {
        // Blank names come back as the literal text "null": for example "  " returns "null", while
        // " Ann " is returned untrimmed. username must not be null here, because trim is called on
        // it.
        if (username.trim().equals("")==true)
            return "null";
        else
            return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Byte getCardnum() {
        return cardnum;
    }

    public void setCardnum(Byte cardnum) {
        this.cardnum = cardnum;
    }

    public Byte getFingernum() {
        return fingernum;
    }

    public void setFingernum(Byte fingernum) {
        this.fingernum = fingernum;
    }

    public Boolean getUserlock() {
        return userlock;
    }

    public void setUserlock(Boolean userlock) {
        this.userlock = userlock;
    }

    public Boolean getLimited() {
        return limited;
    }
    /**
     * Takes a primitive, so limited cannot become null through this setter, unlike the Byte and
     * Boolean setters.
     */
    public void setLimited(boolean value){
        limited=value;
    }
    public void setVerifyno(byte value){
        verifyno=value;
    }
    public byte getVerifyno(){
        return verifyno;
    }
}
