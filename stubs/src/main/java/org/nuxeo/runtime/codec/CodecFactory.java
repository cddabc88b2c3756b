/*
 * Stand-in of the host's codec factory contract (not the real one): initialized with the options of
 * its codec contribution, then makes codecs for classes.
 */
package org.nuxeo.runtime.codec;

import java.util.Map;

import org.nuxeo.lib.stream.codec.Codec;

public interface CodecFactory {

    void init(Map<String, String> options);

    <T> Codec<T> newCodec(Class<T> objectClass);
}
