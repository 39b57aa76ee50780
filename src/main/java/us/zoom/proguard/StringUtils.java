package us.zoom.proguard;

/**
 * String helpers.
 */
public class StringUtils {
    /** The string, or "" for null. */
    public static String nullToEmpty(String str) {
        // Callers can concatenate or compare without a null check.
        return str == null ? "" : str;
    }

    /** Whether both are equal, two nulls included. */
    public static boolean isSame(String a, String b) {
        // Null equals only null. There is no trimming or case folding.
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the string is null or empty. */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
