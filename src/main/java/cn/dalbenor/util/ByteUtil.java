/*
 * Static helpers that convert between feet and meters and render byte arrays as lowercase
 * two-digit hex or as one char per byte.
 */
package cn.dalbenor.util;

public class ByteUtil {
    public static String defaultPin =
            "123321";

    /**
     * metersToFeet multiplies by this and feetToMeters divides by it, so a round trip returns the
     * input up to floating-point rounding.
     */
    static double feetPerMeter = 3.2808399200439453;

    public static double metersToFeet(double meters) {
        return meters * feetPerMeter;
    }

    public static double feetToMeters(double feet) {
        return feet / feetPerMeter;
    }

    /**
     * A null array throws here, because bytes.length is read before the range overload can check
     * for null.
     */
    public static String toHexString(final byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    /**
     * Each byte from offset to the end becomes the char with the same unsigned value, so 0xE9
     * gives 'é' rather than -23; multi-byte UTF-8 sequences are not combined.
     */
    public static String toAsciiString(final byte[] bytes, int offset) {
        StringBuilder phrase = new StringBuilder(10);
        for (int i = offset; i < bytes.length; ++i) {
            int b = bytes[i] & 0x000000FF;
            char ch = (char) b;
            phrase.append(ch);
        }
        return phrase.toString();
    }

    /**
     * Null or empty input gives null, not an empty string; otherwise start and start + length must
     * lie inside the array. Example: {0x0A, -1} gives "0aff", since 10 becomes "a" padded to "0a"
     * and -1 masks to 255, which is "ff".
     */
    public static String toHexString(final byte[] bytes, int start, int length) {
        String hexString = "";
        StringBuilder stringBuilder = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            hexString = null;
        } else {
            int end = start + length;
            for (int i = start; i < end; i++) {
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            hexString = stringBuilder.toString();
        }
        return hexString;
    }
}
