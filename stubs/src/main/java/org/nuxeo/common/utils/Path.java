/*
 * Stand-in of the host's path value (not the real one): an immutable "/"-separated path with an
 * absolute flag and a trailing-separator flag.
 */
package org.nuxeo.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Path implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean absolute;

    private final String[] segments;

    private final boolean trailing;

    public Path(String path) {
        absolute = path.startsWith("/");
        // "." and ".." stay as ordinary segments in this stub, whereas the library's Path
        // collapses them when it is built.
        segments = Arrays.stream(path.split("/+")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        trailing = segments.length > 0 && path.endsWith("/");
    }

    private Path(boolean absolute, String[] segments, boolean trailing) {
        this.absolute = absolute;
        this.segments = segments;
        this.trailing = trailing && segments.length > 0;
    }

    public Path append(String tail) {
        Path t = new Path(tail);
        List<String> all = new ArrayList<>(Arrays.asList(segments));
        all.addAll(Arrays.asList(t.segments));
        return new Path(absolute, all.toArray(String[]::new), t.segments.length == 0 ? trailing || tail.endsWith("/") : t.trailing);
    }

    public Path removeTrailingSeparator() {
        return new Path(absolute, segments, false);
    }

    public Path removeLastSegments(int count) {
        return new Path(absolute, Arrays.copyOf(segments, Math.max(0, segments.length - count)), trailing);
    }

    public String lastSegment() {
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    @Override
    public String toString() {
        String s = (absolute ? "/" : "") + String.join("/", segments);
        return trailing ? s + "/" : s;
    }
}
