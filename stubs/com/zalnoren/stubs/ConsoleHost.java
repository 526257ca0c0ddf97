/*
 * Stand-in for the console host (the maker's console is not served here). It starts an embedded
 * Apache Felix framework that exports the API packages from this class path, installs and starts
 * Felix EventAdmin and the bundle jar named by the first argument, registers two KNX driver
 * stand-ins, then reads lines from standard input: "help", "<group> <command> [args...]" and
 * "exit". The end of input stops the framework too.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.services.knx.layerData.DataLink;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

public class ConsoleHost {
    private static final String EXPORTS = "com.zalnoren.util.pcommands,"
        + "com.zalnoren.mbs.services.knx,"
        + "com.zalnoren.mbs.services.knx.cemi,"
        + "com.zalnoren.mbs.services.knx.cemi.frames,"
        + "com.zalnoren.mbs.services.knx.layerApp,"
        + "com.zalnoren.mbs.services.knx.layerData,"
        + "org.osgi.service.event;version=1.4.0";

    public static void main(String[] args) throws Exception {
        Framework framework = launch(args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.print("> ");
        System.out.flush();
        for (String line; (line = in.readLine()) != null && !"exit".equals(line.trim());) {
            // Quotes only group a word, as a shell's do: '*'/1/0 is read as */1/0.
            String[] words = line.replaceAll("['\"]", "").trim().split("\\s+");
            try {
                if ("help".equals(words[0])) {
                    help(framework.getBundleContext(), null, System.out);
                } else if (!words[0].isEmpty()) {
                    execute(framework.getBundleContext(), words, System.out);
                }
            } catch (Exception e) {
                // A command that fails is reported, and the console goes on.
                e.printStackTrace(System.out);
            }
            System.out.print("> ");
            System.out.flush();
        }
        framework.stop();
        framework.waitForStop(10000);
    }

    /** Starts the framework with EventAdmin, the bundle and the driver stand-ins. */
    public static Framework launch(String bundleJar) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        String eventAdmin = Class.forName("org.apache.felix.eventadmin.impl.Activator")
            .getProtectionDomain().getCodeSource().getLocation().toString();
        context.installBundle(eventAdmin).start();
        register(context, "knx.ip.1", "KNXnet/IP Tunneling", new KnxDriverStub(context, 1025, true));
        register(context, "knx.usb.1", "KNX USB Interface", new KnxDriverStub(context, 513, false));
        context.installBundle(new File(bundleJar).toURI().toString()).start();
        return framework;
    }

    private static void register(BundleContext context, String pid, String type, DataLink driver) {
        Hashtable<String, Object> props = new Hashtable<>();
        props.put(Constants.SERVICE_PID, pid);
        props.put("driver.type", type);
        context.registerService(DataLink.class.getName(), driver, props);
    }

    /** Prints the groups whose "group" property matches filter (all when null) with their commands. */
    public static void help(BundleContext context, String filter, PrintStream out) throws Exception {
        ServiceReference[] refs = context.getServiceReferences(PluggableCommands.class.getName(), filter);
        for (int i = 0; refs != null && i < refs.length; i++) {
            out.println(refs[i].getProperty("group") + " - " + refs[i].getProperty("description"));
            CommandInfo[] infos = ((PluggableCommands)context.getService(refs[i])).getCommandsInfo();
            for (CommandInfo info : infos) {
                out.println("  " + String.join(", ", info.getNames()) + ": " + info.getHelp());
                String[] params = info.getParams();
                for (int p = 0; params != null && p + 1 < params.length; p += 2) {
                    out.println("      " + params[p] + "  " + params[p + 1]);
                }
            }
            context.ungetService(refs[i]);
        }
    }

    /** Runs "group command args..." on the group's PluggableCommands service. */
    public static void execute(BundleContext context, String[] words, PrintStream out) throws Exception {
        ServiceReference[] refs = context.getServiceReferences(
            PluggableCommands.class.getName(), "(group=" + words[0] + ")");
        if (refs == null) {
            out.println("Unknown command group: " + words[0]);
        } else if (words.length == 1) {
            help(context, "(group=" + words[0] + ")", out);
        } else {
            PluggableCommands commands = (PluggableCommands)context.getService(refs[0]);
            commands.executeCommand(words[1], Arrays.copyOfRange(words, 2, words.length), out);
            context.ungetService(refs[0]);
        }
    }
}
