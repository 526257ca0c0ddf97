/*
 * Drives the built commands bundle end to end. Each test launches a fresh framework through
 * ConsoleHost, holding EventAdmin, two drivers registered as knx.ip.1 (cEMI, group cache on) and
 * knx.usb.1 (EMI2), and the bundle. It then types console lines with run and compares the printed
 * text. Frames that a driver confirms come back as FrameEvents, which the handler registered in
 * start queues, so a test can poll for the frame it caused. Each launch creates new drivers, so
 * every test begins with both disconnected.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.stubs.ConsoleHost;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/** The jobs, run through the console host's framework with the built bundle jar. */
class KnxCommandsIT {
    /**
     * Topic the drivers post confirmed frames on. The handler in start listens on it, and the
     * commands service must advertise this same topic.
     */
    private static final String TOPIC = "com/zalnoren/mbs/services/knx/layerData/FrameEvent";

    private Framework framework;
    private BundleContext context;
    /**
     * Holds the frame from each FrameEvent in arrival order. Tests poll it with a timeout because
     * EventAdmin delivers posted events asynchronously.
     */
    private final BlockingQueue<cEMI> frames = new LinkedBlockingQueue<>();

    @BeforeEach
    void start() throws Exception {
        // bundle.jar is a system property naming the built jar. launch installs it last, after
        // EventAdmin and both drivers.
        framework = ConsoleHost.launch(System.getProperty("bundle.jar"));
        context = framework.getBundleContext();
        Hashtable<String, Object> props = new Hashtable<>();
        // Without this topic property, EventAdmin delivers nothing to the handler.
        props.put(EventConstants.EVENT_TOPIC, TOPIC);
        context.registerService(EventHandler.class.getName(),
            (EventHandler)event -> frames.add((cEMI)event.getProperty("frame")), props);
    }

    @AfterEach
    void stop() throws Exception {
        framework.stop();
        // Waits up to 10 seconds so that the bundle and drivers are gone before the next test
        // launches anew.
        framework.waitForStop(10000);
    }

