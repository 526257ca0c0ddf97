/*
 * Checks, without a bus, the rules the commands rest on: KnxUtil's group address parsing and
 * formatting, which frames a Subscription pattern matches, and what KNXAccessCommands prints with
 * no DataLink service registered. Frame events are built here rather than posted, so matching is
 * tested apart from EventAdmin.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.service.event.Event;

/** The rules the jobs rest on: group addresses, subscription matching, and no drivers at all. */
class RulesTest {
    /**
     * Builds a FrameEvent as a driver would post it, holding a GroupValue_Read for ga at priority
     * 3 with no acknowledge request.
     */
    private static Event frameEvent(String ga) {
        return new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent",
            Map.of("frame", MulticastService.A_GroupValue_Read(KnxUtil.toAddress(ga, '/'), 3, false)));
    }

    @Test
    void groupAddressesParseAndFormatInBothForms() {
        assertEquals(0x0A03, KnxUtil.toAddress("1/2/3", '/'));
        assertEquals(0x0A03, KnxUtil.toAddress("1.2.3", '.'));
        // 1/515 is (1 << 11) | 515 = 2048 + 515 = 2563, which is 0x0A03, the same value as 1/2/3 =
        // (1 << 11) | (2 << 8) | 3.
        assertEquals(0x0A03, KnxUtil.toAddress("1/515", '/'));
        assertEquals(0x0A03, KnxUtil.toAddress("2563", '/'));
        assertEquals("31/7/255", KnxUtil.toString(0xFFFF, 3, '/', true));
        assertEquals("1.2.3", KnxUtil.toString(0x0A03, 3, '.', true));
        assertThrows(NumberFormatException.class, () -> KnxUtil.toAddress("1/2/*", '/'));
        assertThrows(IllegalArgumentException.class, () -> KnxUtil.toAddress("32/0/0", '/'));
        assertThrows(IllegalArgumentException.class, () -> KnxUtil.toAddress("1/2/3/4", '/'));
        // split with limit -1 keeps the trailing empty level. Parsing it throws
        // NumberFormatException, which is a subclass of IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> KnxUtil.toAddress("1/2/", '/'));
    }

    @Test
    void subscriptionsMatchExactPrefixSuffixAndAll() {
        // A pattern written with either delimiter matches, and * stands for any value in its
        // level.
        assertTrue(new Subscription("1.2.3", null).matchEvent(frameEvent("1/2/3")));
        assertFalse(new Subscription("1/2/3", null).matchEvent(frameEvent("1/2/4")));
        assertTrue(new Subscription("1/2/*", null).matchEvent(frameEvent("1/2/200")));
        assertFalse(new Subscription("1/2/*", null).matchEvent(frameEvent("1/3/2")));
        assertTrue(new Subscription("*.1.0", null).matchEvent(frameEvent("7/1/0")));
        assertFalse(new Subscription("*/1/0", null).matchEvent(frameEvent("7/1/1")));
        Event other = new Event("com/zalnoren/mbs/services/knx/layerData/FrameEvent",
            Map.of("frame", new cEMI(new byte[] {(byte)0xF1})));
        assertFalse(new Subscription("1/2/*", null).matchEvent(other));
        // A frame that is not an L_Data frame (message code 0xF1) fails any pattern with a fixed
        // level, but matches the all-wildcard one.
        assertTrue(new Subscription("*/*/*", null).matchEvent(other));
    }

    @Test
    void commandsWithoutDriversSaySo() throws Exception {
        // This is a bare framework with no drivers, EventAdmin or bundle. The commands object is
        // built directly on its context.
        Framework framework = new FrameworkFactory().newFramework(Map.of(
            Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        try {
            KNXAccessCommands commands = new KNXAccessCommands(framework.getBundleContext());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // LIST in capitals is accepted as a command name, and connect with a null parameter
            // array is accepted too.
            commands.executeCommand("LIST", new String[0], new PrintStream(out, true));
            commands.executeCommand("connect", null, new PrintStream(out, true));
            commands.executeCommand("r", new String[] {"1/2/3", "knx.ip.1"}, new PrintStream(out, true));
            commands.executeCommand("nosuch", null, new PrintStream(out, true));
            // The unknown command adds nothing to the output.
            assertEquals("No KNX DataLink service available.\nNo DataLink services\n"
                + "No DataLink service with PID: knx.ip.1\n", out.toString());
        } finally {
            framework.stop();
            framework.waitForStop(10000);
        }
    }
}
