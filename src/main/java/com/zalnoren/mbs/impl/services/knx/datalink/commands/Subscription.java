/*
 * Holds one frame-event filter created by the subscribe command and decides through matchEvent
 * whether a KNX frame event belongs to it. The constructor parses the group address into an exact
 * numeric address. When parsing fails, it keeps the text before or after the first star as a
 * prefix or suffix. matchEvent then compares the frame's destination numerically or as formatted
 * text, and a null ga matches everything.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;

import org.osgi.service.event.Event;

class Subscription {
    /**
     * Shared by all instances and changed only under the class lock in getNextSubscriptionId, so
     * ids are unique and start at 1.
     */
    private static int subscriptionId = 0;
    
    String id;    
    String driver;
    String ga;
    private int address;
    private String before, after;
    
    public Subscription(String groupAddress, String driver) {
        super();
        this.id = getNextSubscriptionId();
        this.driver = driver;
        // The three all-star forms become null, which matchEvent treats as matching every event.
        this.ga = !"*".equals(groupAddress) && !"*/*/*".equals(groupAddress) && !"*.*.*".equals(groupAddress) ? groupAddress : null;
        try {            
            this.address = KnxUtil.toAddress(groupAddress, groupAddress.indexOf('/') != -1 ? '/' : '.');    
        } catch (Exception e) {
            int i = groupAddress.indexOf('*');
            after = i == 0 ? groupAddress.substring(i + 1) : "";
            before = i > 0 ? groupAddress.substring(0, i) : "";
            address = -1;
        }
    }
    
    private static synchronized String getNextSubscriptionId() {
        return String.valueOf(++subscriptionId);
    }
    
    public boolean matchEvent(Event event) {        
        if (ga == null) {
            return true;
        }
        
        cEMI cemi = (cEMI)event.getProperty("frame");
        // For a filtered subscription, a frame that is not L_Data never matches.
        if (!(cemi instanceof L_Data_cEMI)) {
            return false;
        }
        
        int address = ((L_Data_cEMI)cemi).getDestination();               
        
        if (this.address != -1) {
            return address == this.address;
        }
        
        String destinationText = KnxUtil.toString(
                    address, 
                    3, 
                    ga.indexOf('/') != -1 ? '/' : '.',
                    true);
        
        return 
            destinationText.startsWith(before) && 
            destinationText.endsWith(after); 
    }
}