    private String run(String line) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Splits on single spaces with no quote handling and hands the words to the same dispatch
        // the console uses. The PrintStream flushes on each println, so bytes holds all the output
        // on return.
        ConsoleHost.execute(context, line.split(" "), new PrintStream(bytes, true));
        return bytes.toString();
    }

    @Test
    void bundleRegistersCommandsAndHandlerUntilStopped() throws Exception {
        // The commands object is registered once under both PluggableCommands and EventHandler,
        // carrying the group, description and event topic properties checked here.
        ServiceReference ref = context.getServiceReference(PluggableCommands.class.getName());
        assertEquals("knx", ref.getProperty("group"));
        assertEquals("This group enables KNX driver commands", ref.getProperty("description"));
        assertArrayEquals(new String[] {TOPIC}, (String[])ref.getProperty(EventConstants.EVENT_TOPIC));
        assertTrue(Arrays.asList((String[])ref.getProperty("objectClass")).contains(EventHandler.class.getName()));
        // Stopping the commands bundle must unregister that service, so the lookup after the loop
        // finds nothing.
        for (Bundle bundle : context.getBundles()) {
            if ("com.zalnoren.mbs.knx-datalink-commands".equals(bundle.getSymbolicName())) {
                bundle.stop();
            }
        }
        assertNull(context.getServiceReference(PluggableCommands.class.getName()));
    }

    @Test
    void helpListsTheGroupAndItsCommands() throws Exception {
        // A group name alone prints the group line, then each command's names and help. Each
        // parameter pair follows, indented six spaces, with two spaces between name and
        // description.
        String help = run("knx");
        assertTrue(help.startsWith("knx - This group enables KNX driver commands\n"), help);
        assertTrue(help.contains("  listdrivers, list, lsd, ls: List all KNX DataLink drivers\n"), help);
        assertTrue(help.contains("  write, w: Sends a GROUPVALUE_WRITE request\n      GA  Group Address (mandatory)\n"), help);
    }

    @Test
    void listDriversShowsEachDriver() throws Exception {
        // Connecting knx.usb.1 first makes its Connected column true, while knx.ip.1 stays false.
        run("knx connect knx.usb.1");
        String table = run("knx lsd");
        // Columns are space padded to fixed widths. EMI shows 1025 as cEMI and 513 as EMI2, and
        // GroupCache comes from each driver's flag.
        assertTrue(table.startsWith("PID                    TYPE                             EMI    Connected   GroupCache\n"), table);
        assertTrue(table.contains("\nknx.ip.1               KNXnet/IP Tunneling              cEMI   false       true\n"), table);
        assertTrue(table.contains("\nknx.usb.1              KNX USB Interface                EMI2   true        false\n"), table);
    }

    @Test
    void connectDisconnectAndResetActOnTheChosenDriver() throws Exception {
        // With no PID the command picks knx.ip.1 and names it in a first line. With an explicit
        // PID, that line is left out.
        assertEquals("DataLink service PID: knx.ip.1\nSuccessfully connected DataLink service\n", run("knx connect"));
        String again = run("knx connect");
        // A failing driver call is reported, followed by the exception; here it is the driver's
        // refusal to connect twice.
        assertTrue(again.startsWith("DataLink service PID: knx.ip.1\nError connecting DataLink service\n"
            + "java.lang.IllegalStateException: Already connected"), again);
        assertEquals("Successfully disconnected DataLink service\n", run("knx disconnect knx.ip.1"));
        // knx.usb.1 was never connected in this test, so its driver refuses the disconnect.
        assertTrue(run("knx disconnect knx.usb.1").startsWith("Error disconnecting DataLink service\n"));
        assertEquals("Successfully reset DataLink service\n", run("knx reset knx.usb.1"));
        // Reset succeeds even on a disconnected driver, while PIDs are matched case-sensitively.
        assertEquals("No DataLink service with PID: KNX.USB.1\n", run("knx reset KNX.USB.1"));
    }

    @Test
    void subscribeCreatesAndListsSubscriptions() throws Exception {
        assertEquals("No subscriptions\n", run("knx sub"));
        // Only the ids' order is checked: they are consecutive, whatever value the first one
        // takes.
        String first = run("knx sub 1/2/*").substring("Subscription ID: ".length()).trim();
        String second = run("knx subscribe * knx.usb.1").substring("Subscription ID: ".length()).trim();
        assertEquals(Integer.parseInt(first) + 1, Integer.parseInt(second));
        String list = run("knx sub");
        assertTrue(list.startsWith("#   GroupAddress        Driver PID\n"), list);
        assertTrue(list.contains(first + "   1/2/*               \n" + second + "   *                   knx.usb.1\n"), list);
    }

    @Test
    void unsubscribeRemovesByIdOrAll() throws Exception {
        assertEquals("Missing subscription id\n", run("knx unsub"));
        String id = run("knx sub 1/2/3").substring("Subscription ID: ".length()).trim();
        run("knx sub 1/2/4");
        // Each id argument is handled in turn: the first removes the subscription, and the repeat
        // finds it gone.
        assertEquals("Subscription removed successfully: " + id + "\nUnknown subscription id: " + id + "\n",
            run("knx unsubscribe " + id + " " + id));
        // -A removes every subscription, here the remaining 1/2/4, and the unknown 99 prints no
        // message of its own.
        assertEquals("No more subscriptions\n", run("knx unsub 99 -A"));
        assertEquals("No subscriptions\n", run("knx sub"));
    }

    @Test
    void matchingFrameEventIsPrintedOnce() throws Exception {
        // Matched events are printed to System.out, not to a command's stream. So the test
        // redirects it, and restores it in finally for the tests that follow.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run("knx sub 1/2/*");
            run("knx sub */2/3");
            run("knx sub 2/2/2");
            run("knx connect");
            run("knx w 1/2/3 float16 20.5");
            // Waits until the confirmation reaches this test's handler, then polls up to five
            // seconds for the first printed output.
            frames.poll(5, TimeUnit.SECONDS);
            // The commands handler gets the event after, or beside, this test's handler.
            for (int i = 0; i < 50 && printed.size() == 0; i++) {
                Thread.sleep(100);
            }
            // This extra pause lets a second print show up, which the exact match below would then
            // reject.
            Thread.sleep(200);
        } finally {
            System.setOut(console);
        }
        String out = printed.toString();
        // The whole output must be a single block. The \d+ leaves open which of the two matching
        // subscriptions is named.
        assertTrue(out.matches("KNX EVENT \\(Subscription ID: \\d+\\):\n"
            + "L_Data.con from 0.0.0 to 1/2/3 GroupValue_Write data: 0C 01\n"), out);
    }

    @Test
    void readSendsGroupValueReadThroughTheDriver() throws Exception {
        // read requires a group address and rejects wildcards. It fails while the default knx.ip.1
        // is disconnected.
        assertEquals("Missing Group Address mandatory parameter.\n", run("knx read"));
        assertEquals("Invalid Group Address: 1/2/*\n", run("knx r 1/2/*"));
        assertEquals("DataLink service PID: knx.ip.1\nError sending GroupValue_Read request.\n", run("knx r 1/2/3"));
        run("knx connect knx.usb.1");
        // An explicit PID as the second argument sends through knx.usb.1 and omits the PID line.
        assertEquals("GroupValue_Read request sent successfully.\n", run("knx r 1/2/3 knx.usb.1"));
        // The confirmed frame is 0x2E (L_Data.con) from the driver, then no additional info. Ctrl1
        // 0xBC is 0xB0 with priority 3 (low) and no acknowledge request. 0xE0 marks a group
        // destination with hop count 6. Then come source 0.0.0, destination 0x0A03 for 1/2/3, one
        // octet after the TPCI, and TPCI and APCI zero for GroupValue_Read.
        assertArrayEquals(new byte[] {0x2E, 0, (byte)0xBC, (byte)0xE0, 0, 0, 0x0A, 0x03, 1, 0, 0},
            frames.poll(5, TimeUnit.SECONDS).toByteArray());
    }

    @Test
    void writeEncodesEachTypeIntoTheFrame() throws Exception {
        assertEquals("Missing Group Address mandatory parameter.\n", run("knx w"));
        // The middle level has 3 bits, so 8 is out of range.
        assertEquals("Invalid Group Address: 1/8/0\n", run("knx w 1/8/0 bool 1"));
        assertEquals("Missing Data Type mandatory parameter.\n", run("knx w 1/2/3"));
        assertEquals("Invalid Data Type parameter: float64\n", run("knx w 1/2/3 float64 1"));
        assertEquals("Missing Value mandatory parameter.\n", run("knx w 1/2/3 int8"));
        // FLOAT16 passes as a type name in another case, so only the value is rejected.
        assertEquals("Invalid value: warm\n", run("knx w 1/2/3 FLOAT16 warm"));
        assertEquals("Invalid value: x\n", run("knx w 1/2/3 control x"));
        // Before connect, the default driver refuses the frame.
        assertTrue(run("knx w 1/2/3 bool 1").endsWith("Error sending GroupValue_Write request.\n"));
        run("knx connect");
        // uint8 300 keeps only its low byte, 0x2C. Hex may be written with 0x or #, and
        // multi-octet values are big-endian. raw takes comma-separated octets, with 20 decimal
        // giving 0x14.
        String[][] cases = {
            {"bool ON", "01"}, {"control 5", "05"}, {"uint8 300", "2C"},
            {"int16 0x1234", "12 34"}, {"uint32 #01020304", "01 02 03 04"}, {"float16 20.5", "0C 01"},
            {"float16 -1.0", "87 9C"}, {"float32 1.0", "3F 80 00 00"}, {"raw 0x10,20", "10 14"}};
        for (String[] c : cases) {
            // The default driver knx.ip.1, connected above, confirms each write.
            assertEquals("DataLink service PID: knx.ip.1\nGroupValue_Write request sent successfully.\n",
                run("knx write 1/2/3 " + c[0]));
            // float16 20.5 is 2050 hundredths, above the 11-bit mantissa limit of 2047, so
            // exponent 1 and mantissa 1025 give 0x0C01. -1.0 is mantissa -100 in two's complement
            // (0x79C) with the sign bit set, giving 0x879C.
            assertEquals("L_Data.con from 0.0.0 to 1/2/3 GroupValue_Write data: " + c[1],
                frames.poll(5, TimeUnit.SECONDS).toString(), c[0]);
        }
    }
}
