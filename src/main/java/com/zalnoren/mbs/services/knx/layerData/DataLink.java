/*
 * The data link layer of a KNX interface, registered as a service by each interface driver with
 * the properties service.pid and driver.type.
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

public interface DataLink {
    /** The interface's EMI type: 257 for EMI1, 513 for EMI2, 1025 for cEMI. */
    int getEMIType();

    boolean isConnected();

    boolean isGroupCacheEnabled();

    void connect() throws Exception;

    void disconnect() throws Exception;

    void reset() throws Exception;

    /** Sends the frame to the bus; the frames that come back are posted as FrameEvents. */
    void dataRequest(cEMI frame) throws Exception;
}
