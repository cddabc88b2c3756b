/*
 * Stand-in of the host's min aggregate (not the real one): the min of a numeric field over the hits.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;

public class AggregateMin extends MetricAggregate {

    public AggregateMin(AggregateDefinition definition, DocumentModel searchDocument) {
        super(definition);
    }

    @Override
    protected double compute(double[] values) {
        return java.util.Arrays.stream(values).min().orElse(Double.POSITIVE_INFINITY);
    }
}
