/*
 * Application layer group services: builds the cEMI L_Data.req frames for A_GroupValue_Read and
 * A_GroupValue_Write, sent from source 0.0.0 to a group address with hop count 6. priority is
 * the KNX frame priority (0 system, 1 normal, 2 urgent, 3 low); ackRequest sets the Ctrl1 bit
 * that asks the link layer for an acknowledgement.
 */
package com.zalnoren.mbs.services.knx.layerApp;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

public final class MulticastService {
    private static final int GROUP_VALUE_READ = 0x000;
    private static final int GROUP_VALUE_WRITE = 0x080;

    private MulticastService() {
    }

    public static L_Data_cEMI A_GroupValue_Read(int ga, int priority, boolean ackRequest) {
        return frame(ga, priority, GROUP_VALUE_READ, new byte[0], ackRequest);
    }

    /** Writes a value of up to 6 bits, carried in the APCI's low bits. */
    public static L_Data_cEMI A_GroupValue_Write(int ga, int priority, int value, boolean ackRequest) {
        return frame(ga, priority, GROUP_VALUE_WRITE | (value & 0x3F), new byte[0], ackRequest);
    }

    /** Writes the data octets after the APCI. */
    public static L_Data_cEMI A_GroupValue_Write(int ga, int priority, byte[] data, boolean ackRequest) {
        return frame(ga, priority, GROUP_VALUE_WRITE, data, ackRequest);
    }

    private static L_Data_cEMI frame(int ga, int priority, int apci, byte[] data, boolean ackRequest) {
        byte[] frame = new byte[11 + data.length];
        frame[0] = 0x11;                                   // L_Data.req
        frame[1] = 0x00;                                   // no additional info
        // Standard frame, do not repeat, broadcast, priority, acknowledge request.
        frame[2] = (byte)(0xB0 | (priority & 0x03) << 2 | (ackRequest ? 0x02 : 0x00));
        frame[3] = (byte)0xE0;                             // group destination, hop count 6
        frame[4] = 0x00;                                   // source 0.0.0
        frame[5] = 0x00;
        frame[6] = (byte)(ga >> 8);
        frame[7] = (byte)ga;
        frame[8] = (byte)(1 + data.length);                // octets after the TPCI
        frame[9] = (byte)((apci >> 8) & 0x03);             // TPCI: data group, APCI high bits
        frame[10] = (byte)apci;
        System.arraycopy(data, 0, frame, 11, data.length);
        return new L_Data_cEMI(frame);
    }
}
