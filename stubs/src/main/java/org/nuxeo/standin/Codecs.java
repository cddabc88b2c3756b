/*
 * Stand-in of the host's codec service (not the real one): codec factories contributed by name
 * (extension point codec, {@code <codec name="kryo" class="..."><option name="k">v</option></codec>}),
 * each initialized with its options; one codec per name and class, made on first use.
 */
package org.nuxeo.standin;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.nuxeo.lib.stream.codec.Codec;
import org.nuxeo.runtime.codec.CodecFactory;
import org.nuxeo.runtime.codec.CodecService;
import org.w3c.dom.Element;

public final class Codecs implements CodecService {

    public static final Codecs INSTANCE = new Codecs();

    private final Map<String, CodecFactory> factories = new ConcurrentHashMap<>();

    private final Map<String, Codec<?>> codecs = new ConcurrentHashMap<>();

    private Codecs() {
    }

    void contribute(Element el) {
        CodecFactory factory = (CodecFactory) Host.newInstance(el.getAttribute("class"));
        Map<String, String> options = new HashMap<>();
        Host.children(el, "option").forEach(o -> options.put(o.getAttribute("name"), o.getTextContent().trim()));
        factory.init(options);
        String name = el.getAttribute("name");
        factories.put(name, factory);
        codecs.keySet().removeIf(k -> k.startsWith(name + ":"));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Codec<T> getCodec(String codecName, Class<T> objectClass) {
        CodecFactory factory = factories.get(codecName);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown codec: " + codecName);
        }
        return (Codec<T>) codecs.computeIfAbsent(codecName + ":" + objectClass.getName(),
                k -> factory.newCodec(objectClass));
    }
}
