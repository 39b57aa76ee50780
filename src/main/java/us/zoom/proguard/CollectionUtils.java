package us.zoom.proguard;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtils {
    /** Whether the collection is null or empty. */
    public static boolean isEmpty(Collection<?> collection) {
        // Null counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }
}
