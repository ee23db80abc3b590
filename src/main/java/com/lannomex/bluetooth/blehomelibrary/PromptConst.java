/*
 * Integer prompt codes. 100 and 105 mark the card and finger groups, card prompts 101 to 104
 * follow the first, and finger prompts 106 and 107 follow the second.
 */
package com.lannomex.bluetooth.blehomelibrary;

public class PromptConst {
    public static final int PROMPT_TYPE_CARD = 100;
    public static final int PROMPT_CARD_PUTCARD = 101;
    public static final int PROMPT_CARD_ADDSUCCESS = 102;
    public static final int PROMPT_CARD_REGISTERED = 103;
    public static final int PROMPT_CARD_REGISTERFILE = 104;
    public static final int PROMPT_TYPE_FINGER = 105;
    public static final int PROMPT_FINGER_PUTFINGER = 106;
    public static final int PROMPT_FINGER_ADDSUCCESS = 107;

}
