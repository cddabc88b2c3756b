/*
 * Stand-in of the host's metric aggregates (not the real code): the common part of AggregateSum,
 * Min, Max and Avg. The search service feeds it the numeric values of the field over all hits
 * (stand-in machinery: collect); its one bucket, keyed by the type, holds the result.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;
import org.nuxeo.ecm.platform.query.api.Bucket;

public abstract class MetricAggregate implements Aggregate<Bucket> {

    private record MetricBucket(String key, double value) implements Bucket {

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public double getValue() {
            return value;
        }
    }

    protected final AggregateDefinition definition;

    private volatile Bucket bucket;

    protected MetricAggregate(AggregateDefinition definition) {
        this.definition = definition;
    }

    /** The metric over the values (none: NaN or an infinity, as a search engine answers). */
    protected abstract double compute(double[] values);

    /** Stand-in machinery: computes the bucket from the field's values in the hits. */
    public void collect(double[] values) {
        bucket = new MetricBucket(getType(), compute(values));
    }

    @Override
    public String getType() {
        return definition.getType();
    }

    @Override
    public String getField() {
        return definition.getDocumentField();
    }

    @Override
    public Bucket getBucket(String key) {
        Bucket b = bucket;
        return b != null && b.getKey().equals(key) ? b : null;
    }
}
