/*
 * Describes one command of a PluggableCommands group for the console's help: the names it
 * accepts, a help text and its parameters as (parameter, description) pairs, or null when it
 * takes none.
 */
package com.zalnoren.util.pcommands;

public class CommandInfo {
    private final String[] names;
    private final String help;
    private final String[] params;

    public CommandInfo(String[] names, String help, String[] params) {
        this.names = names;
        this.help = help;
        this.params = params;
    }

    public String[] getNames() {
        return names;
    }

    public String getHelp() {
        return help;
    }

    public String[] getParams() {
        return params;
    }
}
