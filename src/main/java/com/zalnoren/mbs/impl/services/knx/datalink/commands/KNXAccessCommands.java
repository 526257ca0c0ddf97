/*
 * Provides console commands for KNX DataLink drivers: listing, connecting, disconnecting and
 * resetting them, sending group value reads and writes, and managing frame-event subscriptions.
 * executeCommand sends each command name or alias to a private handler. Handlers that act on a
 * driver resolve it through getDataLink, using a ServiceTracker opened in the constructor.
 * Subscriptions live in a map keyed by generated id; subscribe fills it, unsubscribe empties it,
 * and handleEvent tests incoming frame events against it and prints matches to standard output.
 * close drops the tracker, so it belongs after the object is unregistered.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;
import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class KNXAccessCommands implements PluggableCommands, EventHandler {
    public static final String GROUP_NAME = "knx";
    public static final String HELP = "This group enables KNX driver commands";    

    private static final String LINE_SEPARATOR = "-------------------------------------------------------------------------------------";
    /**
     * Order matters because writeGroupValue uses the matched index as the type code: bool 0, int8
     * to uint32 1 to 6, float16 7, float32 8, raw 9, control 10. parseValue's cases rely on these
     * codes.
     */
    private static final String[] TYPES = {
        "bool",
        "int8",
        "uint8",
        "int16",
        "uint16",
        "int32",
        "uint32",
        "float16",
        "float32",
        "raw",
        "control"
    };

    /**
     * Tracks the registered DataLink services; close sets it to null, after which the command
     * handlers cannot be used.
     */
    private ServiceTracker tracker;	
    /**
     * Maps a subscription id string to its Subscription; read by handleEvent and changed by the
     * subscribe and unsubscribe commands, all three synchronized on this object.
     */
    private HashMap subscriptions;

    public KNXAccessCommands(BundleContext context) {
    	tracker = new ServiceTracker(
    		context, 
    		DataLink.class.getName(), 
    		null);
        // Opening here means drivers registered before this object was created are already tracked
        // when the first command runs.
        tracker.open();
        subscriptions = new HashMap();
    }
    
    /**
     * After this call any handler that reads tracker fails, so it pairs with unregistering the
     * service first.
     */
    public void close() {
        tracker.close();
        tracker = null;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupHelpMessage()
     */
    public String getGroupHelpMessage() {
        return HELP;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.pcommands.PluggableCommands#getGroupName()
     */
    public String getGroupName() {
        return GROUP_NAME;
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.pcommands.PluggableCommands#getCommandsInfo()
     */
    public CommandInfo[] getCommandsInfo() {
        // Each CommandInfo holds the accepted names, a help text and parameter/description pairs;
        // the names must match the branches in executeCommand.
        ArrayList commands = new ArrayList();

        commands.add(new CommandInfo(
            new String[] {"listdrivers", "list", "lsd", "ls"},
            "List all KNX DataLink drivers",
            null));      

        commands.add(new CommandInfo(
            new String[] {"connect"},
            "Connects a KNX DataLink driver",
            new String[] {"[PID]", "DataLink service PID"}));	    
        commands.add(new CommandInfo(
            new String[] {"disconnect"},
            "Disconnects a KNX DataLink driver",
            new String[] {"[PID]", "DataLink service PID"}));	    
        commands.add(new CommandInfo(
            new String[] {"reset"},
            "Resets a KNX DataLink driver",
            new String[] {"[PID]", "DataLink service PID"}));             

        commands.add(new CommandInfo(
            new String[] {"subscribe", "sub"},
            "Subscribes for KNX frame events",
            new String[] {
                "[missing]", "Lists all current subscriptions",
                "[GA]", "Group Address. Can be a single GA like 1/2/3 or filter like: 1/2/* or '*'/1/0.",  
                "[PID]", "DataLink service PID"}));

        commands.add(new CommandInfo(
            new String[] {"unsubscribe", "unsub"},
            "Unsubscribes for KNX frame events",
            new String[] {
                "[-a], [-A]", "Removes all subscriptions for home device events",
                "[SUBSCRIPTION_ID (SUBSCRIPTION_ID)]", "IDs of the subscriptions, generated by subscribe command"}));
        
        commands.add(new CommandInfo(
            new String[] {"read", "r"},
            "Sends a GROUPVALUE_READ request",
            new String[] {
                "GA", "Group Address (mandatory)",
                "[PID]", "DataLink service PID"}));
        
        commands.add(new CommandInfo(
            new String[] {"write", "w"},
            "Sends a GROUPVALUE_WRITE request",
            new String[] {
                "GA", "Group Address (mandatory)",
                "Type", "Data Type (mandatory). Possible options are: bool, int8, uint8, int16, uint16, int32, uint32, float16, float32, raw.",
                "Value", "Value (mandatory)",
                "[PID]", "DataLink service PID"}));
        
        return (CommandInfo[])commands.toArray(new CommandInfo[commands.size()]);
    }

    /* (non-Javadoc)
     * @see com.zalnoren.util.pcommands.PluggableCommands#executeCommand(java.lang.String, java.lang.String[], java.io.PrintStream)
     */
    public void executeCommand(String command, String[] params, PrintStream out) {
        // Names are compared case-insensitively; an unknown name matches no branch and produces no
        // output.
        if ("listdrivers".equalsIgnoreCase(command) || "list".equalsIgnoreCase(command) || "lsd".equalsIgnoreCase(command) || "ls".equalsIgnoreCase(command)) {
            listDrivers(params, out);
        } else if ("connect".equalsIgnoreCase(command)) {
            connectDriver(params, out);
        } else if ("disconnect".equalsIgnoreCase(command)) {
            disconnectDriver(params, out);
        } else if ("reset".equalsIgnoreCase(command)) {
            resetDriver(params, out);
        } else if ("subscribe".equalsIgnoreCase(command) || "sub".equalsIgnoreCase(command)) {
            subscribe(params, out);        
        } else if ("unsubscribe".equalsIgnoreCase(command) || "unsub".equalsIgnoreCase(command)) {
            unsubscribe(params, out);
        } else if ("read".equalsIgnoreCase(command) || "r".equalsIgnoreCase(command)) {
            readGroupValue(params, out);
        } else if ("write".equalsIgnoreCase(command) || "w".equalsIgnoreCase(command)) {
            writeGroupValue(params, out);
        }
    }            

    private void listDrivers(String[] params, PrintStream out) {
        // getServiceReferences returns null rather than an empty array when nothing is tracked,
        // hence both checks.
        ServiceReference[] refs = tracker.getServiceReferences();    

        if (refs == null || refs.length == 0) {
            out.println("No KNX DataLink service available.");
        } else {
            //print header
            out.println("PID                    TYPE                             EMI    Connected   GroupCache");
            out.println(LINE_SEPARATOR);
            //print data
            for (int i = 0; i < refs.length; i++) {
                String pid = (String)refs[i].getProperty(Constants.SERVICE_PID);
                out.print(pid);
                PCommandsUtils.printSpaces(out, 23, pid.length());

                String type = (String)refs[i].getProperty("driver.type");
                out.print(type);
                PCommandsUtils.printSpaces(out, 33, type.length());

                // EMI type, connection state and group cache flag are read from the live service,
                // not from its registration properties.
                DataLink dl = (DataLink)tracker.getService(refs[i]);
                String emiType = getEMIType(dl.getEMIType());
                out.print(emiType);
                PCommandsUtils.printSpaces(out, 7, emiType.length());

                String connectedStr = String.valueOf(dl.isConnected());
                out.print(connectedStr);
                PCommandsUtils.printSpaces(out, 12, connectedStr.length());

                out.println(String.valueOf(dl.isGroupCacheEnabled()));
            }
        }
    }
    
    private void connectDriver(String[] params, PrintStream out) {
        // With no argument getDataLink picks the tracker's default driver; a first argument
        // selects the driver by exact PID. disconnect and reset resolve the driver the same way.
        DataLink dl = getDataLink((params == null || params.length == 0) ? null : params[0], out);
        if (dl != null) {
            try {
                dl.connect();
                out.println("Successfully connected DataLink service");
            } catch (Exception ex) {
                out.println("Error connecting DataLink service");
                // The stack trace goes to the same console stream as the messages, so the user
                // sees why the driver call failed.
                ex.printStackTrace(out);
            }
        }
    }
    
    private void disconnectDriver(String[] params, PrintStream out) {
        DataLink dl = getDataLink((params == null || params.length == 0) ? null : params[0], out);
        if (dl != null) {
            try {
                dl.disconnect();
                out.println("Successfully disconnected DataLink service");
            } catch (Exception ex) {
                out.println("Error disconnecting DataLink service");
                ex.printStackTrace(out);
            }
        }
    }
    
    private void resetDriver(String[] params, PrintStream out) {
        DataLink dl = getDataLink((params == null || params.length == 0) ? null : params[0], out);
        if (dl != null) {
            try {
                dl.reset();
                out.println("Successfully reset DataLink service");
            } catch (Exception ex) {
                out.println("Error resetting DataLink service");
                ex.printStackTrace(out);
            }
        }
    }
    
    /**
     * Maps the three codes listed to names; any other code is shown as its decimal number, so 42
     * prints as 42.
     */
    private static final String getEMIType(int emiType) {
        switch (emiType) {
            case 257 : return "EMI1";
            case 513 : return "EMI2";
            case 1025 : return "cEMI";
            default : return String.valueOf(emiType);
        }
    }
    
    private synchronized void subscribe(String[] params, PrintStream out) {
        // With no arguments the command lists subscriptions instead of creating one.
        if (params == null || params.length == 0) {            
            if (subscriptions.size() == 0) {
                out.println("No subscriptions");
            } else {
                out.println("#   GroupAddress        Driver PID");
                out.println(LINE_SEPARATOR);
                List keys = new ArrayList(subscriptions.keySet());
                // Ids come from a counter, so a numeric sort lists them in creation order, where a
                // plain string sort would put 10 before 9. Keys that are not numbers fall back to
                // string comparison.
                Collections.sort(keys, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        try {
                            int i1 = Integer.parseInt((String)o1);
                            int i2 = Integer.parseInt((String)o2);
                            return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
                        } catch (Throwable e) {
                            return o1.toString().compareTo(o2.toString());
                        }
                    }                   
                });
                for (Iterator it = keys.iterator(); it.hasNext();) {                    
                    Subscription subscription = (Subscription)subscriptions.get(it.next());
                    out.print(subscription.id);
                    PCommandsUtils.printSpaces(out, 4, subscription.id.length());
                    // A null group address marks a match-all subscription and is shown as a star.
                    String ga = subscription.ga == null ? "*" : subscription.ga;                    
                    out.print(ga);
                    PCommandsUtils.printSpaces(out, 20, ga.length());                                        
                    if (subscription.driver != null) {
                        out.print(subscription.driver);
                    }
                    out.println();
                }                
            }
        } else {
            String ga = params[0]; 
            // The PID is kept for the listing; matchEvent filters on the address alone.
            String pid = params.length > 1 ? params[1] : null;
            Subscription subscription = new Subscription(ga, pid);
            // Ids come from a static counter and are unique, so put never replaces an existing
            // entry.
            subscriptions.put(subscription.id, subscription);
            out.println("Subscription ID: " + subscription.id);
        }
    }
    
    private synchronized void unsubscribe(String[] params, PrintStream out) {
        if (params == null || params.length == 0) {            
            out.println("Missing subscription id");
        } else {            
            // A -a or -A anywhere in the arguments clears every subscription, and any ids given
            // with it are ignored.
            boolean unsubscribeAll = KNXAccessCommands.containsString(params, "-a") || KNXAccessCommands.containsString(params, "-A");                
            if (unsubscribeAll) {               
                subscriptions.clear();
                out.println("No more subscriptions");
            } else {                                
                // Each argument is treated as an id; an unknown id is reported on its own and does
                // not stop the removal of the others.
                for (int i = 0; i < params.length; i++) {                    
                    String subscriptionId = params[i];               
                    if (subscriptions.remove(subscriptionId) != null) {
                        out.println("Subscription removed successfully: " + subscriptionId);
                    } else {
                        out.println("Unknown subscription id: " + subscriptionId);
                    }
                }                 
            }
        }
    }    
    
    /* (non-Javadoc)
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public synchronized void handleEvent(Event event) {
        if (subscriptions.size() > 0) {
            // Iteration stops at the first matching subscription, so an event is printed once even
            // when several match it, and which id is printed follows HashMap order.
            for (Iterator it = subscriptions.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                Subscription subscription = (Subscription)entry.getValue();
                if (subscription.matchEvent(event)) {
                    // handleEvent has no command stream, so the message and the frame's string
                    // form go to System.out.
                    System.out.println("KNX EVENT (Subscription ID: " + subscription.id + "):\n" + event.getProperty("frame"));
                    return;
                }                
            }
        }        
    }

    private void readGroupValue(String[] params, PrintStream out) {
        if (params == null || params.length == 0) {
            out.println("Missing Group Address mandatory parameter.");
            return;
        }
        
        int ga = 0; 
        String gaStr = params[0];
        try {
            // The address is parsed before any driver lookup, so a bad address is reported without
            // touching a DataLink.
            ga = getGroupAddress(gaStr);
        } catch (Exception ex) {
            out.println("Invalid Group Address: " + gaStr);
            return;
        }
        
        // For read, the PID is the optional second argument.
        String pid = params.length > 1 ? params[1] : null;
        
        DataLink dl = getDataLink(pid, out);
        if (dl != null) {
            try {
                dl.dataRequest(
                    MulticastService.A_GroupValue_Read(
                        ga,
                        3,
                        false));
                out.println("GroupValue_Read request sent successfully.");
            } catch (Exception ex) {
                out.println("Error sending GroupValue_Read request.");
                ex.printStackTrace();
            }
        }
    }
    
    private void writeGroupValue(String[] params, PrintStream out) {
        if (params == null || params.length == 0) {
            out.println("Missing Group Address mandatory parameter.");
            return;
        }
        
        int ga = 0; 
        String gaStr = params[0];
        try {
            ga = getGroupAddress(gaStr);
        } catch (Exception ex) {
            out.println("Invalid Group Address: " + gaStr);
            return;
        }
        
        // Arguments are positional: address, type, value, then an optional PID. Each is checked in
        // that order, so the message names the first one missing.
        if (params.length < 2) {
            out.println("Missing Data Type mandatory parameter.");
            return;
        }
        String dataTypeStr = params[1];
        int type = -1;
        // Type names match case-insensitively, and the index found becomes the type code.
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(dataTypeStr)) {
                type = i;
                break;
            }
        }        
        if (type == -1) {
            out.println("Invalid Data Type parameter: " + dataTypeStr);
            return;
        }
        
        if (params.length < 3) {
            out.println("Missing Value mandatory parameter.");
            return;
        }
        String valueStr = params[2];        
        L_Data_cEMI emi = null;
        if (type == 0) {
            // Only true, 1 or on give 1 (the words in any case); any other text writes 0 rather
            // than failing.
            boolean bool = "true".equalsIgnoreCase(valueStr) || "1".equals(valueStr) || "on".equalsIgnoreCase(valueStr);
            emi = MulticastService.A_GroupValue_Write(
                    ga,
                    3,
                    bool ? 1 : 0,
                    false);
        } else if (type == 10) {
            // The control value is passed as an int, like the bool case, not as a byte array.
            int ctrl;
            try {
                ctrl = Integer.parseInt(valueStr);
            } catch (Exception ex) {
                out.println("Invalid value: " + valueStr);
                return;
            }
            emi = MulticastService.A_GroupValue_Write(
                    ga,
                    3,
                    ctrl,
                    false);
        } else {
            // The remaining types go through parseValue; any parse error, such as text in an int16
            // value, is reported as an invalid value.
            byte[] value = null;
            try {
                value = parseValue(type, valueStr);
            } catch (Exception ex) {
                out.println("Invalid value: " + valueStr);
                return;
            }
            emi = MulticastService.A_GroupValue_Write(
                    ga,
                    3,
                    value,
                    false);
        }
            
        // The frame is built before the driver lookup, so a bad value never prints the DataLink
        // PID line.
        String pid = params.length > 3 ? params[3] : null;
        
        DataLink dl = getDataLink(pid, out);
        if (dl != null) {
            try {                
                dl.dataRequest(emi);
                out.println("GroupValue_Write request sent successfully.");
            } catch (Exception ex) {
                out.println("Error sending GroupValue_Write request.");
                ex.printStackTrace();
            }                
        }
    }
    
    /**
     * Encodes the text for one type code into bytes, most significant first; codes 0 and 10 are
     * handled by the caller and would yield null. Integer.decode accepts decimal, 0x or # hex and
     * leading-zero octal. Signed and unsigned types share a branch because only the low bits are
     * kept.
     */
    private static byte[] parseValue(int type, String valueStr) {
        byte[] bytes = null;
        switch (type) {
            case 1 : 
            case 2 : //8
                int value = Integer.decode(valueStr).intValue();                    
                bytes = new byte[1];
                // Values out of range wrap: uint8 300 gives 300 & 0xff = 44, and int8 -1 gives
                // 0xFF.
                bytes[0] = (byte)(value & 0x000000ff);
                break;
            case 3 : 
            case 4 : //16
                value = Integer.decode(valueStr).intValue();                    
                bytes = new byte[2];
                // The high byte goes first, so 0x1234 becomes {0x12, 0x34}.
                bytes[1] = (byte)(value & 0x000000ff);
                bytes[0] = (byte)((value >> 8) & 0x000000ff);
                break;                
            case 5 : 
            case 6 : //32
                value = Integer.decode(valueStr).intValue();                    
                bytes = new byte[4];
                bytes[3] = (byte)((value) & 0x000000ff);
                bytes[2] = (byte)((value >> 8) & 0x000000ff);
                bytes[1] = (byte)((value >> 16) & 0x000000ff);
                bytes[0] = (byte)((value >> 24) & 0x000000ff);
                break;
            case 7 : 
                // float16 uses the KNX 2-byte float format built by floatValueToBytes.
                float r16Val = Float.parseFloat(valueStr);
                bytes = new byte[2];
                floatValueToBytes(r16Val, bytes);
                break;
            case 8 : 
                float r32Val = Float.parseFloat(valueStr);
                // float32 sends the IEEE 754 bit pattern, high byte first; 1.0 gives {0x3F, 0x80,
                // 0x00, 0x00}.
                value = Float.floatToIntBits(r32Val);                
                bytes = new byte[4];                
                bytes[3] = (byte)(value & 0x000000ff);
                bytes[2] = (byte)((value >> 8) & 0x000000ff);
                bytes[1] = (byte)((value >> 16) & 0x000000ff);
                bytes[0] = (byte)((value >> 24) & 0x000000ff);
                break;
            case 9 :
                // raw 
                StringTokenizer stk = new StringTokenizer(valueStr, " ,;:");
                // Tokens may be separated by spaces, commas, semicolons or colons, and each
                // becomes one byte, so "0x10,20" gives {0x10, 0x14}; a value with no tokens yields
                // an empty array.
                bytes = new byte[stk.countTokens()];                                                            
                for (int i = 0; i < bytes.length; i++) {                
                    value = Integer.decode(stk.nextToken()).intValue();
                    bytes[i] = (byte)(value & 0x000000ff);
                }                
                break;
        }
        return bytes;
    }
    
    // Converts float in range [-671088,6 to 670433,3] to the 2-byte KNX float format and stores it in the provided array
    private static final void floatValueToBytes(float value, byte[] bytes) {
        // convert value to integer fixed floating point, 2 decimal digits
        float v = value * 100.0f;
        // get the minimal exponent E, so that value = v * 2^E.
        int e = 0;
        // Halving continues until the mantissa fits 12 signed bits, -2048 to 2047, and each
        // halving adds one to the exponent.
        if (value < 0) {
            while (v < -2048.0f) {
                e++;
                v /= 2.0f;
            }
        } else {
            while (v > 2047.0f) {
                e++;
                v /= 2.0f;
            }
        }
        // Worked example: 20.5 gives v = 2050, which halves once to 1025 with e = 1, so y = 0x401
        // and the bytes are {0x0C, 0x01}.
        int y = Math.round(v);
        bytes[1] = (byte) (y & 0xFF);
        // Byte 0 holds the sign in bit 7, the exponent in bits 3 to 6 and mantissa bits 8 to 10 in
        // bits 0 to 2. For negatives y is two's complement, so -1.0 gives y = -100 and bytes
        // {0x87, 0x9C}.
        bytes[0] = (byte) (value < 0 ? 0x80 : 0x0);
        bytes[0] |= (e & 0xF) << 3;
        bytes[0] |= (y & 0x700) >> 8;
    }    
    
    /**
     * Resolves the driver for a command: null means the tracker's default, otherwise an exact
     * service.pid match. On failure it prints why and returns null, which each caller checks.
     */
    private DataLink getDataLink(String pid, PrintStream out) {
        if (pid == null) {            
            // ServiceTracker prefers the highest service ranking, then the lowest service id; the
            // chosen PID is echoed so the user knows which driver is used.
            ServiceReference ref = tracker.getServiceReference();
            if (ref == null) {
                out.println("No DataLink services");
                return null;
            }
            
            out.println("DataLink service PID: " + ref.getProperty(Constants.SERVICE_PID));            
            return (DataLink)tracker.getService();            
        } else {
            ServiceReference[] refs = tracker.getServiceReferences();
            if (refs != null) {
                for (int i = 0; i < refs.length; i++) {
                    // The PID match is exact and case-sensitive, and the first matching reference
                    // wins.
                    if (pid.equals(refs[i].getProperty(Constants.SERVICE_PID))) {                        
                        return (DataLink)tracker.getService(refs[i]);
                    }
                }
            }
            
            out.println("No DataLink service with PID: " + pid);
            return null;
        }
    }
    
    private static int getGroupAddress(String groupAddress) {
        if (groupAddress == null) {
            throw new IllegalArgumentException("Null address");
        }
        // Text containing a slash is passed to KnxUtil.toAddress with '/', anything else with '.';
        // a null address is rejected before that.
        char delim = groupAddress.indexOf('/') != -1 ? '/' : '.';
        return KnxUtil.toAddress(groupAddress, delim);
    }
    
    /**
     * Checks whether <code>value</code> is present as an element in <code>arr</code>. 
     * @param arr the array to be checked.
     * @param value the value to search.
     * @return <code>true</code> if the value is found, <code>false</code>
     * otherwise.
     */
    private static boolean containsString(String[] arr, String value) {
        boolean result = false;
        if (arr != null) {
            for (int i = 0; i < arr.length; i++) {
                // value.equals is called, so value must not be null, while null elements of arr
                // are simply not matched.
                if (value.equals(arr[i])) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
