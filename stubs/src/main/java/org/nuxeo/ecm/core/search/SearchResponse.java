/*
 * Stand-in of the host's search response (not the real one): the total hit count and the computed
 * aggregates.
 */
package org.nuxeo.ecm.core.search;

import java.util.List;

import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.Bucket;

public class SearchResponse {

    private final long total;

    private final List<Aggregate<? extends Bucket>> aggregates;

    public SearchResponse(long total, List<Aggregate<? extends Bucket>> aggregates) {
        this.total = total;
        this.aggregates = List.copyOf(aggregates);
    }

    public long getTotal() {
        return total;
    }

    public List<Aggregate<? extends Bucket>> getAggregates() {
        return aggregates;
    }
}
