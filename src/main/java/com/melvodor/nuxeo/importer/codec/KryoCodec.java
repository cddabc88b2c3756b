/*
 * Encodes and decodes objects of one fixed class with Kryo. Each codec keeps one Kryo instance per
 * thread, built on a thread's first encode or decode call, because a Kryo instance is not
 * thread-safe. Every instance accepts unregistered classes and can create objects without calling
 * their constructors. A static counter shared by all codecs records how many instances have been
 * built.
 */
package com.melvodor.nuxeo.importer.codec;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import lombok.extern.log4j.Log4j2;

import org.nuxeo.lib.stream.codec.Codec;
import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo-based serialization codec for the stream platform.
 *
 * @param <T> the type of objects to encode/decode
 */
@Log4j2
public class KryoCodec<T> implements Codec<T> {
    private final Class<T> type;
    private final ThreadLocal<Kryo> kryoThreadLocal;
    /**
     * Static, so it is shared by every KryoCodec of every type parameter, and getInstanceCount
     * reports a process-wide total.
     */
    private static final AtomicInteger INSTANCE_COUNT = new AtomicInteger(0);

    /**
     * Constructor for codec with specific type.
     *
     * @param type the class type to encode/decode
     */
    public KryoCodec(Class<T> type) {
        this.type = type;
        // withInitial builds nothing here: newKryoInstance runs the first time each thread calls
        // get(), so a codec used by N threads holds N Kryo instances.
        this.kryoThreadLocal = ThreadLocal.withInitial(this::newKryoInstance);
    }


    /**
     * Creates a new Kryo instance with standard configuration.
     * 
     * @return configured Kryo instance
     */
    private Kryo newKryoInstance() {
        int count = INSTANCE_COUNT.incrementAndGet();
        if(log.isDebugEnabled()){
            log.debug("Creating Kryo instance #{} on thread [{}]", count, Thread.currentThread().getName());
        }

        Kryo kryo = new Kryo();

        // Register without requiring pre-registration
        kryo.setRegistrationRequired(false);

        // Use standard instantiation strategy
        kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());

        return kryo;
    }

    /**
     * Returns the total count of Kryo instances created.
     *
     * @return number of Kryo instances created
     */
    public static int getInstanceCount() {
        return INSTANCE_COUNT.get();
    }

    @Override
    public String getName() {
        return "kryo";
    }

    @Override
    @SneakyThrows
    public byte[] encode(T object) {
        Kryo kryo = kryoThreadLocal.get();
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             Output output = new Output(baos)) {
            // writeObject stores no class name, so the bytes can be read back only by readObject
            // with the same type, as decode does.
            kryo.writeObject(output, object);
            // Output buffers internally; flushing pushes the bytes into baos before toByteArray,
            // otherwise the returned array could be short or empty.
            output.flush();
            return baos.toByteArray();
        }
    }

    @Override
    public T decode(byte[] data) {
        // Null is rejected before a Kryo instance is fetched or created.
        if (data == null) throw new IllegalArgumentException("Cannot decode null data");

        Kryo kryo = kryoThreadLocal.get();
        try (Input input = new Input(data)) {
            return kryo.readObject(input, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decode Kryo data for type " + type.getName(), e);
        }
    }
}
