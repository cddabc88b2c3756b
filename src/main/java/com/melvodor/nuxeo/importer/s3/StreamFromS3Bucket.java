/*
 * Reads one S3 object as an InputStream by fetching consecutive byte ranges, each the size of the
 * caller's buffer. The constructor issues a HEAD request to find the last byte offset. read()
 * serves bytes from the buffer and calls fill() when it is drained. fill() sends a ranged GET at
 * the current offset and copies the result into the buffer. The client comes from
 * LimuS3ClientProvider through a holder class.
 */
package com.melvodor.nuxeo.importer.s3;

import java.io.IOException;
import java.io.InputStream;

import lombok.extern.log4j.Log4j2;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Input stream reading an S3 object by ranged requests of the buffer size.
 */
@Log4j2
public class StreamFromS3Bucket extends InputStream {

    protected static String providerType = "NULL";

    private final String bucket;
    private final String object;
    private final byte[] buffer;
    /**
     * Content length minus one. An empty object gives -1, so the first fill() ends the stream
     * without sending a request.
     */
    private final long lastByteOffset;

    private static class LazyHolder {
        static S3Client S3 = LimuS3ClientProvider.get();
    }

    /**
     * offset is the object position of the next range, next is the buffer index of the next byte
     * to return, and length is the count of valid bytes, or -1 at the end.
     */
    private long offset = 0;
    private int next = 0;
    private int length = 0;

    public StreamFromS3Bucket(String bucket, String object, byte[] buffer) {
        this.bucket = bucket;
        this.object = object;
        this.buffer = buffer;
        log.debug("Getting object [{}] from S3 bucket [{}], buffer size [{}]", object, bucket, buffer.length);
        try {
            // A missing object or an access failure makes construction fail after the error is
            // logged.
            lastByteOffset = LazyHolder.S3.headObject(b -> b.bucket(bucket).key(object)).contentLength() - 1;
        } catch (Throwable t) {
            log.error("Could not get object [{}] from S3 bucket [{}], buffer size [{}], auth provider {}", object, bucket, buffer.length, providerType);
            throw t;
        }
    }

    @Override
    public int read() throws IOException {
        if (next >= length) {
            fill();
            if (length <= 0) {
                return -1;
            }
            next = 0;
        }
        // Masking with 0xff maps the byte to 0..255, so -1 is returned only at the end of the
        // stream.
        return buffer[next++] & 0xff;
    }

    public void fill() throws IOException {
        if (offset > lastByteOffset) {
            length = -1;
        } else {
            try (InputStream inputStream = s3Object();) {
                int b;
                length = 0;
                // The range never covers more than buffer.length bytes. For example, with a 4-byte
                // buffer, offset 8 and a 10-byte object, S3 returns 2 bytes, length becomes 2 and
                // offset becomes 10, so the next fill() sets length to -1.
                while ((b = inputStream.read()) != -1) {
                    buffer[length++] = (byte) b;
                }
                if (length > 0) {
                    offset += length;
                }
            }
        }
    }

    private InputStream s3Object() {
        GetObjectRequest request = GetObjectRequest.builder()
                .bucket(bucket)
                .key(object)
                .range("bytes=" + offset + "-" + (offset + buffer.length - 1))
                .build();
        return LazyHolder.S3.getObject(request);
    }
}
