package us.zoom.proguard;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class y63 {
    /** Whether the collection is null or empty. */
    public static boolean a(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
