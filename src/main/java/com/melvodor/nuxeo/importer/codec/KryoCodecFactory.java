/*
 * Plugs KryoCodec into the platform's codec factory, returning a new codec for each requested
 * class; init options are ignored.
 */
package com.melvodor.nuxeo.importer.codec;

import java.util.Map;

import org.nuxeo.lib.stream.codec.Codec;
import org.nuxeo.runtime.codec.CodecFactory;

public class KryoCodecFactory implements CodecFactory {

    @Override
    public void init(Map<String, String> options) {
        // No initialization required
    }

    @Override
    public <T> Codec<T> newCodec(Class<T> type) {
        return new KryoCodec<>(type);
    }
}
