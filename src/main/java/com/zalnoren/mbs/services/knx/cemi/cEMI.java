/*
 * A frame in the common External Message Interface format: the message code in the first octet,
 * then the message itself.
 */
package com.zalnoren.mbs.services.knx.cemi;

public class cEMI {
    protected final byte[] frame;

    public cEMI(byte[] frame) {
        this.frame = frame.clone();
    }

    public int getMessageCode() {
        return frame[0] & 0xFF;
    }

    public byte[] toByteArray() {
        return frame.clone();
    }

    /** Formats length octets of bytes from offset as upper-case hex separated by spaces. */
    protected static String toHex(byte[] bytes, int offset, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                text.append(' ');
            }
            text.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return text.toString();
    }

    public String toString() {
        return String.format("cEMI 0x%02X: ", getMessageCode()) + toHex(frame, 0, frame.length);
    }
}
