/*
 * Stand-in for a KNX interface driver (a device, not rebuilt here). It is registered as a
 * DataLink service by ConsoleHost. connect and disconnect change its connection state and refuse
 * to do so twice; reset restarts the interface, which comes back disconnected. dataRequest
 * refuses a frame while not connected; otherwise the bus confirms it: the frame comes back as an
 * L_Data.con, posted through EventAdmin as a FrameEvent with the property "frame".
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerData.DataLink;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class KnxDriverStub implements DataLink {
    static final String FRAME_TOPIC = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";
    private static final byte L_DATA_CON = 0x2E;

    private final BundleContext context;
    private final int emiType;
    private final boolean groupCache;
    private volatile boolean connected;

    public KnxDriverStub(BundleContext context, int emiType, boolean groupCache) {
        this.context = context;
        this.emiType = emiType;
        this.groupCache = groupCache;
    }

    public int getEMIType() {
        return emiType;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isGroupCacheEnabled() {
        return groupCache;
    }

    public synchronized void connect() {
        if (connected) {
            throw new IllegalStateException("Already connected");
        }
        connected = true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        connected = false;
    }

    public synchronized void reset() {
        connected = false;
    }

    public void dataRequest(cEMI frame) {
        if (!connected) {
            throw new IllegalStateException("Not connected");
        }
        byte[] bytes = frame.toByteArray();
        bytes[0] = L_DATA_CON;
        ServiceReference ref = context.getServiceReference(EventAdmin.class.getName());
        if (ref == null) {
            throw new IllegalStateException("No EventAdmin service");
        }
        ((EventAdmin)context.getService(ref)).postEvent(
            new Event(FRAME_TOPIC, Map.of("frame", new L_Data_cEMI(bytes))));
        context.ungetService(ref);
    }
}
