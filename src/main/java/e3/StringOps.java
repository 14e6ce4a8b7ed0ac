package e3;

/** The escape tables of JSON strings: a character's escape sequence, and its marker byte. */
public abstract class StringOps {
    private static final String[] ESCAPE_STRINGS;
    private static final byte[] ESCAPE_MARKERS;

    /**
     * Maps the low four bits to a lowercase hex digit: 0 to 9 add 48, 10 to 15 add 87, so 11
     * becomes 'b'.
     */
    private static final char toHexChar(int value) {
        char digit = (char) (value & 15);
        byte offset;
        if (digit < '\n') {
            offset = 48;
        } else {
            offset = 87;
        }

        return (char) (offset + digit);
    }

    public static final byte[] escapeMarkers() {
        return ESCAPE_MARKERS;
    }

    public static final String[] escapeStrings() {
        return ESCAPE_STRINGS;
    }

    // Escape sequences for control characters, the quote and the backslash
    static {
        String[] strings = new String[93];
        for (int i = 0; i < 32; i++) {
            strings[i] = "\\u" + toHexChar(i >> 12) + toHexChar(i >> 8) + toHexChar(i >> 4) + toHexChar(i);
        }

        strings[34] = "\\\"";
        strings[92] = "\\\\";
        strings[9] = "\\t";
        strings[8] = "\\b";
        strings[10] = "\\n";
        strings[13] = "\\r";
        strings[12] = "\\f";
        ESCAPE_STRINGS = strings;
        byte[] flags = new byte[93];
        for (int i = 0; i < 32; i++) {
            flags[i] = 1;
        }

        flags[34] = 34;
        flags[92] = 92;
        // Each marker equals the code of the letter in the matching short escape; for example, 116
        // goes with strings[9], "\\t".
        flags[9] = 116;
        flags[8] = 98;
        flags[10] = 110;
        flags[13] = 114;
        flags[12] = 102;
        ESCAPE_MARKERS = flags;
    }
}
