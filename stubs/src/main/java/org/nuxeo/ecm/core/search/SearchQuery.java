/*
 * Stand-in of the host's search query (not the real one): an NXQL query, the index it runs on and
 * the aggregates to compute over its hits.
 */
package org.nuxeo.ecm.core.search;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.Bucket;

public class SearchQuery {

    private final String query;

    private final SearchIndex searchIndex;

    private final List<Aggregate<? extends Bucket>> aggregates;

    private SearchQuery(Builder b) {
        query = b.query;
        searchIndex = b.searchIndex;
        aggregates = List.copyOf(b.aggregates);
    }

    public static Builder builder(String nxql) {
        return new Builder(nxql);
    }

    public String getQuery() {
        return query;
    }

    /** The index, or null for the default one. */
    public SearchIndex getSearchIndex() {
        return searchIndex;
    }

    public List<Aggregate<? extends Bucket>> getAggregates() {
        return aggregates;
    }

    public static class Builder {

        private final String query;

        private SearchIndex searchIndex;

        private final List<Aggregate<? extends Bucket>> aggregates = new ArrayList<>();

        private Builder(String query) {
            this.query = query;
        }

        public Builder searchIndex(SearchIndex index) {
            this.searchIndex = index;
            return this;
        }

        public Builder addAggregates(List<? extends Aggregate<? extends Bucket>> list) {
            aggregates.addAll(list);
            return this;
        }

        public SearchQuery build() {
            return new SearchQuery(this);
        }
    }
}
