/*
 * Converts KNX addresses between their 16-bit value and their text forms. Group addresses are
 * written in three levels main/middle/sub (5, 3 and 8 bits), two levels main/sub (5 and 11 bits)
 * or as one number; individual addresses in three levels area.line.device (4, 4 and 8 bits), two
 * levels (8 and 8 bits) or as one number.
 */
package com.zalnoren.mbs.services.knx;

import java.util.regex.Pattern;

public final class KnxUtil {
    private static final int[][] GROUP_LEVEL_BITS = {{16}, {5, 11}, {5, 3, 8}};
    private static final int[][] INDIVIDUAL_LEVEL_BITS = {{16}, {8, 8}, {4, 4, 8}};

    private KnxUtil() {
    }

    /**
     * Parses a group address whose levels are separated by delim. Throws IllegalArgumentException
     * (NumberFormatException for a part that is not a number, such as *) when the text has more
     * than three levels or a level is out of its range.
     */
    public static int toAddress(String text, char delim) {
        String[] parts = text.split(Pattern.quote(String.valueOf(delim)), -1);
        if (parts.length > GROUP_LEVEL_BITS.length) {
            throw new IllegalArgumentException("Too many levels in address: " + text);
        }
        int[] bits = GROUP_LEVEL_BITS[parts.length - 1];
        int address = 0;
        for (int i = 0; i < parts.length; i++) {
            int value = Integer.parseInt(parts[i]);
            if (value < 0 || value >= 1 << bits[i]) {
                throw new IllegalArgumentException("Address level out of range: " + text);
            }
            address = (address << bits[i]) | value;
        }
        return address;
    }

    /**
     * Formats the low 16 bits of address in the given number of levels (1 to 3), as a group
     * address when group is true, else as an individual address.
     */
    public static String toString(int address, int levels, char delim, boolean group) {
        int[] bits = (group ? GROUP_LEVEL_BITS : INDIVIDUAL_LEVEL_BITS)[levels - 1];
        StringBuilder text = new StringBuilder();
        int shift = 16;
        for (int i = 0; i < bits.length; i++) {
            shift -= bits[i];
            if (i > 0) {
                text.append(delim);
            }
            text.append((address >> shift) & ((1 << bits[i]) - 1));
        }
        return text.toString();
    }
}
