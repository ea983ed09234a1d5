package app.model;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Escapes strings for use inside quoted string literals.
 */
public final class StringEscaper {
    /**
     * <p>Escapes the characters in a String.</p>
     * <p>
     * <p>Deals with double and single quotes, backslash and control-chars
     * (tab, cr, ff, etc.). Characters outside the printable ASCII range
     * are written as <code>\\uXXXX</code>.</p>
     * <p>
     * <p>So a tab becomes the characters <code>'\\'</code> and
     * <code>'t'</code>.</p>
     *
     * @param str String to escape values in, may be null
     * @return String with escaped values, <code>null</code> if null string input
     */
    public static String escape(String str) {
        if (str == null) {
            return null;
        }
        try {
            // Capacity is only a starting size; each escaped character takes two to six output
            // characters and the buffer grows as needed.
            StringWriter writer = new StringWriter(str.length() * 2);
            writeEscaped(writer, str);
            return writer.toString();
        } catch (IOException e) { // this should never ever happen while writing to a StringWriter
            e.printStackTrace();
        }
        // Reached only when the writer throws.
        return null;
    }

    /**
     * Writes the given <code>string</code> with escaping to the given <code>writer</code>.
     *
     * @param writer The writer to write to.
     * @param string The string to be escaped. Maybe <code>null</code> in which case
     *               nothing is written.
     * @throws IOException Propagated from the given writer.
     */
    public static void writeEscaped(Writer writer, String string) throws IOException {
        // Null writes nothing and is not an error; escape() turns null into null before this
        // point.
        if (string == null) {
            return;
        }
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // Both quote kinds are escaped, so the output can sit inside either single or double
            // quotes.
            switch (c) {
                case '"':
                    writer.write('\\');
                    writer.write('"');
                    break;
                case '\\':
                    writer.write('\\');
                    writer.write('\\');
                    break;
                case '\b':
                    writer.write('\\');
                    writer.write('b');
                    break;
                case '\f':
                    writer.write('\\');
                    writer.write('f');
                    break;
                case '\n':
                    writer.write('\\');
                    writer.write('n');
                    break;
                case '\r':
                    writer.write('\\');
                    writer.write('r');
                    break;
                case '\t':
                    writer.write('\\');
                    writer.write('t');
                    break;
                case '\'':
                    writer.write('\\');
                    writer.write('\'');
                    break;
                default:
                    if (c >= 0x0020 && c <= 0x007F) {
                        writer.write(c);
                    } else {
                        // A char is at most 0xFFFF, so four hex digits always fit. A supplementary
                        // character arrives as two surrogate chars, and each is escaped on its
                        // own.
                        String hex = Integer.toHexString(c);
                        StringBuilder hex4 = new StringBuilder();
                        // Pad the hex value to four digits.
                        if (c <= 0x000F) {
                            hex4.append("000");
                        } else if (c <= 0x00FF) {
                            hex4.append("00");
                        } else if (c <= 0x0FFF) {
                            hex4.append("0");
                        }
                        hex4.append(hex.toUpperCase());
                        writer.write("\\u" + hex4.toString());
                    }
            }
        }
    }
}
