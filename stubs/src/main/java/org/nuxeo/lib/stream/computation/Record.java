/*
 * Stand-in of the host's stream record (not the real one): a key, bytes, a watermark and flags.
 */
package org.nuxeo.lib.stream.computation;

import java.util.EnumSet;

public class Record {

    public enum Flag {
        DEFAULT
    }

    private final String key;

    private final byte[] data;

    private final long watermark;

    private final EnumSet<Flag> flags;

    public Record(String key, byte[] data, long watermark, EnumSet<Flag> flags) {
        this.key = key;
        this.data = data;
        this.watermark = watermark;
        this.flags = flags;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Record{key=" + key + ", watermark=" + watermark + ", flags=" + flags + ", data.length="
                + (data == null ? 0 : data.length) + "}";
    }
}
