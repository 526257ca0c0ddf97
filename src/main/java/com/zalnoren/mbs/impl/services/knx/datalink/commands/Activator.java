/*
 * Publishes one KNXAccessCommands object while the bundle is active, both as a console command
 * group and as an event handler for KNX frame events. start keeps the context and registers the
 * object. stop unregisters it, then closes it so its DataLink tracker is released.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import com.zalnoren.util.pcommands.PluggableCommands;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class Activator implements BundleActivator, Constants {
    private static final String[] SERVICES = {
        PluggableCommands.class.getName(),
        EventHandler.class.getName()};

    private BundleContext context;
    private KNXAccessCommands knxAccessCommands;
    private ServiceRegistration knxAccessCommandsReg;
    
    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public final void start(BundleContext context) throws Exception {
        this.context = context;
        registerService();
    }

    /* (non-Javadoc)
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {        
        unregisterService();
        this.context = null;
    }    
    
    private void registerService() {
        // Skips registration when one is already held, so a repeated call does not create a second
        // commands object.
        if (knxAccessCommandsReg == null) {
            Hashtable hashtable = new Hashtable(5);
            // Limits delivered events to this one topic; handleEvent and Subscription read the
            // frame property of these events.
            hashtable.put(EventConstants.EVENT_TOPIC, new String[] {"com/zalnoren/mbs/services/knx/layerData/FrameEvent"});
            knxAccessCommands = new KNXAccessCommands(context);
            hashtable.put("group", knxAccessCommands.getGroupName());
            hashtable.put("description", knxAccessCommands.getGroupHelpMessage());            
            // The same object is published under both interface names, so console commands and
            // incoming events share one subscription map.
            knxAccessCommandsReg = context.registerService(SERVICES, knxAccessCommands, hashtable);
        }        
    }
    
    private void unregisterService() {
        // Unregistering comes first, so no command or event reaches the object after its tracker
        // is closed below.
        if (knxAccessCommandsReg != null) {
            knxAccessCommandsReg.unregister();
            knxAccessCommandsReg = null;    
        }
        if (knxAccessCommands != null) {
            knxAccessCommands.close();
            knxAccessCommands = null;
        }
    }
}
