/*
 * Stand-in of the host's search service (not the real one, no search engine): the NXQL query runs on
 * the repository through a session of the current principal (the system when nobody is logged in);
 * the total is the number of hits, and each metric aggregate gets the numeric values of its field
 * over all hits (multi-valued fields give each value; documents without the field are skipped).
 * The index is always current, so there is nothing to wait for.
 */
package org.nuxeo.standin;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.NuxeoException;
import org.nuxeo.ecm.core.search.SearchIndex;
import org.nuxeo.ecm.core.search.SearchQuery;
import org.nuxeo.ecm.core.search.SearchResponse;
import org.nuxeo.ecm.core.search.SearchService;
import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.Bucket;
import org.nuxeo.ecm.platform.query.core.MetricAggregate;

public class Search implements SearchService {

    public static final String DEFAULT_INDEX = "default";

    @Override
    public String getDefaultIndexName() {
        return DEFAULT_INDEX;
    }

    @Override
    public SearchIndex getSearchIndex(String name) {
        if (!DEFAULT_INDEX.equals(name)) {
            throw new NuxeoException("No search index: " + name);
        }
        return new SearchIndex(name, "default");
    }

    @Override
    public SearchResponse search(SearchQuery query) {
        SearchIndex index = query.getSearchIndex();
        CoreSession session = CoreInstance.getCoreSession(index == null ? null : index.repository(), Login.current());
        DocumentModelList hits = session.query(query.getQuery());
        for (Aggregate<? extends Bucket> agg : query.getAggregates()) {
            if (!(agg instanceof MetricAggregate metric)) {
                throw new NuxeoException("Aggregate type not supported: " + agg.getType());
            }
            List<Double> values = new ArrayList<>();
            for (DocumentModel doc : hits) {
                Object v;
                try {
                    v = doc.getPropertyValue(agg.getField());
                } catch (RuntimeException e) {
                    continue; // this hit has no such field
                }
                for (Object x : v instanceof Object[] a ? a : new Object[] { v }) {
                    if (x instanceof Number n) {
                        values.add(n.doubleValue());
                    }
                }
            }
            metric.collect(values.stream().mapToDouble(Double::doubleValue).toArray());
        }
        return new SearchResponse(hits.size(), query.getAggregates());
    }
}
