/*
 * A cEMI L_Data frame: message code (L_Data.req 0x11, L_Data.con 0x2E, L_Data.ind 0x29), the
 * additional info length and info, Ctrl1, Ctrl2, source and destination addresses, the length of
 * the data after the TPCI, then TPCI, APCI and data.
 */
package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;

public class L_Data_cEMI extends cEMI {
    public L_Data_cEMI(byte[] frame) {
        super(frame);
    }

    /** Offset of Ctrl1, after the message code, the additional info length and the info. */
    private int base() {
        return 2 + (frame[1] & 0xFF);
    }

    private int word(int offset) {
        return ((frame[offset] & 0xFF) << 8) | (frame[offset + 1] & 0xFF);
    }

    public int getSource() {
        return word(base() + 2);
    }

    public int getDestination() {
        return word(base() + 4);
    }

    public boolean isGroupDestination() {
        return (frame[base() + 1] & 0x80) != 0;
    }

    public String toString() {
        int base = base();
        int length = frame[base + 6] & 0xFF;
        int apci = ((frame[base + 7] & 0x03) << 8) | (frame[base + 8] & 0xFF);
        String message;
        switch (getMessageCode()) {
            case 0x11 : message = "L_Data.req"; break;
            case 0x2E : message = "L_Data.con"; break;
            case 0x29 : message = "L_Data.ind"; break;
            default : message = String.format("L_Data 0x%02X", getMessageCode());
        }
        String service;
        switch (apci >> 6) {
            case 0 : service = "GroupValue_Read"; break;
            case 1 : service = "GroupValue_Response"; break;
            case 2 : service = "GroupValue_Write"; break;
            default : service = String.format("APCI 0x%03X", apci);
        }
        String text = message
            + " from " + KnxUtil.toString(getSource(), 3, '.', false)
            + " to " + KnxUtil.toString(getDestination(), 3, isGroupDestination() ? '/' : '.', isGroupDestination())
            + " " + service;
        if (apci >> 6 == 0) {
            return text;
        }
        // One octet after the TPCI means the value sits in the APCI's 6 low bits.
        return text + " data: " + (length == 1
            ? toHex(new byte[] {(byte)(apci & 0x3F)}, 0, 1)
            : toHex(frame, base + 9, length - 1));
    }
}
