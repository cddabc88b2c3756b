/*
 * Stand-in of the host's avg aggregate (not the real one): the avg of a numeric field over the hits.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;

public class AggregateAvg extends MetricAggregate {

    public AggregateAvg(AggregateDefinition definition, DocumentModel searchDocument) {
        super(definition);
    }

    @Override
    protected double compute(double[] values) {
        return java.util.Arrays.stream(values).average().orElse(Double.NaN);
    }
}
