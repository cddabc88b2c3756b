/*
 * Stand-in of the host's stream watermark (not the real one): a point in time in milliseconds.
 */
package org.nuxeo.lib.stream.computation;

public final class Watermark {

    private final long value;

    private Watermark(long value) {
        this.value = value;
    }

    public static Watermark ofNow() {
        return new Watermark(System.currentTimeMillis());
    }

    public long getValue() {
        return value;
    }
}
