/*
 * Stand-in of the host's max aggregate (not the real one): the max of a numeric field over the hits.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;

public class AggregateMax extends MetricAggregate {

    public AggregateMax(AggregateDefinition definition, DocumentModel searchDocument) {
        super(definition);
    }

    @Override
    protected double compute(double[] values) {
        return java.util.Arrays.stream(values).max().orElse(Double.NEGATIVE_INFINITY);
    }
}
