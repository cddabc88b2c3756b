/*
 * Joins S3 key segments with exactly one slash between non-empty parts.
 */
package com.melvodor.nuxeo.importer.s3;

/**
 * Use {@code join} to join S3 keys
 */
public final class S3KeyUtils {

    private S3KeyUtils() {
    }

    /**
     * Joins keys with a single slash, ignoring leading and trailing slashes of the joined parts
     *
     * @param key The key
     * @param keys The key to join
     */
    public static String join(String key, String... keys) {
        // Only trailing slashes are removed from the first key, so join("/root/", "x") gives
        // "/root/x". A null key or segment throws NullPointerException.
        StringBuilder result = new StringBuilder(stripTrailingSlashes(key));
        for (String keyToJoin : keys) {
            int start = 0;
            while (start < keyToJoin.length() && keyToJoin.charAt(start) == '/') {
                start++;
            }
            String strippedKey = stripTrailingSlashes(keyToJoin.substring(start));
            // Segments that are empty after stripping are skipped, so join("a/", "/b//", "", "c")
            // gives "a/b/c".
            if (strippedKey.isEmpty()) {
                continue;
            }
            // With an empty first key no separator is added, so join("", "/x") gives "x".
            if (result.length() > 0) {
                result.append('/');
            }
            result.append(strippedKey);
        }
        return result.toString();
    }

    /**
     * Removes trailing slashes
     *
     * @param key The key to strip
     */
    private static String stripTrailingSlashes(String key) {
        int index = key.length();
        while (index > 0 && key.charAt(index - 1) == '/') {
            index--;
        }
        return key.substring(0, index);
    }
}
