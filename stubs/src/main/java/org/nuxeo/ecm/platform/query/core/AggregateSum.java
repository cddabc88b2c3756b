/*
 * Stand-in of the host's sum aggregate (not the real one): the sum of a numeric field over the hits.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;

public class AggregateSum extends MetricAggregate {

    public AggregateSum(AggregateDefinition definition, DocumentModel searchDocument) {
        super(definition);
    }

    @Override
    protected double compute(double[] values) {
        return java.util.Arrays.stream(values).sum();
    }
}
