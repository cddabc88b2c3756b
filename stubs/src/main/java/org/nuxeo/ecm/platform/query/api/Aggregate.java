/*
 * Stand-in of the host's aggregate (not the real one): a metric computed over the values of a
 * document field in the hits of a search; its single bucket is keyed by the aggregate type.
 */
package org.nuxeo.ecm.platform.query.api;

public interface Aggregate<B extends Bucket> {

    /** sum, min, max or avg. */
    String getType();

    /** The document field (xpath) aggregated. */
    String getField();

    /** The bucket of that key, or null (null before the search ran). */
    B getBucket(String key);
}
