/*
 * A group of console commands published as an OSGi service. The console host finds the service
 * whose "group" property is the first word typed and passes it the command name, the remaining
 * words and its output stream.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public interface PluggableCommands {
    String getGroupName();

    String getGroupHelpMessage();

    CommandInfo[] getCommandsInfo();

    void executeCommand(String command, String[] params, PrintStream out);
}
