/*
 * Helpers for printing command output in columns.
 */
package com.zalnoren.util.pcommands;

import java.io.PrintStream;

public final class PCommandsUtils {
    private PCommandsUtils() {
    }

    /**
     * Prints the spaces that pad a value of the given length to a column of the given width, and
     * at least one, so that a value as long as its column stays apart from the next.
     */
    public static void printSpaces(PrintStream out, int width, int length) {
        for (int i = Math.max(width - length, 1); i > 0; i--) {
            out.print(' ');
        }
    }
}
