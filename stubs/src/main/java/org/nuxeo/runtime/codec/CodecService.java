/*
 * Stand-in of the host's codec service (not the real one): the codec of a contributed name for a
 * class (served by org.nuxeo.standin.Codecs).
 */
package org.nuxeo.runtime.codec;

import org.nuxeo.lib.stream.codec.Codec;

public interface CodecService {

    /** Fails for a codec name nobody contributed. */
    <T> Codec<T> getCodec(String codecName, Class<T> objectClass);
}
