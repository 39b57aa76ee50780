package us.zoom.proguard;

/**
 * String helpers.
 */
public class e85 {
    /** The string, or "" for null. */
    public static String s(String str) {
        return str == null ? "" : str;
    }

    /** Whether both are equal, two nulls included. */
    public static boolean d(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the string is null or empty. */
    public static boolean l(String str) {
        return str == null || str.isEmpty();
    }
}
