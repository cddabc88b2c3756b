/*
 * Stand-in of the host's codec service (not the real one): codec factories contributed by name
 * (extension point codec, {@code <codec name="kryo" class="..."/>}), each initialized with no
 * options; getCodec asks the factory for a new codec of the class.
 */
package org.nuxeo.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.lib.stream.codec.Codec;
import org.nuxeo.runtime.codec.CodecFactory;
import org.nuxeo.runtime.codec.CodecService;
import org.w3c.dom.Element;

public final class Codecs implements CodecService {

    public static final Codecs INSTANCE = new Codecs();

    private final Map<String, CodecFactory> factories = new ConcurrentHashMap<>();

    private Codecs() {
    }

    void contribute(Element el) {
        CodecFactory factory = (CodecFactory) Host.newInstance(el.getAttribute("class"));
        factory.init(Map.of());
        factories.put(el.getAttribute("name"), factory);
    }

    @Override
    public <T> Codec<T> getCodec(String codecName, Class<T> objectClass) {
        CodecFactory factory = factories.get(codecName);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown codec: " + codecName);
        }
        return factory.newCodec(objectClass);
    }
}
