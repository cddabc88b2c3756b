/*
 * Stand-in of the host's stream codec contract (not the real one): turns objects of one type into
 * bytes and back.
 */
package org.nuxeo.lib.stream.codec;

public interface Codec<T> {

    String getName();

    byte[] encode(T object);

    T decode(byte[] data);
}
